/*
 * Covers the splash screen. At start it loads both interstitials, initialises the Facebook SDK,
 * installs ffmpeg from the assets, asks for storage when it is missing and fetches the list from
 * Host's server. Of a twelve-entry list, the first nine become Splash.listApps and the last three
 * Splash.gridApps, saved under applistmain and appgridback, and the three service slots show the
 * seventh to ninth entries. A short, broken or failed list empties or shrinks the live lists but
 * leaves earlier saves in place. Every test starts with a twelve-entry list served, storage
 * granted and no ffmpeg installed.
 */
package click.audiovideomixer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import click.audiovideomixer.Activity.SaveVideoActivity;
import click.audiovideomixer.Activity.VideoGalleyActivity;
import click.audiovideomixer.ClickSplash.Exit_Activity;
import click.audiovideomixer.ClickSplash.Splash;
import click.audiovideomixer.ads.AdManager;
import click.audiovideomixer.media.MediaUtils;

import com.facebook.FacebookSdk;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    private Application app;
    /**
     * Where the splash screen installs ffmpeg; setUp deletes it, so canExecute proves that the
     * current start wrote it.
     */
    private final File ffmpeg = new File(MediaUtils.config, "ffmpeg");

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Makes the ads library's identifier binding fail, as on a device without Play services.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ffmpeg.delete();
        // Cleared so the assertNotNull checks show that this start created the ads, not an earlier
        // test.
        AdManager.facebookInterstitial = null;
        AdManager.admobInterstitial = null;
        Host.serve(200, Host.stubList(12).toString());
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    private Splash start() {
        Splash activity = Robolectric.buildActivity(Splash.class).setup().get();
        // setup starts the fetch; with Host's inline executor its result is already posted, and
        // this idle delivers it to the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String slotName(Splash activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startLoadsAdsInstallsFfmpegAndFillsListsAndSlots() throws Exception {
        // Denying storage makes the screen request it, and the checks below show that ffmpeg is
        // installed anyway.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Splash activity = start();

        assertNotNull(AdManager.facebookInterstitial);
        assertNotNull(AdManager.admobInterstitial);
        assertTrue(FacebookSdk.isInitialized());
        assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(ffmpeg.canExecute());
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/assets/ffmpeg")),
                Files.readAllBytes(ffmpeg.toPath()));

        // Twelve entries split into nine for the list and three for the grid, and the saved copies
        // match the live ones name for name.
        assertEquals(9, Splash.listApps.size());
        assertEquals("Echo Mixer;Clip Joiner;Story Maker;", Host.names(Splash.gridApps));
        assertEquals(Host.names(Splash.listApps), Host.names(Splash.readApps(app, "applistmain")));
        assertEquals(Host.names(Splash.gridApps), Host.names(Splash.readApps(app, "appgridback")));
        // The slots show the seventh to ninth entries, which are the last three of listApps.
        assertEquals("Ringtone Maker", slotName(activity, R.id.txtS_1));
        assertEquals("GIF Studio", slotName(activity, R.id.txtS_2));
        assertEquals("Screen Recorder", slotName(activity, R.id.txtS_3));
        for (int slot : new int[] {R.id.serivce_1, R.id.serivce_2, R.id.serivce_3}) {
            assertEquals(View.VISIBLE, activity.findViewById(slot).getVisibility());
        }
    }

    @Test
    public void sevenEntriesFillOneSlotAndKeepTheSavedGrid() throws Exception {
        // The first start saves a three-item grid, which the seven-entry start must leave alone.
        start();
        Host.serve(200, Host.stubList(7).toString());
        Splash activity = start();

        assertEquals(7, Splash.listApps.size());
        // Seven entries give a list of seven and no grid, and only the seventh entry fills a slot.
        assertTrue(Splash.gridApps.isEmpty());
        assertEquals("Echo Mixer;Clip Joiner;Story Maker;", Host.names(Splash.readApps(app, "appgridback")));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.serivce_1).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.serivce_2).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.serivce_3).getVisibility());

        // Clicking an empty, invisible slot starts nothing.
        activity.findViewById(R.id.serivce_3).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void entryWithMissingKeyEndsParseKeepingEarlierEntries() throws Exception {
        JSONObject list = Host.stubList(12);
        // Removing account_link from the fourth entry stops parsing there. The three entries
        // before it are kept and saved, and with fewer than seven entries no slot is shown.
        list.getJSONArray("data").getJSONObject(3).remove("account_link");
        Host.serve(200, list.toString());
        Splash activity = start();

        assertEquals("Beat Looper;Voice Changer;Photo Collage;", Host.names(Splash.listApps));
        assertEquals(Host.names(Splash.listApps), Host.names(Splash.readApps(app, "applistmain")));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.serivce_1).getVisibility());
    }

    @Test
    public void failedFetchEmptiesListsAndKeepsSavedOnes() throws Exception {
        start();
        // A 500 makes the fetch fail; the live lists are emptied, but the nine and three entries
        // saved by the first start remain.
        Host.serve(500, "");
        start();

        assertTrue(Splash.listApps.isEmpty());
        assertTrue(Splash.gridApps.isEmpty());
        assertEquals(9, Splash.readApps(app, "applistmain").size());
        assertEquals(3, Splash.readApps(app, "appgridback").size());
    }

    @Test
    public void recreationWhileFetchingFillsOnlyTheNewScreen() {
        // Each fetch waits here until the test runs it.
        ArrayList<Runnable> background = new ArrayList<>();
        // Queues background work instead of running it, so the fetches of both the first and the
        // recreated screen are still pending when recreate returns.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        Splash activity = Robolectric.buildActivity(Splash.class).setup().recreate().get();
        background.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();

        // Both fetches ran, yet the lists hold nine and three rather than twice that, and the
        // recreated screen's slots are the ones filled.
        assertEquals(9, Splash.listApps.size());
        assertEquals(3, Splash.gridApps.size());
        assertEquals("Screen Recorder", slotName(activity, R.id.txtS_3));
    }

    @Test
    public void serviceSlotOpensItsEntryLinkOrToastsOffline() {
        Splash activity = start();
        activity.findViewById(R.id.serivce_2).performClick();
        // The second slot holds the eighth entry, GIF Studio, and this is its link.
        assertEquals("market://details?id=example.apps.gifstudio", Host.openedLink(activity));

        Host.goOffline();
        activity.findViewById(R.id.serivce_2).performClick();
        // Offline, the click starts nothing and only shows a toast.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Start Internet Connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startButtonOpensVideoGallery() {
        Splash activity = start();
        activity.findViewById(R.id.img_start).performClick();

        assertEquals(VideoGalleyActivity.class.getName(), Host.started(activity));
    }

    @Test
    public void creationButtonOpensSavedVideos() {
        Splash activity = start();
        activity.findViewById(R.id.img_creation).performClick();

        assertEquals(SaveVideoActivity.class.getName(), Host.started(activity));
    }

    @Test
    public void rateButtonOpensMarketOrToasts() {
        Splash activity = start();
        activity.findViewById(R.id.img_rate).performClick();
        assertEquals("market://details?id=click.audiovideomixer", Host.openedLink(activity));

        // Checking activities makes the store intent fail to resolve, so the screen shows a toast
        // instead of opening it.
        shadowOf(app).checkActivities(true);
        activity.findViewById(R.id.img_rate).performClick();
        assertEquals("Unable to find market app", ShadowToast.getTextOfLatestToast());

        // The offline check comes before the store check: the offline toast appears even though
        // activity checking is still on.
        Host.goOffline();
        activity.findViewById(R.id.img_rate).performClick();
        assertEquals("Start Internet Connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storageGrantInstallsFfmpegAgain() {
        Splash activity = start();
        String[] read = {Manifest.permission.READ_EXTERNAL_STORAGE};
        ffmpeg.delete();
        // A denial for request code 1 leaves ffmpeg uninstalled; a grant for the same code
        // installs it again.
        activity.onRequestPermissionsResult(1, read, new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(ffmpeg.exists());

        activity.onRequestPermissionsResult(1, read, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(ffmpeg.canExecute());
    }

    @Test
    public void backOpensExit() {
        Splash activity = start();
        activity.onBackPressed();

        assertEquals(Exit_Activity.class.getName(), Host.started(activity));
    }
}
