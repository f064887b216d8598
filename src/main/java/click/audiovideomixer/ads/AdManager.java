/*
 * Holds process-wide settings as mutable statics that the screens read and the tests repoint. It
 * also holds the two interstitial ads in static fields, so every screen sees the last ad that was
 * created.
 */
package click.audiovideomixer.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.facebook.ads.InterstitialAd;
import com.google.android.gms.ads.AdRequest;

/**
 * The ad and list settings that the screens share, and the two interstitials they show.
 */
public class AdManager {

    /** The promoted-app list; by default the stand-in list server on this machine (see README). */
    public static String jsonDataUrl = "http://127.0.0.1:8080/apps.json";
    /**
     * Like jsonDataUrl, this is a plain mutable static; the welcome screen's policy link opens
     * whatever it holds at click time.
     */
    public static String privacyPolicyUrl = "http://127.0.0.1:8080/privacy.html";

    // Placeholder ids: no real placement or ad unit is named here.
    public static String facebookInterstitialId = "000000000000000_000000000000000";
    public static String admobInterstitialId = "ca-app-pub-0000000000000000/0000000000";

    /**
     * Null until the matching load method runs; each call replaces the previous ad instead of
     * reusing it.
     */
    public static InterstitialAd facebookInterstitial;
    public static com.google.android.gms.ads.InterstitialAd admobInterstitial;

    public static void loadFacebookInterstitial(Context context, String id) {
        facebookInterstitial = new InterstitialAd(context, id);
    }

    /**
     * Creates a new ad, sets its unit id and requests it at once without waiting; the result
     * arrives later through the ads library.
     */
    public static void loadAdmobInterstitial(Context context, String id) {
        admobInterstitial = new com.google.android.gms.ads.InterstitialAd(context);
        admobInterstitial.setAdUnitId(id);
        admobInterstitial.loadAd(new AdRequest.Builder().build());
    }

    /** True when the active network is connected or still connecting. */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and the null check turns
        // that into false; the tests force this to go offline.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }
}
