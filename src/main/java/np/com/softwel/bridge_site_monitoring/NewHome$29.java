package np.com.softwel.bridge_site_monitoring;

class NewHome$29 implements Runnable {
    NewHome val$home;
    String val$folder;
    String val$fileName;

    NewHome$29(final NewHome home, final String val$folder, String fname) {
        this.val$home = home;
        this.val$folder=val$folder;
        this.val$fileName=fname;
    }

    @Override
    public void run() {
        // The UI-thread task is empty; only the upload below does work, on this runnable's own
        // thread.
        this.val$home.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }

        });
        // Plain concatenation, so folder must end with a path separator.
        this.val$home.uploadFileToUrl(this.val$folder + this.val$fileName, this.val$home.pendingUrl);
    }
}
