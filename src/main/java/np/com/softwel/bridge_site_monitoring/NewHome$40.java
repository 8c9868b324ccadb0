package np.com.softwel.bridge_site_monitoring;

import java.io.File;
import java.io.FileFilter;
import java.util.List;

class NewHome$40 implements FileFilter {
    private List<String> extensions;

    NewHome$40(List<String> extensions) {
        this.extensions = extensions;
    }

    @Override
    public boolean accept(File archivo) {
        String filePath = archivo.getPath();
        // Text after the last dot, compared case-sensitively; a path without a dot yields the
        // whole path (-1 + 1 = 0).
        String ext = filePath.substring(filePath.lastIndexOf(".") + 1);
        if (extensions.contains(ext)) {
                return true;
        }
        return false;
    }
}
