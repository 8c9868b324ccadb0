/*
 * Accepts a file when the text after the last dot in its path is in the given extension list.
 */
package np.com.softwel.bridge_site_monitoring;

import java.io.File;
import java.io.FileFilter;
import java.util.List;

class ExtensionFileFilter implements FileFilter {
    private List<String> extensions;

    ExtensionFileFilter(List<String> extensions) {
        this.extensions = extensions;
    }

    @Override
    public boolean accept(File file) {
        String fname= file.getPath();
        // For "a/photo.jpg" this gives "jpg"; with no dot, lastIndexOf returns -1, so the whole
        // path is compared.
        String ext= fname.substring(fname.lastIndexOf(".")+1);
        // Matching is an exact, case-sensitive List.contains, so "JPG" does not match "jpg".
        return this.extensions.contains(ext);
    }
}
