package unnamed;

import android.app.Activity;

/** Common base of the game's activities; they override Activity's methods directly. */
public class BaseActivity extends Activity {
}
