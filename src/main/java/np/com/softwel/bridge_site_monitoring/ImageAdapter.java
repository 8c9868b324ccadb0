/*
 * Grid adapter over the image records of one form, loaded from SqliteController by type "Image"
 * and formId. getView fills each cell with the decoded image and caption and gives the image an
 * ImageClickListener, which opens a full-image dialog whose Delete button calls refreshData. The
 * path fields imageRoot and folderName and the filter fields are read by the delete flow to find
 * the image file and export the database.
 */
package np.com.softwel.bridge_site_monitoring;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class ImageAdapter extends BaseAdapter {
    Context context;
    String folderName;
    /**
     * Replaced by a new list on each refreshData, so the delete flow reads it afresh through the
     * adapter rather than keeping a copy.
     */
    ArrayList<File_Model> files;
    public String imageRoot;
    public String filterColumn;
    public String filterPrefix;
    public String filterSuffix;
    /**
     * Form whose images are listed; refreshData queries with it.
     */
    String formId;
    SqliteController database;
    /**
     * Shared holder for the cell being bound; getView reassigns it on every call before use.
     */
    ViewHolder holder;
    LayoutInflater inflater;
    GridView gridView;

    private class ViewHolder {
        ImageView photo;
        TextView caption;
    }

    /**
     * The Runnable is called directly with run(), so the reload and redraw happen on the calling
     * thread before refreshData returns.
     */
    public void refreshData(){
        new Runnable()
        {
            public void run()
            {
                files.clear();
                files = database.getFilesByTypeAndFormId("Image", formId);
                notifyDataSetChanged();
                gridView.invalidateViews();
                gridView.refreshDrawableState();
            }
        }.run();
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than a File_Model; callers that need the record read
        // files directly.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A new cell is inflated and its views cached in a ViewHolder tag; a recycled cell reuses
        // the cached views.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.gridview_single_layout, null);
            holder = new ViewHolder();

            holder.photo = (ImageView) convertView.findViewById(R.id.photo);
            holder.caption = (TextView) convertView.findViewById(R.id.tv_caption);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }



        final String caption = files.get(position).getCaption().trim();
        String imageName = files.get(position).getFileName().trim();
        final byte[] imageBytes = files.get(position).getContent();

        ByteArrayOutputStream baosImage;

        // Cleared first, so "no_image.jpg" or bytes that fail to decode leave the cell empty
        // rather than showing a recycled cell's previous image.
        holder.photo.setImageDrawable(null);
        if(!imageName.equals("no_image.jpg")){
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inSampleSize = 2;
            // Decodes the stored bytes at full size; bytes that do not decode give null, and the
            // cell is left without an image.
            Bitmap imageBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            if (imageBitmap != null) {
                baosImage = new ByteArrayOutputStream();
                imageBitmap.compress(Bitmap.CompressFormat.JPEG, 0, baosImage);
                BitmapDrawable drawable = new BitmapDrawable(context.getResources(), imageBitmap);
                holder.photo.setImageDrawable(drawable);
            }
        }
        // An empty caption clears the recycled cell's previous text.
        if(!caption.equals(""))
            holder.caption.setText(caption);
        else
            holder.caption.setText("");

        // A new listener per bind carries this row's bytes, caption and position, so a recycled
        // cell opens and deletes its current record.
        holder.photo.setOnClickListener(new ImageClickListener(this, imageBytes, caption, position));

        return convertView;
    }

}
