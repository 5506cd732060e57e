/*
 * Activity that finishes as soon as it is created and shows nothing.
 */
package com.fx.player.media;

import android.app.Activity;
import android.os.Bundle;

public class OkRuActivity extends Activity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
