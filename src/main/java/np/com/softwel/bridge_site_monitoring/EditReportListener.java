package np.com.softwel.bridge_site_monitoring;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * Restores the selected report's database, then opens the edit screen with the report name as
 * "dbname".
 */
class EditReportListener implements DialogInterface.OnClickListener {
    Home home;

    @Override
    public void onClick(DialogInterface dialog, int id) {
        home.selectedReport= home.spinner.getSelectedItem().toString();
        // This restore runs before the edit screen is started.
        home.restoreDatabase();

        Intent intent = new Intent(home, Initial_details_edit.class);
        intent.putExtra("dbname", home.selectedReport);
        home.startActivity(intent);
    }
}
