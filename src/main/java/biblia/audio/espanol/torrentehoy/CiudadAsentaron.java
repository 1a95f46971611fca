/*
 * Intro walkthrough whose pages depend on which permissions are still missing. onCreate reads
 * grant flags from the launching intent and two feature values from preferences, builds an ordered
 * list of page types, and hands it to IntroPagerAdapter. The Next button steps through the pages
 * and, on the last page, launches the next screen through AppUtils. A page listener keeps the
 * button label in step with the current page. onResume applies a font scale derived from the saved
 * fontSize.
 */
package biblia.audio.espanol.torrentehoy;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import biblia.audio.espanol.BaseActivity;
import biblia.audio.espanol.R;
import biblia.audio.espanol.adapter.IntroPagerAdapter;
import biblia.audio.espanol.huerfanojoacim.AnalyticsTracker;
import biblia.audio.espanol.huerfanojoacim.AppUtils;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class CiudadAsentaron extends BaseActivity {

    private ViewPager viewPager;
    private Button nextButton;
    private boolean isChinese;
    private boolean isXiaomi;
    private boolean chineseGranted;
    private boolean xiaomiGranted;
    private boolean locationGranted;
    private boolean stateGranted;
    private boolean overlayGranted;
    private int pageCount;
    private List<Integer> pageTypes;
    private int stateValue;
    private int findValue;
    private Context activityContext;
    private int fontSize;
    private final AnalyticsTracker tracker;
    private final AppUtils appHelper;

    public CiudadAsentaron() {
        // Both helpers are shared singletons taken at construction; tracker is still null-checked
        // before use in onCreate.
        tracker = AnalyticsTracker.INSTANCE;
        appHelper = AppUtils.INSTANCE;
        isChinese = false;
        isXiaomi = false;
        pageTypes = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.parezcamos_ardiendo);
        activityContext = this;
        appHelper.setupWindow(this, getWindow());
        if (tracker != null)
            tracker.trackScreen(this, "Intro");

        Intent i = getIntent();
        Bundle bundle = i.getExtras();
        // Without extras, all grant flags stay false and the two device flags keep their false
        // defaults, so pages 1 to 3 then depend only on the preference values.
        if (bundle != null && !bundle.isEmpty()) {
            locationGranted = bundle.getBoolean("Perm_Location");
            stateGranted = bundle.getBoolean("Perm_State");
            overlayGranted = bundle.getBoolean("Perm_Overlay");
            chineseGranted = bundle.getBoolean("Perm_Chinese");
            xiaomiGranted = bundle.getBoolean("Perm_Xiaomi");
            isChinese = bundle.getBoolean("Is_Chinese");
            isXiaomi = bundle.getBoolean("Is_Xiaomi");
        }


        SharedPreferences prefs = appHelper.getPreferences(activityContext, getClass().getSimpleName());
        if (prefs != null) {
            // Defaults come from integer string resources. If getPreferences returns null, both
            // values stay 0 and pages 1 to 3 are skipped.
            findValue = prefs.getInt("find", Integer.parseInt(getString(R.string.ncontencionPorque)));
            stateValue = prefs.getInt("state", Integer.parseInt(getString(R.string.crequieroEllos)));
            fontSize = prefs.getInt("fontSize", 0); //0 is normal, 1 is big
        }

        // Page type 0 always comes first and 6 always last. E.g. location and overlay missing,
        // state granted, find and state both 1, not Chinese or Xiaomi: the list is [0, 1, 3, 6].
        pageTypes.add(0);
        if (!locationGranted && findValue == 1)
            pageTypes.add(1);
        if (!stateGranted && stateValue == 1)
            pageTypes.add(2);
        if (!overlayGranted && stateValue == 1)
            pageTypes.add(3);
        if (isChinese && !chineseGranted)
            pageTypes.add(4);
        if (isXiaomi && !xiaomiGranted)
            pageTypes.add(5);
        pageTypes.add(6);



        viewPager = findViewById(R.id.rextendieronLlegara);
        TabLayout tabLayout = findViewById(R.id.tabs);
        nextButton = findViewById(R.id.button);
        IntroPagerAdapter pagerAdapter = new IntroPagerAdapter(getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, pageTypes);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        // Read once after the adapter is set; the click and page listeners both compare against
        // this count.
        pageCount = pagerAdapter.getCount();

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing needs both the finish label and the last index, e.g. index 3 of 4
                // pages. The advance step below still runs after the launch call.
                if (nextButton.getText().toString().equals(getResources().getString(R.string.lblasfemaronFilisteos)) && viewPager.getCurrentItem() + 1 == pageCount) {
                    appHelper.launchActivity(activityContext, "IntroActivity");
                }
                // On the last page the target equals pageCount. ViewPager clamps an index past the
                // end to the last page, so the pager stays there.
                if (viewPager.getCurrentItem() < pageCount)
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Only the last position shows the finish label; every other page shows the step
                // label.
                if (position == pageCount - 1)
                    nextButton.setText(R.string.lblasfemaronFilisteos);
                else
                    nextButton.setText(R.string.bedificandoosNinguno);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Builds a float literal string: fontSize 0 gives "1.0f" and scale 1.0, and fontSize 1
        // gives "1.1f" and scale 1.1. Float.parseFloat accepts the trailing f.
        String fontSizeStr = "1." + fontSize + "f";
        appHelper.applyFontScale(this, this.getResources().getConfiguration(), Float.parseFloat(fontSizeStr));
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
