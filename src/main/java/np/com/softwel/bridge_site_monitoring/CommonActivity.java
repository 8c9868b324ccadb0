/*
 * Base activity with image and file helpers. correctOrientation reads a photo's EXIF orientation,
 * rotates the bitmap to match, and writes the tag back through setExifOrientation.
 * addTextWatermark draws two captioned bands on a copy of a bitmap, sized by scaleTextSize.
 * appendTimestamp and currentDateTimeString build time-based names and labels, and readFileBytes
 * loads a whole file into memory. Two static paths name the app folder on external storage and the
 * main database file, and the helpers keep no instance state, so they can be called in any order.
 */
package np.com.softwel.bridge_site_monitoring;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CommonActivity extends AppCompatActivity {

    /**
     * External-storage folder ending in a slash, so file names can be appended directly.
     */
    public static final String bsmFolderPath = Environment.getExternalStorageDirectory()+"/BSM/";

    /**
     * Returns the input bitmap untouched when the tag is normal, unknown or a flip, or when
     * reading the file fails; otherwise it returns a rotated, mutable ARGB_8888 copy.
     */
    public Bitmap correctOrientation(File fileImage,Bitmap bitmap) {
        try {


            ExifInterface exif = new ExifInterface(fileImage.getCanonicalPath());
            // A missing tag falls back to ORIENTATION_NORMAL, which leaves the angle at 0.
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            int angle = 0;

            switch (orientation)
            {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    angle = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    angle = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    angle = 270;
                    break;
                // Flipped and transposed orientations land here and are not rotated.
                default:
                    break;
            }

            if (angle != 0)
            {

                // For 90 and 270 degrees the result has width and height swapped, e.g. 4000x3000
                // becomes 3000x4000.
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();

                // Setting pre rotate
                Matrix mtx = new Matrix();
                mtx.preRotate(angle);

                // Rotating Bitmap & convert to ARGB_8888
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, false);
                // Calling copy with true yields a mutable bitmap that can be drawn on.
                bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            }
            // Writes the tag value just read back into the file; this runs whether or not a
            // rotation happened.
            setExifOrientation(fileImage,orientation);

        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Appends an underscore and the current epoch milliseconds, e.g. "IMG" at 5000 ms becomes
     * "IMG_5000".
     */
    public String appendTimestamp(String originalFileName)
    {
        Calendar calendar = Calendar.getInstance();
        Long timerTime = calendar.getTimeInMillis();
        String observationTime = Long.toString(timerTime);
        return originalFileName+"_" +observationTime;
    }

    /**
     * Local date and time to the minute, with a tab between the date part and the time part.
     */
    public String currentDateTimeString() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd\tHH:mm");
        return formatter.format(new Date());
    }

    /**
     * Rewrites only the orientation tag, and saveAttributes writes it to the file; read or write
     * failures are printed and not passed to the caller.
     */
    public static void setExifOrientation(File filepath,int orientation){
        //Create object for Exif info for file
        ExifInterface exif;

        try {
            //get Exif info for file
            exif = new ExifInterface(filepath.getCanonicalPath());

            //Set the Exif orientation tag data to the "defined" orientation
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, ""+orientation);

            //Save the result
            exif.saveAttributes();

            //Log on the resulting Exif orientation
            Log.v("Orientation:",""+exif.getAttribute(ExifInterface.TAG_ORIENTATION));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Draws on a mutable ARGB_8888 copy, so src is left unchanged. Text size comes from the square
     * root of the pixel area: a 1000x1000 bitmap gives 1000, so size 8 becomes 32 px. If the top
     * line is at least the width minus 4 px wide at that size, the size drops to 6, which is 24
     * px. Each line gets a translucent black band (alpha 0x55) behind opaque yellow text, both 20
     * px from the left; the top baseline is 20 px down and the bottom one 5 px above the bottom
     * edge.
     */
    public Bitmap addTextWatermark(Bitmap src, int minSize, String topText, String bottomText, Context context) {

        Bitmap newBitmap=src.copy(Bitmap.Config.ARGB_8888, true);

        // Loads the typeface from the app's assets on every call.
        Typeface typeface=Typeface.createFromAsset(context.getAssets(),"tnr.ttf");
        Canvas canvas = new Canvas(newBitmap);
        double screenModifier=Math.sqrt(canvas.getWidth()*canvas.getHeight());

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        int rectColor = 0x55000000;
        int textColor = 0xFFFFFF00;

        paint.setColor(rectColor);
        paint.setTypeface(typeface);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(scaleTextSize(context,8,screenModifier));


        Rect bounds = new Rect();
        // These bounds are measured at the first text size and set the height of both bands,
        // including after a shrink.
        paint.getTextBounds(topText,0,topText.length(),bounds);
        double requiredTextMargin = 2;
        // Shrink the text when the top line does not fit the width
        if(bounds.width()>=(canvas.getWidth()-requiredTextMargin*2))
            paint.setTextSize(scaleTextSize(context,6,screenModifier));

        int x = canvas.getWidth()/2;
        int y = canvas.getHeight()/2;

        double topMargin=20;
        double descent = paint.descent();
        double ascent = paint.ascent();

        //Draw BG Rectangle
        canvas.drawRect(
                (float)(topMargin),
                (float)(bounds.top+topMargin-5),
                (float)topMargin+paint.measureText(topText)+5,
                (float)(bounds.bottom+topMargin+5),
                paint);
        //Draw Text over Rectangle
        paint.setColor(textColor);
        canvas.drawText(topText, (float)topMargin, (float)topMargin, paint);

        paint.setColor(rectColor);
        int bottomMargin=canvas.getHeight()-5;

        //Draw BG Rectangle
        canvas.drawRect(
                (float)(topMargin),
                bounds.top+bottomMargin-5,
                (float)topMargin+paint.measureText(bottomText)+5,
                bounds.bottom+bottomMargin+5,
                paint);
        //Draw Text over Rectangle
        paint.setColor(textColor);
        canvas.drawText(bottomText, (float)topMargin, (float)bottomMargin, paint);


        return newBitmap;
    }


    /**
     * Scales size by screenModifier over 250 and truncates to int, e.g. size 6 with modifier 500
     * gives 12.
     */
    public static int scaleTextSize(Context context, int size, double screenModifier)
    {
        final float scale = context.getResources().getDisplayMetrics().density;
        return ((int) (size * (screenModifier/250)));
    }

    /**
     * Absolute path to the main database file under the system data directory.
     */
    public static String databasePath= Environment.getDataDirectory() + "/np.com.softwel.bridge_site_monitoring/databases/bridge_site_db.db";

    /**
     * Reads in 1024-byte chunks until read returns -1, then returns all bytes; try-with-resources
     * closes the stream, and any IOException reaches the caller.
     */
    public byte[] readFileBytes(String filename) throws IOException {

        try (FileInputStream fis=new FileInputStream(filename)) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int readNum; (readNum = fis.read(buf)) != -1;) {
                baos.write(buf, 0, readNum);
            }
            return baos.toByteArray();
        }
    }
}
