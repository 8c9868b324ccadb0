/*
 * Uploads the selected report's database file, named prefix + report + ".db", through
 * Home.uploadToServer on whatever thread runs it.
 */
package np.com.softwel.bridge_site_monitoring;

class UploadDbRunnable implements Runnable{
    Home home;
    String prefix;

    UploadDbRunnable(Home home, String prefix) {
        this.home = home;
        this.prefix = prefix;
    }

    @Override
    public void run() {
        home.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
        // home.selectedReport is read here when run executes, not at construction.
        home.uploadToServer(prefix + home.selectedReport + ".db");
    }
}
