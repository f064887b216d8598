/*
 * Shows a confirm-exit screen with a grid of promoted apps and Yes, No and More buttons. The
 * grid's list is Splash.gridApps when that static list already has entries, otherwise the copy
 * Splash saved in shared preferences under gridPrefKey. The adapter keeps that list, and both the
 * grid tap and the More button read links from adapter.items, so they use exactly what is drawn.
 * Link taps go through isOnline first, Yes closes the task, No returns to Splash, and the back key
 * is ignored.
 */
package click.audiovideomixer.ClickSplash;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import click.audiovideomixer.R;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Collections;

public class Exit_Activity extends Activity {

    private GridView gridView;

    Button yesButton,noButton;
    /**
     * Null until onCreate builds it from a non-empty list; it stays null when both sources are
     * empty or building fails.
     */
    AppGridAdapter adapter;
    /**
     * Returns true for an active network that is connected or still connecting; connected starts
     * false, so a missing network or a thrown lookup gives false.
     */
    public boolean isOnline() {
        boolean connected = false;

        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni =cm.getActiveNetworkInfo();
            if (ni!= null &&
                    ni.isConnectedOrConnecting())
                connected = true;
            else
                connected = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return connected;
    }
    /**
     * Left empty so the back key does nothing; the user leaves only through Yes or No.
     */
    @Override
    public void onBackPressed() {

    }
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.exit_layout);
        yesButton=(Button)findViewById(R.id.btnyes);
        noButton=(Button)findViewById(R.id.btnno);

        gridView = (GridView) findViewById(R.id.list_exit);
        RateDialogHelper.showRateDialogIfDue(this);
        try {
            // The live list wins; the saved copy is read only when gridApps is empty, for example
            // while a fetch in Splash has cleared it, or when the fetch returned nine or fewer
            // entries, since grid entries start at index 9.
            if (Splash.gridApps.size() >= 1)
            {
                adapter = new AppGridAdapter(Exit_Activity.this,Splash.gridApps);
                gridView.setAdapter(adapter);
                // The adapter holds this same list object, so shuffling after setAdapter still
                // changes the order the grid draws and the order that tap positions map to.
                Collections.shuffle(Splash.gridApps);
            }
            else if(Splash.readApps(getApplicationContext(),Splash.gridPrefKey)!=null && Splash.readApps(getApplicationContext(),Splash.gridPrefKey).size()>0)
            {
                adapter = new AppGridAdapter(Exit_Activity.this,Splash.readApps(getApplicationContext(),Splash.gridPrefKey));
                gridView.setAdapter(adapter);
            }

        }
        catch (Exception e) {
        }

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                // Offline taps only show a toast; online, a bad link throws inside the try and the
                // tap is dropped silently.
                if (isOnline()) {
                    try {
                        // Use the list the grid actually shows (live or restored from preferences)
                        Uri uri = Uri.parse(adapter.items.get(position).getLink());
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    } catch (Exception e) {
                    }
                }
                else
                {
                    Toast.makeText(Exit_Activity.this, "Start Internet Connection", Toast.LENGTH_SHORT).show();
                }
            }
        });

        yesButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {
                try {
                    // finishAffinity closes this activity and those below it in the task that
                    // share its affinity; the broadcast lets any receiver registered for
                    // ACTION_CLOSE react.
                    finishAffinity();
                    sendBroadcast(new Intent("ACTION_CLOSE"));
                    finish();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // With CLEAR_TOP, a Splash already in the task is brought back and everything
                    // above it is closed; if none exists a new one starts, and finish removes this
                    // screen either way.
                    Intent intent = new Intent(Exit_Activity.this, Splash.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.btnMore).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isOnline()) {
                    try {
                        // Reads the account link from the first item the grid shows (live,
                        // shuffled, or restored from preferences). With no grid the lookup throws
                        // and the tap does nothing.
                        Uri uri = Uri.parse(adapter.items.get(0).getAccountLink());
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    } catch (Exception e) {
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "No Internet Connection Available", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Keeps the passed list by reference rather than copying it, so later changes to that list
     * show on the next redraw.
     */
    public class AppGridAdapter extends BaseAdapter {

        ArrayList<AppItem> items;


        Context context;
        LayoutInflater inflater;

        public AppGridAdapter(Context context,ArrayList<AppItem> items) {
            this.context = context;
            this.items = items;

            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private class ViewHolder {
            ImageView icon;
            TextView name;
        }

        /**
         * Recycled cells carry their holder in the tag, so only new cells inflate the layout; each
         * call then looks up the views, sets the entry's name and has Glide load its icon URL.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // This just improves the efficiency.  Convert view is re-used
            // instead of recreated.
            ViewHolder holder;

            if (null == convertView) {

                holder = new ViewHolder();

                // A null parent inflates the cell without attaching it to the grid.
                convertView = inflater.inflate(R.layout.splash_adview_listitem, null );

                // Tag the view holder for later use
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.icon = (ImageView) convertView.findViewById(R.id.appicon);
            holder.name = (TextView) convertView.findViewById(R.id.appname);

            // Pull the app item from the collection
            holder.name.setText(items.get(position).getName());
            Glide.with(context).load(items.get(position).getIconUrl()).into(holder.icon);


            return convertView;
        }
    }

}
