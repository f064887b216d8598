package click.audiovideomixer.Activity;

import android.app.Activity;

/**
 * Opened from Splash; nothing calls into it.
 */
public class SaveVideoActivity extends Activity {
}
