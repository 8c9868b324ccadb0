package np.com.softwel.bridge_site_monitoring;

/**
 * Uploads folderPath + fileName to home.pendingUrl; folderPath must end with a separator.
 */
class UploadFileRunnable implements Runnable{
    String fileName;
    String folderPath;
    Home home;

    @Override
    public void run() {
        home.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }//end_public void run()
        });//end_home.runOnUiThread(new Runnable()
        // Runs on the thread executing this runnable, not the UI thread.
        home.uploadFileToUrl(folderPath + fileName, home.pendingUrl);
    }//end_public void run()
}//end_class UploadFileRunnable implements Runnable
