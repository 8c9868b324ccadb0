/*
 * Uploads one file to home.pendingUrl through Home.uploadFileToUrl on whatever thread runs this
 * runnable.
 */
package np.com.softwel.bridge_site_monitoring;

class UploadFileRunnable implements Runnable{
    String fileName;
    String folderPath;
    Home home;

    UploadFileRunnable(Home home, String folderPath, String fileName) {
        this.home = home;
        this.folderPath = folderPath;
        this.fileName = fileName;
    }

    @Override
    public void run() {
        home.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
        // folderPath and fileName are joined with no separator, so folderPath must end with "/";
        // pendingUrl is read only now, so it must be set first.
        home.uploadFileToUrl(folderPath + fileName, home.pendingUrl);
    }
}
