/*
 * Runs the real launcher flow and leaves evidence instead of asserting anything. It resolves the
 * launcher activity from the manifest and starts it with its launch intent. It then polls until
 * the featured list and the first app icon have arrived, renders the window to a PNG and prints
 * every visible text. If a wait times out, nothing fails; the screenshot and printout simply
 * capture whatever is on screen.
 */
package click.audiovideomixer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import click.audiovideomixer.ClickSplash.WelcomeActivity;

import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a device would, with Robolectric as its host: launches the launcher activity,
 * lets the list fetch finish, writes target/screen.png and prints the texts on the screen.
 * Run it with the stand-in list server up (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // As on a device without Play services.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is taken from the launch intent, so the test follows whichever activity the
        // manifest names.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // The first wait covers the list fetch and the second covers the separate icon load,
        // because a non-empty list does not yet mean the first icon has been drawn.
        waitFor(() -> !WelcomeActivity.featuredApps.isEmpty());
        waitFor(() -> {
            ImageView icon = activity.findViewById(R.id.appicon);
            return icon != null && icon.getDrawable() != null;
        });

        View screen = activity.getWindow().getDecorView();
        // NATIVE graphics mode makes this draw real pixels; the decor view's size is whatever
        // layout gave it during setup.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png; it shows:");
        printTexts(screen);
    }

    /** Runs the main looper until done holds, for ten seconds at most. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 20 ms make the ten seconds; sleeping lets background threads finish, and
        // idling runs whatever they posted to the main thread.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void printTexts(View view) {
        // Returning here skips the whole subtree, so texts inside a hidden group are never
        // printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
