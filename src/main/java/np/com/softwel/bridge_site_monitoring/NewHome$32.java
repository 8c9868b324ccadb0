package np.com.softwel.bridge_site_monitoring;

class NewHome$32 implements Runnable {
    NewHome val$home;
    String val$folder;

    NewHome$32(final NewHome home, final String val$folder) {
        this.val$home = home;
        this.val$folder = val$folder;
    }

    @Override
    public void run() {
        this.val$home.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }

        });
        // Report "r1" uploads folder + "r1.db"; folder must end with a separator.
        this.val$home.uploadToServer(this.val$folder + this.val$home.selectedReport + ".db");
    }
}
