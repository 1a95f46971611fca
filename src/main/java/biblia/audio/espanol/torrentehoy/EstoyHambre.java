/*
 * Runs the remove-ads purchase screen. If the isPurchased flag is already stored, onCreate shows
 * the owned message with a disabled button. Otherwise the button starts a purchase through
 * PurchaseClient, and onPurchase handles the result. A purchase stores the flag, logs it and
 * closes the screen. Any other result logs its code and enables the button again.
 */
package biblia.audio.espanol.torrentehoy;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import biblia.audio.espanol.BaseActivity;
import biblia.audio.espanol.R;
import biblia.audio.espanol.huerfanojoacim.AnalyticsTracker;
import biblia.audio.espanol.huerfanojoacim.AppUtils;
import billing.PurchaseClient;

/** Remove ads: buys product R.string.trestauracionTermino through the billing stand-in. */
public class EstoyHambre extends BaseActivity {
    private final AnalyticsTracker analytics = AnalyticsTracker.INSTANCE;
    private final PurchaseClient billing = new PurchaseClient();
    private SharedPreferences prefs;
    private TextView statusView;
    private Button buyButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.remove_ads);
        setTitle(R.string.screens_remove_ads_title);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);
        analytics.trackScreen(this, "Remove ads");

        prefs = AppUtils.INSTANCE.getPreferences(this, getClass().getSimpleName());
        statusView = findViewById(R.id.remove_ads_status);
        buyButton = findViewById(R.id.remove_ads_button);

        // Returning early leaves the button with no click listener, so an owner cannot start a
        // second purchase.
        if (prefs.getBoolean("isPurchased", false)) {
            statusView.setText(R.string.screens_remove_ads_owned);
            buyButton.setEnabled(false);
            return;
        }
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled before launching so repeated taps cannot start overlapping purchases.
                // onPurchase enables it again only when nothing was bought.
                buyButton.setEnabled(false);
                billing.launchPurchase(EstoyHambre.this, getString(R.string.trestauracionTermino), new PurchaseClient.Listener() {
                    @Override
                    public void onPurchaseResult(int resultCode, boolean purchased) {
                        onPurchase(resultCode, purchased);
                    }
                });
            }
        });
    }

    private void onPurchase(int resultCode, boolean purchased) {
        // Results that arrive once the activity is finishing or destroyed are ignored, so no toast
        // or view update targets a closed screen.
        if (isFinishing() || isDestroyed()) return;
        if (purchased) {
            // The next onCreate reads this flag to show the owned state.
            prefs.edit().putBoolean("isPurchased", true).apply();
            analytics.trackEvent(this, "Remove ads", "Purchase", "Paid");
            Toast.makeText(this, R.string.screens_remove_ads_thanks, Toast.LENGTH_LONG).show();
            finish();
        } else {
            // Nothing was bought: only the message changes; the button may be tried again.
            analytics.trackEvent(this, "Remove ads", "Purchase", "Unpaid: " + resultCode);
            statusView.setText(R.string.screens_remove_ads_not_bought);
            buyButton.setEnabled(true);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up simply closes this screen.
        finish();
        return true;
    }
}
