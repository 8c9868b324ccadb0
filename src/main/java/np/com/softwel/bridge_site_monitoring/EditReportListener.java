package np.com.softwel.bridge_site_monitoring;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * Restores the selected report's database, then opens the edit screen with the report name as
 * "dbname" and its "direction": "event" for a report ending in _E, else "cons". A report whose
 * bridge code is not listed was typed in, so it opens InitialDetails_new_edit.
 */
class EditReportListener implements DialogInterface.OnClickListener {
    Home home;

    @Override
    public void onClick(DialogInterface dialog, int id) {
        home.selectedReport= home.spinner.getSelectedItem().toString();
        // This restore runs before the edit screen is started.
        home.restoreDatabase();

        String bridgeCode = home.selectedReport.replaceFirst("^U_", "").split("_")[0];
        Intent intent = new Intent(home, new InternalDatabase(home).countBridgesWithCode(bridgeCode) > 0 ? Initial_details_edit.class : InitialDetails_new_edit.class);
        intent.putExtra("dbname", home.selectedReport);
        intent.putExtra("direction", home.selectedReport.endsWith("_E") ? "event" : "cons");
        home.startActivity(intent);
    }
}
