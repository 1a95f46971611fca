/*
 * Routes a launch to the first real screen, then finishes itself. A shortcut's ExtraData string is
 * saved to preferences before routing. A stored numRun of 0, or no value, sends the user to
 * CiudadAsentaron with three permission flags as extras. Any other value opens UndecimoManos,
 * tagged as coming from the splash.
 */
package biblia.audio.espanol.huerfanojoacim;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import biblia.audio.espanol.BaseActivity;
import biblia.audio.espanol.UndecimoManos;
import biblia.audio.espanol.torrentehoy.CiudadAsentaron;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Launcher: the first run goes to the intro, later runs to the main menu.
 */
public class TambienDegollaron extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils utils = AppUtils.INSTANCE;
        SharedPreferences prefs = utils.getPreferences(this, getClass().getSimpleName());

        // A launcher shortcut names the screen to open; the main menu reads it in onResume.
        String extraData = getIntent() != null ? getIntent().getStringExtra("ExtraData") : null;
        // Only a non-empty value overwrites the stored one, so a plain launch leaves an earlier
        // shortcut value in place.
        if (extraData != null && !extraData.isEmpty())
            prefs.edit().putString("ExtraData", extraData).apply();

        Intent next;
        if (prefs.getInt("numRun", 0) == 0) {
            boolean overlay = false;
            // canDrawOverlays exists only from API 23 (M). Below that, the flag stays false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                overlay = Settings.canDrawOverlays(this);
            next = new Intent(this, CiudadAsentaron.class);
            next.putExtra("Perm_Location", EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_COARSE_LOCATION));
            next.putExtra("Perm_State", EasyPermissions.hasPermissions(this, Manifest.permission.READ_PHONE_STATE));
            next.putExtra("Perm_Overlay", overlay);
        } else {
            next = new Intent(this, UndecimoManos.class);
            next.putExtra("Ref", "Splash");
        }
        startActivity(next);
        // Finished right after starting the next screen, so Back from that screen does not return
        // here.
        finish();
    }
}
