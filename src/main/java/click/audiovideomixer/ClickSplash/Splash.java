/*
 * Runs the app's start screen: it loads interstitial ads, initializes the Facebook SDK, asks for
 * storage read permission, installs the ffmpeg asset through MediaUtils, and starts an AppLoadTask
 * that downloads a JSON list of promoted apps. The task clears the two static lists, then on the
 * UI thread splits entries by index into listApps (first nine) and gridApps (the rest), saving
 * each list to shared preferences as Gson JSON after every add. Entries 6, 7 and 8 fill three icon
 * slots whose taps open their links. Exit_Activity reads gridApps or its saved copy, and the back
 * key opens that screen.
 */
package click.audiovideomixer.ClickSplash;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import click.audiovideomixer.Activity.SaveVideoActivity;
import click.audiovideomixer.Activity.VideoGalleyActivity;
import click.audiovideomixer.R;
import click.audiovideomixer.ads.AdManager;
import click.audiovideomixer.media.MediaUtils;

import com.bumptech.glide.Glide;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Splash extends Activity {

    /**
     * Static so Exit_Activity can read them; both are emptied at the start of each fetch and
     * refilled only as the response is parsed.
     */
    public static ArrayList<AppItem> listApps = new ArrayList<>();
    public static ArrayList<AppItem> gridApps = new ArrayList<>();

    /**
     * Field names read from each JSON entry; a missing one makes getString throw and ends parsing
     * at that entry.
     */
    static String dataKey = "data";
    static String nameKey = "app_name";
    static String linkKey = "app_link";
    static String iconKey = "app_icon";
    static String accountLinkKey = "account_link";

    /**
     * Preference keys for the saved lists; readApps must be given the same key that saveApps
     * wrote.
     */
    public static String listPrefKey = "applistmain";
    public static String gridPrefKey = "appgridback";


    File tempPhotoFile;

    private ImageView startButton,creationButton,rateButton;
    public TextView serviceName1,serviceName2, serviceName3;
    private ImageView serviceIcon1,serviceIcon2, serviceIcon3;


    /**
     * Turns the JSON saved by saveApps back into entries; a key never written yields no stored
     * string, and callers check the result for null.
     */
    public static ArrayList<AppItem> readApps(Context context, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String jsonRestored = prefs.getString(key, null);
        return new Gson().fromJson(jsonRestored, new TypeToken<ArrayList<AppItem>>() {
        }.getType());
    }

    /**
     * Set true as soon as a non-null response arrives, before any entry is parsed.
     */
    boolean loaded = false;
    AppLoadTask appLoadTask;

    /**
     * onPreExecute clears the lists, doInBackground fetches off the UI thread, and onPostExecute
     * passes the result to parseApps on the UI thread, which is why parseApps may update views.
     */
    private class AppLoadTask extends AsyncTask {
        JSONArray apps = new JSONArray();
        String url;
        Context context;

        AppLoadTask(String url, Context context) {
            this.url = url;
            this.context = context;
        }

        /**
         * The urls argument is not read; the fetch uses the url given to the constructor.
         */
        protected JSONObject fetchApps(String... urls) {
            JsonFetcher fetcher = new JsonFetcher();
            return fetcher.getJson(url);
        }

        protected void parseApps(JSONObject json) {
            // A null response leaves both lists empty, as cleared in onPreExecute, and loaded
            // false.
            if (null != json) {
                loaded = true;
                try {
                    apps = json.getJSONArray(dataKey);
                    for (int i = 0; i < apps.length(); i++) {
                        AppItem item = new AppItem();

                        JSONObject appDescriptor = apps.getJSONObject(i);
                        String name = appDescriptor.getString(nameKey);
                        String link = appDescriptor.getString(linkKey);
                        String accountLink = appDescriptor.getString(accountLinkKey);
                        String iconUrl = appDescriptor.getString(iconKey);

                        item.setName(name);
                        item.setLink(link);
                        item.setAccountLink(accountLink);
                        item.setIconUrl(iconUrl);

                        // Index decides the list: with 12 entries, 0 to 8 go to listApps and 9 to
                        // 11 to gridApps. Each add rewrites the whole list in preferences, so if a
                        // later entry fails to parse, the entries read so far stay saved.
                        if (i < 9) {
                            listApps.add(item);
                            saveApps(context,listApps,listPrefKey);
                        } else if (i > 8) {
                            gridApps.add(item);
                            saveApps(context,gridApps,gridPrefKey);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Slot 1 shows entry 6, so it needs at least seven entries; with exactly seven,
                // only slot 1 fills and slots 2 and 3 keep their layout state.
                if(listApps.size()>6)
                {
                    Glide.with(Splash.this).load(listApps.get(6).getIconUrl()).into(serviceIcon1);
                    serviceName1.setText(listApps.get(6).getName());
                    serviceIcon1.setVisibility(View.VISIBLE);
                }

                if(listApps.size()>7)
                {
                    Glide.with(Splash.this).load(listApps.get(7).getIconUrl()).into(serviceIcon2);
                    serviceName2.setText(listApps.get(7).getName());
                    serviceIcon2.setVisibility(View.VISIBLE);
                }

                if(listApps.size()>8)
                {
                    Glide.with(Splash.this).load(listApps.get(8).getIconUrl()).into(serviceIcon3);
                    serviceName3.setText(listApps.get(8).getName());
                    serviceIcon3.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Clearing on the UI thread before the fetch means Exit_Activity finds gridApps empty
         * while a fetch runs and falls back to the saved copy.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            listApps.clear();
            gridApps.clear();

        }

        @Override
        protected Object doInBackground(Object[] args) {
            // onCreate passes an empty String array, which arrives here as args, so the cast
            // holds.
            return fetchApps((String[]) args);
        }

        @Override
        protected void onPostExecute(Object result) {
            parseApps((JSONObject) result);
        }
    }

    /**
     * Only the first name is opened as the asset stream; the whole array goes to MediaUtils with
     * it.
     */
    String[] requiredAssets = {"ffmpeg"};

    /**
     * Writes the whole list with commit, which blocks until stored; parseApps calls it on the UI
     * thread once per entry.
     */
    void saveApps(Context context,ArrayList<AppItem> arrayList,String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(arrayList);
        editor.putString(key, json);
        editor.commit();
    }

    /**
     * Configures MediaUtils, then hands it the opened ffmpeg asset; an IOException from opening or
     * installing is only logged. Runs from onCreate and again when storage permission is granted.
     */
    private void installFfmpeg() {
        MediaUtils.init(MediaUtils.config);
        try {
            InputStream inputStream = getAssets().open(requiredAssets[0]);
            MediaUtils.installBinary(requiredAssets, inputStream);
        } catch (IOException ex) {
            MediaUtils.logError(ex);

        }
    }



    public boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

    }

    /**
     * Builds a market URI from this app's package name; if no app can open it, a toast appears
     * instead.
     */
    private void openMarket() {
        if (AdManager.isNetworkAvailable(Splash.this)) {
            try {
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(myAppLinkToMarket);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(), "Unable to find market app", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
            }
        } else {
            Toast.makeText(getApplicationContext(), "No Internet Connection Available", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Request code 1 must match the case in onRequestPermissionsResult.
     */
    private void requestStoragePermission(){
        ActivityCompat.requestPermissions(Splash.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:{
                // Only a grant reruns installFfmpeg; a denial or an empty result array does
                // nothing further.
                if (grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED) {
                    installFfmpeg();
                }
                return;
            }
        }
    }
    /**
     * Opens Exit_Activity without calling super, so Splash is not finished and stays below it for
     * No to return to.
     */
    @Override
    public void onBackPressed() {
            Intent intent = new Intent(Splash.this,Exit_Activity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        AdManager.loadFacebookInterstitial(Splash.this, AdManager.facebookInterstitialId);
        AdManager.facebookInterstitial.loadAd();
        AdManager.loadAdmobInterstitial(Splash.this, AdManager.admobInterstitialId);
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
        // The request is asynchronous, so installFfmpeg below runs at once whether or not
        // permission has been granted.
        if(!hasStoragePermission())
        {
            requestStoragePermission();
        }
        installFfmpeg();
        startButton = (ImageView) findViewById(R.id.img_start);
        creationButton = (ImageView) findViewById(R.id.img_creation);
        rateButton = (ImageView) findViewById(R.id.img_rate);

        serviceIcon1 = (ImageView) findViewById(R.id.serivce_1);
        serviceIcon2 = (ImageView) findViewById(R.id.serivce_2);
        serviceIcon3 = (ImageView) findViewById(R.id.serivce_3);

        serviceName1 = (TextView) findViewById(R.id.txtS_1);
        serviceName2 = (TextView) findViewById(R.id.txtS_2);
        serviceName3 = (TextView) findViewById(R.id.txtS_3);


        // The fetch starts after the slot views are bound, because parseApps writes into them when
        // it finishes.
        appLoadTask = new AppLoadTask(AdManager.jsonDataUrl, Splash.this);
        appLoadTask.execute(new String[0]);

        serviceIcon1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AdManager.isNetworkAvailable(Splash.this)) {
                    try {
                        // Index 6 matches slot 1; before the fetch finishes, or with fewer than
                        // seven entries, get throws and the tap is ignored.
                        final Uri uri = Uri.parse(listApps.get(6).getLink());
                        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    } catch (Exception e) {
                    }
                } else {
                    Toast.makeText(Splash.this, "Start Internet Connection", Toast.LENGTH_SHORT).show();
                }
            }
        });

        serviceIcon2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AdManager.isNetworkAvailable(Splash.this)) {
                    try {
                        // Same as slot 1, reading entry 7 for slot 2.
                        final Uri uri = Uri.parse(listApps.get(7).getLink());
                        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    } catch (Exception e) {
                    }
                } else {
                    Toast.makeText(Splash.this, "Start Internet Connection", Toast.LENGTH_SHORT).show();
                }
            }
        });

        serviceIcon3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AdManager.isNetworkAvailable(Splash.this)) {
                    try {
                        // Same as slot 1, reading entry 8 for slot 3.
                        final Uri uri = Uri.parse(listApps.get(8).getLink());
                        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    } catch (Exception e) {
                    }
                } else {
                    Toast.makeText(Splash.this, "Start Internet Connection", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Temporary photo file, on external storage when it is mounted
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            tempPhotoFile = new File(android.os.Environment.getExternalStorageDirectory(), "temp_photo.jpg");
        } else {
            tempPhotoFile = new File(getFilesDir(), "temp_photo.jpg");
        }

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent intent = new Intent(Splash.this,VideoGalleyActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                // The next screen starts first; the AdMob interstitial is shown only if it has
                // finished loading, otherwise nothing is shown.
                if (AdManager.admobInterstitial.isLoaded())
                    AdManager.admobInterstitial.show();
            }
        });

        creationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent intent = new Intent(getApplicationContext(), SaveVideoActivity.class);
                startActivity(intent);
                // Shows the Facebook interstitial whose load began in onCreate.
                AdManager.facebookInterstitial.show();

            }
        });

        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // openMarket checks the network again before building its intent.
                if (AdManager.isNetworkAvailable(Splash.this)) {
                    openMarket();
                } else {
                    Toast.makeText(Splash.this, "Start Internet Connection", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy(){
        // The null check covers an interstitial that was never created.
        if (AdManager.facebookInterstitial != null)
        {AdManager.facebookInterstitial.destroy();}
        // A fetch still running would add to the lists again and load into this screen's slots.
        appLoadTask.cancel(true);
        super.onDestroy();
    }

}
