/*
 * Covers the welcome screen. Online, it fetches the list from Host's server, shows the first six
 * entries in its grid, and saves those under applistmain and the rest under appgridback. It also
 * keeps a ConnectionReceiver that fetches again after a connectivity change. Offline, it skips its
 * layout and opens Splash, while startAppLoading shows the saved list. Each test begins with all
 * three permissions granted, empty static lists and a twelve-entry list being served.
 */
package click.audiovideomixer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import click.audiovideomixer.ClickSplash.Exit_Activity;
import click.audiovideomixer.ClickSplash.Splash;
import click.audiovideomixer.ClickSplash.WelcomeActivity;
import click.audiovideomixer.ads.AdManager;

import com.google.android.gms.ads.NativeExpressAdView;

import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    /**
     * The three permissions the screen checks, in the order it requests them.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        shadowOf(app).grantPermissions(PERMISSIONS);
        // featuredApps and otherApps are static, so they are emptied before each test to keep
        // results from leaking between tests.
        WelcomeActivity.featuredApps.clear();
        WelcomeActivity.otherApps.clear();
        Host.serve(200, Host.stubList(12).toString());
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    private WelcomeActivity start() {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static GridView grid(WelcomeActivity activity) {
        return activity.findViewById(R.id.gridView1);
    }

    @Test
    public void onlineStartShowsFirstSixAppsAndSavesTheRestApart() {
        WelcomeActivity activity = start();

        // Online, the ad container is shown and holds a native express ad view.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adviewer).getVisibility());
        assertTrue(activity.findViewById(R.id.adView1) instanceof NativeExpressAdView);
        GridView grid = grid(activity);
        assertEquals(6, grid.getAdapter().getCount());
        assertEquals("Beat Looper", Host.shownName(grid, 0));
        assertEquals("Video Trimmer", Host.shownName(grid, 5));
        // applistmain holds only the six shown entries; appgridback gets the other six in order,
        // starting with Ringtone Maker.
        assertEquals("Beat Looper;Voice Changer;Photo Collage;Slow Motion;Music Cutter;Video Trimmer;",
                Host.names(WelcomeActivity.loadAppList(app, "applistmain")));
        assertEquals("Ringtone Maker;GIF Studio;Screen Recorder;Echo Mixer;Clip Joiner;Story Maker;",
                Host.names(WelcomeActivity.loadAppList(app, "appgridback")));
    }

    @Test
    public void offlineStartOpensSplashWithoutLayout() {
        Host.goOffline();
        // There is no idle here: offline, the screen starts Splash during setup without ever
        // setting its content, so the grid view does not exist.
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

        assertNull(activity.findViewById(R.id.gridView1));
        assertEquals(Splash.class.getName(), Host.started(activity));
    }

    @Test
    public void failedFetchKeepsSavedListWhichShowsOffline() throws Exception {
        start();
        shadowOf(app).grantPermissions(PERMISSIONS);
        // Emptied so the failed second fetch can be seen leaving the featured list empty.
        WelcomeActivity.featuredApps.clear();
        Host.serve(500, "");
        WelcomeActivity activity = start();

        assertTrue(WelcomeActivity.featuredApps.isEmpty());
        assertEquals(0, grid(activity).getAdapter().getCount());
        // The failed fetch leaves the six entries saved by the first start untouched.
        assertEquals(6, WelcomeActivity.loadAppList(app, "applistmain").size());

        Host.goOffline();
        // Called directly while offline, the load falls back to the saved list and shows the same
        // six entries, with Slow Motion fourth.
        activity.startAppLoading();
        assertEquals(6, grid(activity).getAdapter().getCount());
        assertEquals("Slow Motion", Host.shownName(grid(activity), 3));
    }

    @Test
    public void offlineLoadWithNothingSavedLeavesGridEmpty() throws Exception {
        Host.serve(500, "");
        WelcomeActivity activity = start();
        Host.goOffline();
        activity.startAppLoading();

        assertEquals(0, grid(activity).getAdapter().getCount());
        // With nothing ever saved, loadAppList returns null rather than an empty list.
        assertNull(WelcomeActivity.loadAppList(app, "applistmain"));
    }

    @Test
    public void entryWithMissingKeyEndsParseKeepingEarlierEntries() throws Exception {
        JSONObject list = Host.stubList(6);
        // Removing app_icon from the fourth entry ends parsing there, so three entries are shown
        // and saved.
        list.getJSONArray("data").getJSONObject(3).remove("app_icon");
        Host.serve(200, list.toString());
        WelcomeActivity activity = start();

        assertEquals(3, grid(activity).getAdapter().getCount());
        assertEquals("Beat Looper;Voice Changer;Photo Collage;",
                Host.names(WelcomeActivity.loadAppList(app, "applistmain")));
    }

    @Test
    public void gridTapOpensThatAppsLinkOrToastsOffline() {
        WelcomeActivity activity = start();
        GridView grid = grid(activity);
        // Position 2 is the third entry, Photo Collage, so its link opens.
        grid.performItemClick(null, 2, 2);

        assertEquals("market://details?id=example.apps.photocollage", Host.openedLink(activity));

        Host.goOffline();
        grid.performItemClick(null, 2, 2);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Start Internet Connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void continueOpensSplash() {
        WelcomeActivity activity = start();
        activity.findViewById(R.id.txtContinue).performClick();

        assertEquals(Splash.class.getName(), Host.started(activity));
    }

    @Test
    public void underlinedPolicyOpensPrivacyPage() {
        WelcomeActivity activity = start();
        TextView policy = activity.findViewById(R.id.txt_policy);
        Spanned text = (Spanned) policy.getText();

        assertEquals("Privacy Policy", text.toString());
        assertEquals(1, text.getSpans(0, text.length(), UnderlineSpan.class).length);
        policy.performClick();
        assertEquals(AdManager.privacyPolicyUrl, Host.openedLink(activity));
    }

    @Test
    public void missingPermissionsAreAskedAndStorageGrantIsToasted() {
        // With every permission already granted, the screen asks for none.
        assertNull(shadowOf(start()).getLastRequestedPermission());

        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        WelcomeActivity activity = start();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // Denying only the camera still makes the screen ask for all three, in the order of
        // PERMISSIONS.
        assertEquals(String.join(",", PERMISSIONS), String.join(",", asked));

        int granted = PackageManager.PERMISSION_GRANTED;
        int denied = PackageManager.PERMISSION_DENIED;
        // Results follow the order asked. No toast appears when only the camera is granted, and
        // the toast appears when storage is granted even with the camera denied.
        activity.onRequestPermissionsResult(1, asked, new int[] {denied, denied, granted});
        assertNull(ShadowToast.getLatestToast());
        activity.onRequestPermissionsResult(1, asked, new int[] {granted, granted, denied});
        assertEquals("Permission Granted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectivityChangeFetchesAgainFourSecondsLater() throws Exception {
        Host.serve(500, "");
        WelcomeActivity activity = start();
        // The server now answers, but the fetch that the broadcast triggers waits four seconds:
        // after three seconds the grid is still empty, and after one more it holds six.
        Host.serve(200, Host.stubList(12).toString());
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, grid(activity).getAdapter().getCount());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(6, grid(activity).getAdapter().getCount());
    }

    @Test
    public void reloadWhileFirstFetchRunsAddsNoDuplicates() {
        // Each fetch waits here until the test runs it.
        ArrayList<Runnable> background = new ArrayList<>();
        // Fetches are queued rather than run, so the start's fetch and the broadcast's fetch four
        // seconds later are both pending before either runs.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        WelcomeActivity activity = start();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        background.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();

        // Running both fetches adds the list once, not twice, both to the grid and to what is
        // saved.
        assertEquals(6, grid(activity).getAdapter().getCount());
        assertEquals(6, WelcomeActivity.loadAppList(app, "applistmain").size());
    }

    @Test
    public void recreationLeavesOneConnectivityReceiver() {
        // recreate destroys the first screen and starts a second; a count of one receiver shows
        // that the first screen's receiver was unregistered.
        Robolectric.buildActivity(WelcomeActivity.class).setup().recreate();

        int receivers = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver instanceof WelcomeActivity.ConnectionReceiver) {
                receivers++;
            }
        }
        assertEquals(1, receivers);
    }

    @Test
    public void backOpensExitOnlineAndAsksOffline() {
        WelcomeActivity activity = start();
        activity.onBackPressed();
        // Online, back opens the exit screen directly.
        assertEquals(Exit_Activity.class.getName(), Host.started(activity));

        Host.goOffline();
        activity.onBackPressed();
        // Offline, back asks in an alert dialog instead: the negative button only closes it, and
        // the positive one finishes the screen and broadcasts ACTION_CLOSE.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are You Sure You Want to Exit?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals("ACTION_CLOSE", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }
}
