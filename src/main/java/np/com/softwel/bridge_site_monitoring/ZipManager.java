package np.com.softwel.bridge_site_monitoring;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs files into a single zip archive.
 */
public class ZipManager {

    /**
     * Each entry is named after the part of its path after the last "/". Two inputs with the same
     * name make putNextEntry throw. On any exception the partial zip is deleted and false is
     * returned.
     */
    public boolean zipFiles (String files[], String destinationPath) {

        // Create a stream to where you want to save the zipped file, and the zip stream
        try (FileOutputStream streamToTheFile = new FileOutputStream (destinationPath) ;
             ZipOutputStream streamToTheZip = new ZipOutputStream (new BufferedOutputStream(streamToTheFile))) {

            // One 80000-byte buffer serves every entry; read returns -1 at the end of each file.
            byte data[] = new byte [80000] ;

            for (int i = 0 ; i < files.length ; i++) {

                Log.v ("Compress", "Adding: " + files[i]) ;
                try (FileInputStream fi = new FileInputStream (files[i]) ;
                     BufferedInputStream inputStream = new BufferedInputStream (fi, 80000)) {
                    ZipEntry zipFileEntry = new ZipEntry (files[i].substring(files[i].lastIndexOf("/") + 1)) ;
                    streamToTheZip.putNextEntry (zipFileEntry) ;
                    int count ;
                    while ((count = inputStream.read(data, 0, 80000)) != -1) {

                        streamToTheZip.write (data, 0, count) ;
                    }
                    streamToTheZip.closeEntry () ;
                }
            }
            streamToTheZip.close () ;
            return true ;

        }
        catch (Exception e) {

            e.printStackTrace () ;
            new File (destinationPath).delete () ;
            return false ;
        }
    }


}
