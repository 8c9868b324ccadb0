/*
 * Accepts a File only when it is a directory, for filtering file listings.
 */
package np.com.softwel.bridge_site_monitoring;

import java.io.File;
import java.io.FileFilter;

class DirectoryFilter implements FileFilter {

    @Override
    public boolean accept(File file) {
        return file.isDirectory();
    }

}
