/*
 * Runs a welcome screen. When online it shows a native ad, a grid of promoted apps, a continue
 * button leading to Splash and a privacy-policy link; when offline it jumps straight to Splash.
 * AppListLoader fetches the app list as JSON off the main thread and splits it into the static
 * featuredApps (the first six entries) and otherApps. Each of these lists is saved as Gson JSON in
 * the default preferences. While offline, the saved featured list is shown instead, and a
 * ConnectionReceiver registered in startAppLoading schedules a reload check four seconds after
 * each connectivity broadcast. The lists are static, so a later instance reuses whatever an
 * earlier one fetched in the same process.
 */
package click.audiovideomixer.ClickSplash;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import click.audiovideomixer.R;
import click.audiovideomixer.ads.AdManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends Activity {
	/**
	 * Shared by every instance and by AppListLoader; startAppLoading fetches only when this list
	 * is empty, so entries outlive a recreated activity.
	 */
	public static ArrayList<AppItem> featuredApps = new ArrayList<AppItem>();
	public static ArrayList<AppItem> otherApps = new ArrayList<AppItem>();

	/**
	 * These keys read the feed: an array under jsonListKey whose entries must each carry all four
	 * fields below.
	 */
	static String jsonListKey = "data";
	static String appNameKey = "app_name";
	static String appLinkKey = "app_link";
	static String appIconKey = "app_icon";
	static String accountLinkKey = "account_link";

	/**
	 * These are the preference keys for the saved featured list and for the saved list of the
	 * remaining apps.
	 */
	public static String appListPrefKey = "applistmain";
	public static String moreAppsPrefKey = "appgridback";

	BroadcastReceiver connectionReceiver;

	boolean reloadNeeded = false;

	/**
	 * Becomes true once a loader receives a non-null response; the delayed reload fetches only
	 * while it is false, and the receiver resets it.
	 */
	boolean appsLoaded = false;
	int retryCount = 0;
	String permissionMessage = "Storage Permission required for this app";
	/**
	 * Returns null when nothing is saved under the key, since Gson maps a null string to null, so
	 * callers must check before building an adapter.
	 */
	public static ArrayList<AppItem> loadAppList(Context context,
			String appListKey) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return new Gson().fromJson(
				prefs.getString(appListKey, null),
				new TypeToken<ArrayList<AppItem>>() {
				}.getType());
	}

	/**
	 * Looks the grid up again and sets a tap handler that opens the tapped app's link; while
	 * offline it only shows a toast.
	 */
	private void setupGridItemClick() {

		gridView = (GridView) findViewById(R.id.gridView1);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				if (AdManager.isNetworkAvailable(WelcomeActivity.this)) {
					try {
						// Indexes featuredApps whichever list the grid shows. Any failure in
						// lookup, parsing or launching is swallowed, so a tap can do nothing.
						Uri linkUri = Uri.parse(featuredApps.get(position)
								.getLink());
						Intent intent = new Intent(Intent.ACTION_VIEW, linkUri);
						startActivity(intent);
					} catch (Exception e) {
					}

				} else {
					Toast.makeText(WelcomeActivity.this,
							"Start Internet Connection", Toast.LENGTH_SHORT)
							.show();
				}

			}
		});
	}

	GridView gridView;

	private RelativeLayout continueLayout;

	private AppGridAdapter adapter;

	private static final int REQUEST_EXTERNAL_STORAGE = 1;

	/**
	 * Asks for read storage, write storage and camera in this order, which fixes the index of each
	 * result in onRequestPermissionsResult.
	 */
	private static String[] PERMISSIONS_STORAGE = {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.CAMERA};

	private void requestStoragePermissions() {

		ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE,
				REQUEST_EXTERNAL_STORAGE);

	}

	TextView policyText;
	public void startAppLoading() {
		reloadNeeded = true;
		// Show featured applist
		setupGridItemClick();

		// A non-empty static list means an earlier load already filled it, so it is shown without
		// fetching.
		if (featuredApps.size() == 0) {
			// check if connected then load and show
			if (isNetworkAvailable(WelcomeActivity.this)) {
				new AppListLoader(AdManager.jsonDataUrl, WelcomeActivity.this)
						.execute();
			} else {
				// show cached list
				appsLoaded = false;
				// Each loadAppList call decodes the stored JSON afresh; this null check keeps a
				// missing cache away from the adapter.
				if (loadAppList(WelcomeActivity.this, appListPrefKey) != null) {
					System.out.println("DD-"
							+ loadAppList(WelcomeActivity.this, appListPrefKey));
					showCachedApps(WelcomeActivity.this);
				}
			}

		} else {
			showFeaturedApps(this);
		}

		// Reload the list when connectivity changes
		connectionReceiver = new ConnectionReceiver();

		IntentFilter intentFilter = new IntentFilter();
		// Both Wi-Fi state and general connectivity broadcasts reach the receiver, so one network
		// change can fire it more than once, and each firing schedules its own delayed check.
		intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
		intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");

		registerReceiver(connectionReceiver, intentFilter);
	}

	void showFeaturedApps(Context context) {

		// Builds a new adapter over the static list on each call, so the grid shows the list as it
		// stands now.
		adapter = new AppGridAdapter(context, featuredApps);
		gridView.setAdapter(adapter);

	}

	void saveAppList(Context context, ArrayList<AppItem> dataList,
			String appListKey) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();

		// Save the list as JSON under the given key
		editor.putString(appListKey, new Gson().toJson(dataList));

		// commit writes synchronously on the calling thread, which is the main thread when called
		// from handleResult.
		editor.commit();
	}

	void showCachedApps(Context context) {

		AppGridAdapter appsAdapter = new AppGridAdapter(context,
				loadAppList(WelcomeActivity.this, appListPrefKey));
		gridView.setAdapter(appsAdapter);

	}

	public boolean hasStoragePermissions() {
		// Check if we have read, write and camera permissions
		int readPermission = ContextCompat.checkSelfPermission(
				getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
		int writePermission = ContextCompat.checkSelfPermission(
				getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int cameraPermission = ContextCompat.checkSelfPermission(
				getApplicationContext(), Manifest.permission.CAMERA);


		// All three must be granted; if any one is denied, onCreate requests the whole set again.
		return readPermission == PackageManager.PERMISSION_GRANTED
				&& writePermission == PackageManager.PERMISSION_GRANTED    && cameraPermission== PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Each call posts its own runnable on a Handler for the current thread. Four seconds later it
	 * acts only if no load has succeeded and the device is online: it fetches when featuredApps is
	 * empty and otherwise just rebinds the grid.
	 */
	public void scheduleDelayedReload(final Context context) {

		System.out.println("SA-okok");
		// Delay 4 seconds before reloading
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {

				if (!appsLoaded) {
					if (isNetworkAvailable(context)) {
						try {
							if (featuredApps.size() == 0) {
								new AppListLoader(AdManager.jsonDataUrl,
										context).execute();
							} else {
								showFeaturedApps(context);
							}
						} catch (Exception e) {
						}

					}
				}
			}
		}, 4000);
	}

	public boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// Connecting counts as available, so a fetch can start before the link is fully up.
		if (activeNetwork != null && activeNetwork.isConnectedOrConnecting())
			return true;
		else
			return false;
	}

	public class ConnectionReceiver extends BroadcastReceiver {
		/**
		 * firstEvent only affects the first broadcast; every broadcast, first or not, still goes
		 * on to the availability checks.
		 */
		boolean firstEvent = true;

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("Network Available ","Flag No 11");

			if (firstEvent) {

				firstEvent = false;
				reloadNeeded = true;
				Log.d("Network Available ","Flag No 22");
			}

			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo networkInfoWifi = cm
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			NetworkInfo networkInfoMobile = cm
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			// Either radio being available is enough to pass here, but isNetworkAvailable must
			// also find an active network before a reload is scheduled.
			if ((networkInfoWifi != null && networkInfoWifi.isAvailable())
					|| (networkInfoMobile != null && networkInfoMobile.isAvailable())) {

				Log.d("Network Available ","Flag No 1");

				if (isNetworkAvailable(context)) {
					Log.d("Network Available ","Flag No 2");
					scheduleDelayedReload(context);
					// appsLoaded is cleared after scheduling but before the runnable fires, so the
					// reload goes ahead unless a loader completes with data within the four
					// seconds.
					reloadNeeded = false;
					appsLoaded = false;
				}
			}
		}
	}

	// JSON fetcher and parser
	private class AppListLoader extends AsyncTask<String, Void, JSONObject> {
		String url;
		Context context;
		/**
		 * Starts empty and holds the parsed array once handleResult runs.
		 */
		JSONArray apps = new JSONArray();

		AppListLoader(String url, Context context) {
			this.url = url;
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Clearing happens on the main thread before the fetch, so any adapter built on
			// featuredApps shows an empty grid until results arrive.
			featuredApps.clear();
			otherApps.clear();
		}

		protected JSONObject fetchJson(String... urls) {
			JsonFetcher json = new JsonFetcher();
			// Uses the url field set in the constructor; the arguments passed to execute are not
			// read.
			return json.getJson(url);
		}

		protected void handleResult(JSONObject data) {
			if (data != null) {
				// Set for any non-null response, even if parsing then fails.
				appsLoaded = true;
				// Cleared again, so a loader that overlapped another replaces its items instead of
				// adding to them.
				featuredApps.clear();
				otherApps.clear();

				try {
					// A missing array or field throws JSONException, which stops the loop and
					// keeps the items parsed so far.
					apps = data.getJSONArray(jsonListKey);
					for (int i = 0; i < apps.length(); i++) {

						AppItem item = new AppItem();
						JSONObject appDescriptor = apps.getJSONObject(i);

						String name = appDescriptor.getString(appNameKey);
						String link = appDescriptor.getString(appLinkKey);
						String accountLink = appDescriptor.getString(accountLinkKey);
						String iconUrl = appDescriptor.getString(appIconKey);
						item.setName(name);
						item.setLink(link);
						item.setAccountLink(accountLink);
						item.setIconUrl(iconUrl);
						// Entries 0 to 5 go to featuredApps and the rest to otherApps; with nine
						// entries, six are featured and indexes 6 to 8 become three other apps.
						// Each list is saved again after every add, so the stored copy matches the
						// list so far.
						if (i < 6) {
							featuredApps.add(item);
							saveAppList(context, featuredApps, appListPrefKey);
						} else if (i > 5) {
							otherApps.add(item);
							saveAppList(context, otherApps, moreAppsPrefKey);

						}
					}

				} catch (JSONException e) {

					e.printStackTrace();
				}
			}

			// Runs even when data is null, binding the grid to the now-empty featuredApps.
			showFeaturedApps(context);
		}


		@Override
		protected JSONObject doInBackground(String... urls) {
			return this.fetchJson(urls);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			this.handleResult(result);
		}
	}

	@Override
	@SuppressLint("NewApi")
	public void onBackPressed() {
		// When online, back opens Exit_Activity; when offline, it asks for confirmation before
		// closing.
		if(AdManager.isNetworkAvailable(this)){
			Intent intent=new Intent(WelcomeActivity.this, Exit_Activity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Exit");
			builder.setMessage("Are You Sure You Want to Exit?")
					.setCancelable(false)
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int id) {
									
									   try { 
										   
										   // finishAffinity closes the activities of this task's
										   // affinity below this one, and the ACTION_CLOSE
										   // broadcast reaches any receiver registered for that
										   // action.
										   finishAffinity();
									       sendBroadcast(new Intent("ACTION_CLOSE"));
											finish();
										  
									        }
									        catch(Exception e) {
									e.printStackTrace();
									        }
								}
							})
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
			}
		   
		}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When offline, no layout is set and the user goes straight to Splash; this activity is
		// not finished here.
		if (AdManager.isNetworkAvailable(WelcomeActivity.this)) {
			setContentView(R.layout.welcome_activity);

			LinearLayout adViewLayout = (LinearLayout) findViewById(R.id.adviewer);
			if (AdManager.isNetworkAvailable(WelcomeActivity.this)) {
				adViewLayout.setVisibility(View.VISIBLE);
				NativeExpressAdView mAdView = (NativeExpressAdView) findViewById(R.id.adView1);
				AdRequest adRequest = new AdRequest.Builder().build();
				mAdView.loadAd(adRequest);

			}else{
				adViewLayout.setVisibility(View.GONE);	
			}			

			// gridView must be set before startAppLoading, because the show methods it calls use
			// it.
			gridView = (GridView) findViewById(R.id.gridView1);

			continueLayout = (RelativeLayout) findViewById(R.id.txtContinue);
			continueLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					Intent intent = new Intent(getApplicationContext(),
							Splash.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			});

			policyText = (TextView) findViewById(R.id.txt_policy);

			// Load and show the app list
			startAppLoading();

			policyText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					if (AdManager.isNetworkAvailable(WelcomeActivity.this)) {

						Uri policyUri = Uri.parse(AdManager.privacyPolicyUrl);
						Intent intent = new Intent(Intent.ACTION_VIEW, policyUri);
						startActivity(intent);
					}
				}
			});

			SpannableString content = new SpannableString("Privacy Policy");
			content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
			policyText.setText(content);
		} else {
			Intent intent = new Intent(getApplicationContext(), Splash.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}

		// permission checker
		if (!hasStoragePermissions()) {
			// Runs on both branches, so permissions are requested even when the activity moves on
			// to Splash.
			requestStoragePermissions();
		}

	}

	@Override
	protected void onDestroy() {
		// connectionReceiver is null when onCreate took the offline branch, because only
		// startAppLoading creates it.
		if (connectionReceiver != null) {
			unregisterReceiver(connectionReceiver);
		}
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		boolean storageStatus = false;
		boolean cameraStatus = false;
		switch (requestCode) {
		case REQUEST_EXTERNAL_STORAGE:
			// Results arrive in PERMISSIONS_STORAGE order; an empty array means the request was
			// interrupted, so nothing is shown.
			if (grantResults.length> 0) {
				// Only the first result, read storage, decides whether the toast appears.
				storageStatus = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
				cameraStatus = (grantResults[1] == PackageManager.PERMISSION_GRANTED);
				if (storageStatus) {
					Toast.makeText(this, "Permission Granted", Toast.LENGTH_LONG)
							.show();
				}
				break;
			}
		}
	}

}
