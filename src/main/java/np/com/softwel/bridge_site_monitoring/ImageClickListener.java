/*
 * Opens a dialog for one grid image, showing the image at full size with its caption. The listener
 * holds the adapter, the image bytes, the caption and the row position given at bind time. The
 * dialog's Cancel button closes it through DismissDialogListener, and its Delete button hands this
 * listener to DeleteDialogListener, which uses the adapter and position to remove that record.
 */
package np.com.softwel.bridge_site_monitoring;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

class ImageClickListener implements View.OnClickListener {
    final ImageAdapter adapter;
    final byte[] imageBytes;
    final String caption;
    /**
     * Index into adapter.files at bind time; DeleteDialogListener reads the record at this index.
     */
    final int position;

    ImageClickListener(ImageAdapter imageAdapter, byte[] imageBytes, String caption, int position) {
        adapter = imageAdapter;
        this.imageBytes = imageBytes;
        this.caption = caption;
        this.position = position;
    }

    @Override
        public void onClick(View v) {
            LayoutInflater inflater=LayoutInflater.from(adapter.context);

            // A fresh dialog view is inflated on each click, so each dialog has its own image and
            // caption views.
            View view=inflater.inflate(R.layout.view_full_image, null);

            AlertDialog.Builder alert=new AlertDialog.Builder(adapter.context);
            alert.setView(view);

            ImageView imageView= (ImageView)view.findViewById(R.id.iv_view_image);
            TextView tv_caption= (TextView)view.findViewById(R.id.tv_image_desc);

            ByteArrayOutputStream baosImage;
            BitmapDrawable drawable;

            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inSampleSize = 2;
            // Bytes that fail to decode give null, and the dialog then shows only the caption.
            Bitmap imageBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            if (imageBitmap != null) {
                baosImage = new ByteArrayOutputStream();
                imageBitmap.compress(Bitmap.CompressFormat.JPEG, 40, baosImage);
                drawable = new BitmapDrawable(adapter.context.getResources(), imageBitmap);
                Log.i("TakeImage", "SizeInImageVideo: " + imageBitmap.getByteCount());
                imageView.setImageDrawable(drawable);
            }

            tv_caption.setText(caption);

            alert.setCancelable(true);

            // The positive button is labelled Cancel and only dismisses, while the negative button
            // deletes.
            alert.setPositiveButton("Cancel", new DismissDialogListener(this));

            alert.setNegativeButton("Delete", new DeleteDialogListener(this));

            alert.show();
        }

}
