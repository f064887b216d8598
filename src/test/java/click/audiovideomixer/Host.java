/*
 * Gives the tests a fake network and readers for what a screen did. serve replaces the list server
 * with a local HttpServer and repoints AdManager.jsonDataUrl, and stop shuts that server down.
 * goOffline clears the active network so AdManager.isNetworkAvailable reports false. The remaining
 * methods read the next started intent or one grid row. The server lives in a single static field,
 * so tests pair serve with stop, and serve stops any earlier server first.
 */
package click.audiovideomixer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import click.audiovideomixer.ClickSplash.AppItem;
import click.audiovideomixer.ads.AdManager;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * What the tests' device offers: an app list served from this machine, the network, and what an
 * activity opened.
 */
public class Host {
    private static HttpServer server;

    /** The first count entries of stubs/apps.json. */
    public static JSONObject stubList(int count) throws Exception {
        JSONArray all = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/apps.json")),
                StandardCharsets.UTF_8)).getJSONArray("data");
        JSONArray some = new JSONArray();
        // Entries are copied in order; a count larger than the file's list makes all.get throw.
        for (int i = 0; i < count; i++) {
            some.put(all.get(i));
        }
        return new JSONObject().put("data", some);
    }

    /**
     * Answers every request with status and body, on a free port, and points
     * AdManager.jsonDataUrl at it. The screens' fetch tasks then run on the calling thread, so one
     * idle of the main looper delivers their result.
     */
    public static void serve(int status, String body) throws Exception {
        stop();
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One handler answers every path, so the URL path does not matter; status 500 with an
        // empty body makes JsonFetcher return null.
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AdManager.jsonDataUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/apps.json";
    }

    public static void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static void goOffline() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
                .setActiveNetworkInfo(null);
    }

    /** The class name of the next activity that activity started. */
    public static String started(Activity activity) {
        // Throws NullPointerException when nothing was started; each call takes one intent, so
        // repeated calls walk through the starts in order.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** The link of the next ACTION_VIEW that activity started. */
    public static String openedLink(Activity activity) {
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // Fails the test when the next start is anything but a view intent, such as an explicit
        // screen change.
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        return opened.getDataString();
    }

    /** The name that the grid shows at position. */
    public static String shownName(GridView grid, int position) {
        // Inflates a fresh row with no recycled view and reads its name, without touching the
        // grid's on-screen children.
        View item = grid.getAdapter().getView(position, null, grid);
        return ((TextView) item.findViewById(R.id.appname)).getText().toString();
    }

    /**
     * Appends a semicolon after every name, so apps a and b give a;b; and an empty list gives an
     * empty string.
     */
    public static String names(ArrayList<AppItem> apps) {
        StringBuilder names = new StringBuilder();
        for (AppItem app : apps) {
            names.append(app.getName()).append(';');
        }
        return names.toString();
    }
}
