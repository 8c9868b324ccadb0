/*
 * Marks required EditText fields for the form screens.
 */
package np.com.softwel.bridge_site_monitoring;

import android.widget.EditText;

/**
 * Required-field check shared by the form screens.
 */
public class Validation {

    /**
     * An empty field (blank after trimming) gets the "Required" error and the error background;
     * a filled one has both cleared. Returns whether the field is filled.
     */
    public static boolean validateRequired(EditText editText) {
        // Trimming means a field holding only spaces, such as "   ", counts as empty.
        if (editText.getText().toString().trim().length() == 0) {
            editText.setError("Required");
            editText.setBackgroundResource(R.drawable.error_editext_drawable);
            return false;
        }
        // Clearing the error and restoring the stock background undoes the marks left by an
        // earlier failed check.
        editText.setError(null);
        editText.setBackgroundResource(android.R.drawable.editbox_background);
        return true;
    }
}
