/*
 * Shows one form's video records in a grid, where each cell gets a fixed video icon and the
 * record's trimmed caption, and tapping the icon opens a delete confirmation. Confirming removes
 * the database row by file number, deletes the matching file under BSM/<folderName> on external
 * storage if it exists, exports the database, calls reload and shows a toast. The adapter has no
 * constructor of its own, so records, inflater, context, db, folderName, formId and gridView must
 * hold values before getCount, getView or a delete runs.
 */
package np.com.softwel.bridge_site_monitoring;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class VideoAdapter extends BaseAdapter {

    /**
     * Used to build the dialog and toast and to load the icon drawable.
     */
    Context context;
    /**
     * videoName and tablePrefix + tableSuffix are passed to exportDatabase after each delete,
     * together with folderName.
     */
    public String videoName;
    public String tablePrefix;
    public String tableSuffix;

    LayoutInflater inflater;
    /**
     * Backing list: getCount returns its size and each position indexes into it, so it must not be
     * null when the grid asks for a count.
     */
    ArrayList<File_Model> records;
    /**
     * One holder field shared by every getView call and overwritten on each one; the click
     * listeners capture position rather than this field.
     */
    ViewHolder holder;
    String folderName;
    String formId;
    SqliteController db;
    GridView gridView;


    public void reload(){
        // The runnable is built but never run
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // Clearing empties the list object the adapter held before the query result
                // replaces the reference.
                records.clear();
                records = db.getFilesByTypeAndFormId("Video",formId);
                notifyDataSetChanged();
                gridView.invalidateViews();
                gridView.refreshDrawableState();
            }
        };

    }



    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the boxed position, not the File_Model, so callers of getItem get an Integer.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public class ViewHolder {

        ImageView photo;
        TextView caption;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {


        // A recycled cell already carries its ViewHolder as its tag, so views are only looked up
        // when a new cell is inflated.
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.gridview_single_layout, null);
            holder = new ViewHolder();

            holder.photo = (ImageView) convertView.findViewById(R.id.photo);
            holder.caption = (TextView) convertView.findViewById(R.id.tv_caption);
            convertView.setTag(holder);



        } else {
            holder = (ViewHolder) convertView.getTag();

        }


        String caption = records.get(position).getCaption().trim();
        String name = records.get(position).getFileName().trim();
        // Every cell shows the same drawable, so only the caption tells records apart.
        holder.photo.setImageDrawable(context.getResources().getDrawable(R.drawable.video2));
        holder.photo.setScaleType(ImageView.ScaleType.CENTER);
        holder.caption.setText(caption);
        // A new listener is set on every bind, replacing the one from the cell's previous
        // position, so a recycled view acts on its current record.
        holder.photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setCancelable(true);
                builder.setTitle("Delete Record");
                builder.setMessage("Are you sure you want to Delete Record?");
                // Cancel sits in the positive slot and Delete in the negative slot, so only the
                // negative button deletes.
                builder.setPositiveButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                builder.setNegativeButton("Delete",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                String recordId = String.valueOf(records.get(position).getFileNumber());
                                String fileName = records.get(position).getFileName();
                                // The database row goes first, then the file at
                                // BSM/<folderName>/<fileName> on external storage. A file that is
                                // already gone is skipped.
                                db.removeFileById(recordId);
                                File file = new File(Environment.getExternalStorageDirectory(), "BSM/" + folderName+"/"+ fileName);
                                if (file.exists()) {
                                    file.delete();
                                }
                                // The export runs after the row is removed, so the exported copy
                                // no longer holds the deleted video.
                                db.exportDatabase(folderName,videoName,tablePrefix + tableSuffix);
                                reload();
                                Toast.makeText(context, "Video Deleted", Toast.LENGTH_SHORT).show();


                            }
                        });

                //processing the alert builder
                builder.show();



            }
        });

        return convertView;
    }

}
