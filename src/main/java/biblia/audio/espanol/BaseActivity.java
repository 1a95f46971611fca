/*
 * Every screen built on this class writes the shared "appActive" flag as true when it is created,
 * through AppUtils.setRunning.
 */
package biblia.audio.espanol;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import biblia.audio.espanol.huerfanojoacim.AppUtils;

/**
 * Base of every screen of the app. A screen created after the app was marked not running (a
 * recreate, or a new start) marks it running again, so only screens left from before close.
 */
public class BaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs inside each subclass's call to super.onCreate, so the flag is already true by
        // the time the subclass's own onCreate code runs.
        AppUtils.INSTANCE.setRunning(this, true);
    }
}
