/*
 * Tests the rate dialog by starting the exit screen several times within one test. The choice made
 * in one dialog is stored, and it decides whether the next start shows a dialog at all.
 */
package click.audiovideomixer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.RatingBar;

import click.audiovideomixer.ClickSplash.Exit_Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The rate dialog, as the exit screen shows it on each start. */
@RunWith(RobolectricTestRunner.class)
public class RateDialogHelperTest {
    private Activity activity;

    /** Starts the exit screen and returns the rate dialog it shows, or null. */
    private Dialog startExit() {
        // Resetting first makes getLatestDialog return null when this start shows no dialog,
        // instead of returning an older one.
        ShadowDialog.reset();
        activity = Robolectric.buildActivity(Exit_Activity.class).setup().get();
        return ShadowDialog.getLatestDialog();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // The main looper is idled so that anything the click posted has run before the dialog's
        // state is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void laterOnlyClosesAndNeverStopsIt() {
        Dialog dialog = startExit();
        click(dialog, R.id.rate_later);
        assertFalse(dialog.isShowing());

        dialog = startExit();
        assertTrue(dialog.isShowing());
        click(dialog, R.id.rate_never);
        assertFalse(dialog.isShowing());

        // Later lets the dialog return on the next start, while never stops it for good.
        assertEquals(null, startExit());
    }

    @Test
    public void ratingOpensMarketAndStopsIt() {
        Dialog dialog = startExit();
        ((RatingBar) dialog.findViewById(R.id.rate_now)).setRating(2);
        // Any rating, even two stars, opens the store page, closes the dialog and stops it.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("market://details?id=click.audiovideomixer", Host.openedLink(activity));
        assertFalse(dialog.isShowing());
        assertEquals(null, startExit());
    }

    @Test
    public void ratingWithoutMarketAppToastsAndStillStopsIt() {
        // With activity checking on, starting an intent that no activity resolves throws, as it
        // would on a device without a market app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Dialog dialog = startExit();
        ((RatingBar) dialog.findViewById(R.id.rate_now)).setRating(5);

        assertEquals("Unable to find market app", ShadowToast.getTextOfLatestToast());
        // The failed start leaves the dialog open but still counts as rated, so the next start
        // shows no dialog.
        assertTrue(dialog.isShowing());
        assertEquals(null, startExit());
    }
}
