/*
 * Checks whether an archive on disk can be read entry by entry, and packs the media and database
 * files that sit directly in a folder into a sibling .zip archive. isZipValid opens the same path
 * twice: once as a ZipFile for lookups and once as a ZipInputStream to walk the entries in order.
 * It answers with a boolean instead of throwing. zipFolder writes the archive and reports through
 * the shared mediaFound field whether any matching file was added.
 */
package np.com.softwel.bridge_site_monitoring;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.zeroturnaround.zip.commons.IOUtils;

public class NewZipManager {

    /**
     * zipFolder sets this to 1 when a file passes the extension filter and never resets it, so
     * after one call has zipped a file, every later call on the same instance also returns 1.
     */
    int mediaFound = 0;

    public boolean isZipValid(String filePath) {    //checks if zip file is corrupted or not

        ZipFile zipfile = null;
        ZipInputStream zipInputStream = null;

        try {
            zipfile = new ZipFile(filePath);
            zipInputStream = new ZipInputStream(new FileInputStream(filePath));
            ZipEntry zipEntry = null;
            zipEntry = zipInputStream.getNextEntry();

            // An archive with no entries counts as invalid.
            if (zipEntry == null) {
                return false;
            } else {
                // reading every entry makes a corrupted archive throw
                while (zipEntry != null) {
                    zipfile.getInputStream(zipEntry);
                    zipEntry.getCrc();
                    zipEntry.getCompressedSize();
                    zipEntry.getName();

                    zipEntry = zipInputStream.getNextEntry();
                }
                return true;
            }

        } catch (ZipException e) {
            Log.e("Log exception", "Zip exception catched-Zip file is corrupted");
            return false;
        } catch (IOException e) {
            Log.e("Log exception", "IO exception catched-Zip file is corrupted");
            return false;
        } finally {
            // A failed close returns false from finally, which overrides the true already chosen
            // in the try block.
            if (zipfile != null) {
                try {
                    zipfile.close();
                } catch (IOException e) {
                    return false;
                }
            }
            if (zipInputStream != null) {
                try {
                    zipInputStream.close();
                } catch (IOException e) {
                    return false;
                }
            }
        }
    }

    public int zipFolder(String folder_path) throws IOException {
        File folder = new File(folder_path);
        // The archive path is the folder path plus ".zip", so for "BSM/site1" the output is
        // "BSM/site1.zip" beside the folder, and an existing file there is overwritten.
        FileOutputStream dest = new FileOutputStream(folder + ".zip");
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));

        ZipEntry entry = null;
        FileInputStream fileInputStream = null;

        try {
            File[] files = folder.listFiles();
            for (File file : files) {
                // only media and database files are zipped
                String temp = file.getPath();
                // The test is case-sensitive and looks only at direct children, so "a.JPG" and
                // files inside subfolders are left out.
                if (!(temp.endsWith(".jpg") || temp.endsWith(".mp4") || temp.endsWith(".mp3") || temp.endsWith(".db"))) {
                    continue;
                } else {
                    mediaFound = 1;
                }
                // Entries are named by the bare file name, giving a flat archive with no folder
                // prefix.
                entry = new ZipEntry(file.getName());
                entry.setSize(file.length());
                entry.setTime(file.lastModified());
                out.putNextEntry(entry);

                fileInputStream = new FileInputStream(file);

                try {
                    IOUtils.copy(fileInputStream, out);
                } finally {
                    IOUtils.closeQuietly(fileInputStream);
                }
                out.closeEntry();
            }
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Also closes the stream when an exception leaves the loop; every IOException,
            // FileNotFoundException included, propagates.
            IOUtils.closeQuietly(out);
        }
        return mediaFound;
    }
}
