package np.com.softwel.bridge_site_monitoring;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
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
     * name make putNextEntry throw. Any exception is only printed, which can leave a partial zip
     * behind.
     */
    public void zipFiles (String files[], String destinationPath) {

        try {

            // Create a stream to where you want to save the zipped file
            FileOutputStream streamToTheFile = new FileOutputStream (destinationPath) ;

            // Create the zip stream
            ZipOutputStream streamToTheZip = new ZipOutputStream (new BufferedOutputStream(streamToTheFile)) ;
            // One 80000-byte buffer serves every entry; read returns -1 at the end of each file.
            byte data[] = new byte [80000] ;

            for (int i = 0 ; i < files.length ; i++) {

                Log.v ("Compress", "Adding: " + files[i]) ;
                FileInputStream fi = new FileInputStream (files[i]) ;
                BufferedInputStream inputStream = new BufferedInputStream (fi, 80000) ;
                ZipEntry zipFileEntry = new ZipEntry (files[i].substring(files[i].lastIndexOf("/") + 1)) ;
                streamToTheZip.putNextEntry (zipFileEntry) ;
                int count ;
                while ((count = inputStream.read(data, 0, 80000)) != -1) {

                    streamToTheZip.write (data, 0, count) ;
                }
                streamToTheZip.closeEntry () ;
                inputStream.close () ;
            }
            streamToTheZip.close () ;

        }
        catch (Exception e) {

            e.printStackTrace () ;
        }
    }


}
