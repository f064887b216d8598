/*
 * Drives the exit screen through its visible effects: which grid source it shows, what each tap
 * starts or toasts, and what the yes, no, more and back actions do. The screen reads the static
 * Splash.gridApps as its live list and the preference key appgridback as its saved fallback. Each
 * test therefore sets one or both before starting the activity.
 */
package click.audiovideomixer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.preference.PreferenceManager;
import android.widget.GridView;
import android.widget.ListAdapter;

import click.audiovideomixer.ClickSplash.AppItem;
import click.audiovideomixer.ClickSplash.Exit_Activity;
import click.audiovideomixer.ClickSplash.Splash;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExitActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // gridApps is static and outlives each activity, so it is emptied before every test to
        // keep one test's live list out of the next.
        Splash.gridApps.clear();
    }

    private static ArrayList<AppItem> apps(String... names) {
        ArrayList<AppItem> apps = new ArrayList<>();
        for (String name : names) {
            AppItem app = new AppItem();
            app.setName(name);
            app.setLink("market://details?id=example." + name);
            app.setAccountLink("market://search?q=pub:" + name);
            apps.add(app);
        }
        return apps;
    }

    /**
     * Stores the list as Gson JSON under appgridback; commit writes synchronously, so the next
     * start sees it.
     */
    private void save(ArrayList<AppItem> apps) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("appgridback", new Gson().toJson(apps)).commit();
    }

    private static Exit_Activity start() {
        return Robolectric.buildActivity(Exit_Activity.class).setup().get();
    }

    private static ListAdapter grid(Exit_Activity activity) {
        return ((GridView) activity.findViewById(R.id.list_exit)).getAdapter();
    }

    @Test
    public void startShowsRateDialogAndLiveGrid() {
        Splash.gridApps.addAll(apps("a", "b", "c"));
        save(apps("saved"));
        Exit_Activity activity = start();

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // With three live items and one saved item, the grid shows the three live ones and ignores
        // the saved list.
        assertEquals(3, grid(activity).getCount());
        // Names are compared as a set, so the test does not depend on the order in which the grid
        // shows them.
        HashSet<String> shown = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            shown.add(Host.shownName(activity.findViewById(R.id.list_exit), i));
        }
        assertEquals(new HashSet<>(Arrays.asList("a", "b", "c")), shown);
    }

    @Test
    public void emptyLiveGridFallsBackToSavedThenToNothing() {
        // With neither a live nor a saved list, the screen sets no adapter at all, so getAdapter
        // returns null.
        assertNull(grid(start()));

        save(apps("x", "y"));
        assertEquals(2, grid(start()).getCount());
    }

    @Test
    public void gridTapOpensTheShownItemOrToastsOffline() {
        save(apps("x", "y"));
        Exit_Activity activity = start();
        GridView grid = activity.findViewById(R.id.list_exit);
        // No view is passed, with position 1 and id 1; the saved list's second item is y, so y's
        // link opens.
        grid.performItemClick(null, 1, 1);
        assertEquals("market://details?id=example.y", Host.openedLink(activity));

        Splash.gridApps.addAll(apps("a", "b", "c"));
        activity = start();
        grid = activity.findViewById(R.id.list_exit);
        grid.performItemClick(null, 0, 0);
        // The expected link is read from gridApps after start, so it matches the list as the
        // screen left it.
        assertEquals(Splash.gridApps.get(0).getLink(), Host.openedLink(activity));

        Host.goOffline();
        grid.performItemClick(null, 0, 0);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Going offline after start shows that the check runs on each tap.
        assertEquals("Start Internet Connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void yesClosesTheApp() {
        Exit_Activity activity = start();
        activity.findViewById(R.id.btnyes).performClick();

        assertTrue(activity.isFinishing());
        // Yes both finishes the screen and sends ACTION_CLOSE as the test's first broadcast.
        assertEquals("ACTION_CLOSE", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void noReturnsToSplash() {
        Exit_Activity activity = start();
        activity.findViewById(R.id.btnno).performClick();

        assertEquals(Splash.class.getName(), Host.started(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void moreOpensFirstLiveAccountOrToastsOffline() {
        Splash.gridApps.addAll(apps("a", "b", "c"));
        Exit_Activity activity = start();
        activity.findViewById(R.id.btnMore).performClick();
        assertEquals(Splash.gridApps.get(0).getAccountLink(), Host.openedLink(activity));

        Host.goOffline();
        activity.findViewById(R.id.btnMore).performClick();
        assertEquals("No Internet Connection Available", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backDoesNothing() {
        Exit_Activity activity = start();
        activity.onBackPressed();

        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
