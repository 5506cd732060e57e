package app.bridge;

import android.app.Activity;

/** The base of Media3PlayerActivity, which overrides its lifecycle and key methods. */
public class BaseActivity extends Activity {
}
