/*
 * Cancels the dialog whose button was clicked, which also fires any cancel listener set on it.
 */
package np.com.softwel.bridge_site_monitoring;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();

    }
}
