/*
 * Deletes the image record shown in an ImageClickListener's dialog, both the database row and the
 * image file, then reloads the grid and re-exports the database.
 */
package np.com.softwel.bridge_site_monitoring;

import android.content.DialogInterface;
import android.widget.Toast;

import java.io.File;

class DeleteDialogListener implements DialogInterface.OnClickListener {
    final ImageClickListener clickListener;

    DeleteDialogListener(ImageClickListener imageClickListener) {
        clickListener = imageClickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The record's number and file name are read before anything changes, because refreshData
        // replaces adapter.files and position would then no longer point at this record.
        int id = clickListener.adapter.files.get(clickListener.position).getFileNumber();
        String fileName = String.valueOf(clickListener.adapter.files.get(clickListener.position).getFileName());
        clickListener.adapter.database.removeFileById(String.valueOf(id));
        // The path is imageRoot + folderName + "/" + fileName; a file already missing is skipped
        // without error.
        File imageFile = new File(clickListener.adapter.imageRoot + clickListener.adapter.folderName + "/" + fileName);
        if(imageFile.exists()){
            imageFile.delete();
        }
        clickListener.adapter.refreshData();
        // Export runs after the row is removed, so the exported database no longer holds the
        // record.
        clickListener.adapter.database.exportDatabase(clickListener.adapter.folderName,
                clickListener.adapter.filterColumn,
                clickListener.adapter.filterPrefix+ clickListener.adapter.filterSuffix);
        Toast.makeText(clickListener.adapter.context, "Record Deleted...", Toast.LENGTH_SHORT).show();
    }
}
