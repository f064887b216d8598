/*
 * Decides when to show a rating dialog and runs it, keeping its state under three keys in a
 * private preferences file named after the package. showRateDialogIfDue clears the first-launch
 * flag. It then shows the dialog when the user has not opted out and at least minIntervalMillis
 * have passed since the last recorded showing, storing the new time first. In the dialog, touching
 * the rating bar or the never button sets the opt-out flag, while later only dismisses it.
 */
package click.audiovideomixer.ClickSplash;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import click.audiovideomixer.R;

public class RateDialogHelper {
	/**
	 * With 0, the interval test passes whenever the clock is at or past the stored time, so the
	 * dialog shows on every call until the opt-out flag is set.
	 */
	private static long minIntervalMillis = 0;
	private static String dontShowKey = "dont_show_pref";
	private static String firstLaunchKey = "first_launch_pref";
	private static String packageName = "";
	private static String lastLaunchKey = "last_launch_pref";

	public static void setLastLaunchTime(Context context, long timeMillis) {
		// commit writes synchronously, so the value is stored before the caller goes on.
		context.getSharedPreferences(context.getPackageName(),
				Context.MODE_PRIVATE).edit().putLong(lastLaunchKey, timeMillis)
				.commit();
	}

	public static void setDontShowAgain(Context context, boolean value) {
		context.getSharedPreferences(context.getPackageName(),
				Context.MODE_PRIVATE).edit().putBoolean(dontShowKey, value)
				.commit();
	}

	public static boolean isDontShowAgain(Context context) {
		return context
				.getSharedPreferences(context.getPackageName(),
						Context.MODE_PRIVATE).getBoolean(dontShowKey, false);
	}

	public static void setFirstLaunch(Context context, boolean value) {
		context.getSharedPreferences(context.getPackageName(),
				Context.MODE_PRIVATE).edit().putBoolean(firstLaunchKey, value)
				.commit();
	}

	public static boolean isFirstLaunch(Context context) {
		// Defaults to true, so a fresh install counts as a first launch.
		return context
				.getSharedPreferences(context.getPackageName(),
						Context.MODE_PRIVATE).getBoolean(firstLaunchKey, true);
	}

	public static long getLastLaunchTime(Context context) {
		// Returns 0 when never set, so the first due check passes for any interval smaller than
		// the current epoch time.
		return context.getSharedPreferences(context.getPackageName(),
				Context.MODE_PRIVATE).getLong(lastLaunchKey, 0);
	}

	public static void showRateDialogIfDue(Context context) {
		packageName = context.getPackageName();
		
		boolean isFirstLaunch = isFirstLaunch(context);

		if (isFirstLaunch) {
			setFirstLaunch(context, false);
		}

		if ( !RateDialogHelper.isDontShowAgain(context) && System.currentTimeMillis() >= getLastLaunchTime(context) + minIntervalMillis){
			// The time is stored before showing, so even a dialog closed with later restarts the
			// interval.
			setLastLaunchTime(context, System.currentTimeMillis());
			showRateDialog(context);
		}
	}

	public static void showRateDialog(final Context context) {
		final Dialog dialog = new Dialog(context);

		dialog.setContentView(R.layout.app_rate);

		RatingBar rateBar = (RatingBar) dialog.findViewById(R.id.rate_now);
		TextView neverBtn = (TextView) dialog.findViewById(R.id.rate_never);
		 TextView laterBtn = (TextView) dialog.findViewById(R.id.rate_later);

		rateBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {

				// The opt-out is written before trying the store and whatever fromUser says, so
				// even a failed launch stops future dialogs.
				setDontShowAgain(context, true);

				// Play Store
				try {
					Uri marketUri = Uri.parse("market://details?id="
							+ context.getPackageName());
					Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);

					try {
						context.startActivity(marketIntent);

						dialog.dismiss();
					} catch (ActivityNotFoundException e) {
						// The dialog stays open in this case, because dismiss only follows a
						// successful startActivity.
						Toast.makeText(context, "Unable to find market app",
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
				}

				}

		});



		// On never btn press.
		neverBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				setDontShowAgain(context, true);
				dialog.dismiss();
			}

		});
		
	     laterBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// Later leaves both flags untouched, so the next due check may show the dialog
				// again.
				dialog.dismiss();
			}

		});

		dialog.show();
	}
}
