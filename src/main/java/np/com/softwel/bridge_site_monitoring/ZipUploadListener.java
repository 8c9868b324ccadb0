package np.com.softwel.bridge_site_monitoring;

import android.content.DialogInterface;
import android.widget.Toast;

import java.io.File;

/**
 * Zips the selected report's media files, then starts the connectivity check whether or not the
 * report folder exists; a failed zip stops there.
 */
class ZipUploadListener implements DialogInterface.OnClickListener {
    Home home;

    @Override
    public void onClick(DialogInterface dialog, int id) {
        home.selectedReport= home.spinner.getSelectedItem().toString();
        File reportFolder;
        // bsmFolder is joined with no separator, so it must end with one.
        reportFolder= new File(home.bsmFolder + home.selectedReport);
        if(reportFolder.exists()){//collect image, video and audio files
            File[] files;
            files=reportFolder.listFiles();
            int k;
            for(k = 0; k < files.length; k++){
                // Collects only .jpg, .mp4 and .mp3 files; the match is case-sensitive.
                if((files[k].getPath()).endsWith(".jpg")||(files[k].getPath()).endsWith(".mp4")||(files[k].getPath()).endsWith(".mp3")){
                    // notUploadedNames is not cleared here, so paths from earlier clicks are
                    // zipped again.
                    home.notUploadedNames.add(files[k].getPath());
                }
            }

            String[] filesArray = ((new String[home.notUploadedNames.size()]));
            for(int p=0; p< home.notUploadedNames.size(); p++){
                filesArray[p]= home.notUploadedNames.get(p);
            }

            // The archive goes next to the folder as <report>.zip; if it cannot be made nothing is
            // uploaded.
            if (!new ZipManager().zipFiles(filesArray,  home.bsmFolder + home.selectedReport + ".zip")) {
                Toast.makeText(home, "The media could not be zipped", Toast.LENGTH_LONG).show();
                return;
            }

        }
        home.new CheckConnectivity().execute();
    }
}
