package np.com.softwel.bridge_site_monitoring;

/**
 * Uploads the file named prefix + selected report + ".db".
 */
class UploadDbRunnable implements Runnable{
    Home home;
    String prefix;

    @Override
    public void run() {
        home.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }//end_public void run()
        });//end_home.runOnUiThread(new Runnable()
        home.uploadToServer(prefix + home.selectedReport + ".db");
    }//end_public void run()
}//end_class UploadDbRunnable implements Runnable
