/*
 * Dismisses the clicked dialog; it is given the ImageClickListener whose full-image dialog it
 * serves as the Cancel button.
 */
package np.com.softwel.bridge_site_monitoring;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {
    final ImageClickListener clickListener;

    DismissDialogListener(ImageClickListener imageClickListener) {
        clickListener = imageClickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
