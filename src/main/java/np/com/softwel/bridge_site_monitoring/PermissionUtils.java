/*
 * Checks a fixed set of runtime permissions, asks for the missing ones and scales large bitmaps to
 * at most 1024 pixels a side. checkAndRequestPermissions gathers ungranted permissions through
 * checkPermission, then either shows a non-cancelable dialog whose OK button issues the request or
 * requests at once. The context must be an Activity, since it is cast, and that activity receives
 * the result under request code 124. resizeBitmap hands off to resizeBitmapToLimit, which picks a
 * landscape or portrait fitter.
 */
package np.com.softwel.bridge_site_monitoring;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public final class PermissionUtils extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Static, so one value is shared with SplashScreen, which reads it after the check and
     * rewrites it from the permission result.
     */
    public static boolean allPermissionsGranted = false;

    public PermissionUtils() {
    }

    /**
     * The new width comes from the height, capped at maxWidth. For 4000x3000, newWidth is
     * min(1024, 2250) = 1024 and newHeight is 1024 * 0.75 = 768, which keeps the aspect ratio.
     */
    private static Bitmap fitBitmapLandscape(Bitmap bitmap, int maxWidth, int height, double ratioHeight) {
        int newWidth = (int) Math.min(maxWidth, height * 0.75D);
        int newHeight = (int) (newWidth * ratioHeight);
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    /**
     * READ_EXTERNAL_STORAGE is checked only from Jelly Bean on, and FOREGROUND_SERVICE only from
     * Android P on. permissions gets every ungranted permission, but permissionLabels gets only
     * those checkPermission returns false for, so the dialog names just those.
     */
    public void checkAndRequestPermissions(Context context) {
        List<String> permissionLabels = new ArrayList();
        final List<String> permissions = new ArrayList();
        if (!this.checkPermission( permissions, "android.permission.ACCESS_NETWORK_STATE", context)) {
            permissionLabels.add("Network State");
        }

        if (!this.checkPermission( permissions, "android.permission.ACCESS_WIFI_STATE", context)) {
            permissionLabels.add("Wifi");
        }

        if (!this.checkPermission( permissions, "android.permission.INTERNET", context)) {
            permissionLabels.add("Internet");
        }

        if (!this.checkPermission(permissions, "android.permission.WRITE_EXTERNAL_STORAGE", context)) {
            permissionLabels.add("Write External Storage");
        }

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
            if (!this.checkPermission( permissions, "android.permission.READ_EXTERNAL_STORAGE", context)) {
                permissionLabels.add("Read External Storage");
            }
        }

        if (!this.checkPermission( permissions, "android.permission.READ_PHONE_STATE", context)) {
            permissionLabels.add("Read Phone State");
        }
        if (!this.checkPermission( permissions, "android.permission.RECORD_AUDIO", context)) {
            permissionLabels.add("Record Audio");
        }

        if (!this.checkPermission( permissions, "android.permission.CAMERA", context)) {
            permissionLabels.add("Camera");
        }

        if (!this.checkPermission( permissions, "android.permission.ACCESS_FINE_LOCATION", context)) {
            permissionLabels.add("Access Fine Location");
        }

        if (!this.checkPermission( permissions, "android.permission.ACCESS_COARSE_LOCATION", context)) {
            permissionLabels.add("Access Coarse Location");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (!this.checkPermission( permissions, Manifest.permission.FOREGROUND_SERVICE, context)) {
                permissionLabels.add("Foreground service");
            }
        }

        // There are three outcomes. If nothing is missing, the flag is set true. If a missing
        // permission has a label, the dialog is shown. If every missing permission has a
        // rationale, the request goes out directly and the flag is left as it was.
        if (permissions.size() > 0) {
            if (permissionLabels.size() > 0) {
                String message = "You need to grant access to " + permissionLabels.get(0);

                // Joins the labels in check order; for example, Wifi and Camera give "You need to
                // grant access to Wifi, Camera".
                for (int i = 1; i < permissionLabels.size(); ++i) {
                    message = message + ", " + permissionLabels.get(i);
                }

                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Code 124 must match the case in SplashScreen.onRequestPermissionsResult;
                        // the answer goes to that activity, not to this object.
                        ActivityCompat.requestPermissions((Activity) context, permissions.toArray(new String[permissions.size()]), 124);
                    }
                };
                this.showPermissionDialog("Permission Request!", message, context, onClickListener);
                // Set before the user answers; the result callback decides the final value.
                allPermissionsGranted = false;
            } else {
                ActivityCompat.requestPermissions((Activity) context, permissions.toArray(new String[permissions.size()]), 124);
            }
        }else{
            allPermissionsGranted = true;
        }

    }

    /**
     * Adds the permission to the list when it is not granted. Returns
     * false only when it is missing and no rationale should be shown.
     */
    private boolean checkPermission(List<String> permissions, String permissionRequired, Context context) {
        if (ContextCompat.checkSelfPermission(context, permissionRequired) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(permissionRequired);
            // shouldShowRequestPermissionRationale is false both for a permission never asked for
            // and for one denied with "don't ask again", so both get a label.
            if (!ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permissionRequired)) {
                return false;
            }
        }

        return true;
    }

    public void showPermissionDialog(String title, String body, Context context, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        // Setting Dialog Title
        alertDialog.setTitle(title);
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        // Back and outside taps cannot close the dialog, so OK, and whatever its listener does, is
        // the only way on.
        alertDialog.setCancelable(false);
        // Setting Dialog Message
        alertDialog.setMessage(body);
        // Setting OK Button
        alertDialog.setPositiveButton("OK", onClickListener);
        alertDialog.show();
    }


    /**
     * widthRatio is width over height and heightRatio is its inverse; 4000x3000 gives 1.333 and
     * 0.75, and both limits are 1024.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap) {
        int wd = bitmap.getWidth();
        int ht = bitmap.getHeight();
        double widthRatio = wd * 1.0 / ht;
        double heightRatio = ht * 1.0 / wd;
        return resizeBitmapToLimit(bitmap, wd, ht, widthRatio, heightRatio, 1024, 1024);
    }

    private static Bitmap resizeBitmapToLimit(Bitmap bitmap, int wd, int ht, double widthRatio, double heightRatio, int limitHeight, int limitWidth) {
        // Within both limits the bitmap is returned unchanged. The test wd > ht picks landscape,
        // so a square 2000x2000 goes portrait: min(1024, 1100) = 1024 high, and times ratio 1 that
        // gives 1024 wide.
        if (wd > limitWidth || ht > limitHeight) {
            Log.v("Response", MessageFormat.format("RESIZING bitmap FROM {0}x{1} ", wd, ht));
            bitmap = wd > ht ? fitBitmapLandscape(bitmap, limitWidth, ht, heightRatio) : fitBitmapPortrait(bitmap, limitHeight, ht, widthRatio);
            Log.v("Response", MessageFormat.format("RESIZED bitmap TO {0}x{1} ", bitmap.getWidth(), bitmap.getHeight()));
        }

        return bitmap;
    }

    private static Bitmap fitBitmapPortrait(Bitmap bitmap, int maxHeight, int ht, double widthRatio) {
        // Height becomes 55% of the original, capped at maxHeight. So 3000x4000 becomes 1024 high
        // and 768 wide, while 1200x1500 becomes min(1024, 825) = 825 high and 660 wide.
        int newHeight = (int) Math.min(maxHeight, ht * 0.55D);
        int newWidth = (int) (newHeight * widthRatio);
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }
}
