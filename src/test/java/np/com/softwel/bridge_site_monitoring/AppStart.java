/*
 * Drives the app from its launcher activity to the home screen in one Robolectric run. It stands
 * in for the user at the app dialog and the permission request, then prints the visible button
 * labels and saves a 480 by 800 rendering. The steps must run in this order: each looper idle lets
 * the previous action's posted work finish before its result is read.
 */
package np.com.softwel.bridge_site_monitoring;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the launcher activity SplashScreen run in Robolectric (the host), its permissions
 * granted as a user would, followed to the home screen, which is printed and saved as
 * target/home.png. Run with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The data folder is set up through Device before the splash screen is built, since the
        // activity runs against it from setup() on.
        Device.linkDataFolder(RuntimeEnvironment.getApplication());
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // The user answers the app's own dialog, then the system's permission request.
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the click, so the permission request is recorded before
        // it is read.
        ShadowLooper.idleMainLooper();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // Robolectric does not deliver the result on its own. The test calls the callback with
        // every requested permission granted, in the order requested.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        // Main-looper work delayed by up to two seconds runs here. If nothing was started,
        // getNextStartedActivity returns null and the next line throws.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);

        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("SplashScreen started " + next.getComponent().getShortClassName());
        // The home screen is built from the intent SplashScreen sent, but always as NewHome,
        // whatever component that intent names.
        Activity home = Robolectric.buildActivity(NewHome.class, next).setup().get();
        System.out.println("Home screen title: " + home.getTitle());
        printButtons(home.getWindow().getDecorView());

        View root = home.getWindow().getDecorView();
        // The exact 480 by 800 measure and layout give the views sizes; without them, draw would
        // paint nothing useful. Native graphics mode makes the pixels real.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, the project root when run through Maven.
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/home.png");
    }

    /**
     * Walks the view tree depth first and prints each visible Button's text. Children of a hidden
     * group are still visited; only the Button itself is checked for visibility.
     */
    private static void printButtons(View view) {
        if (view instanceof Button && view.getVisibility() == View.VISIBLE) {
            System.out.println("  [" + ((Button) view).getText() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printButtons(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
