/*
 * Builds one page of the intro from a page type passed in its arguments. The type picks the title
 * and text from two parallel resource arrays and decides whether an action button shows. For the
 * location and phone-state pages the button requests the runtime permission through
 * EasyPermissions; for the overlay page it opens the system overlay settings of this app.
 */
package biblia.audio.espanol.adapter;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import biblia.audio.espanol.R;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * One intro page. Types: 0 welcome, 1 location permission, 2 phone-state permission,
 * 3 overlay permission, 4 auto-start (Chinese devices), 5 auto-start (Xiaomi), 6 ready.
 * Pages 1 to 3 carry a button that asks for their permission.
 */
public class IntroPageFragment extends Fragment {

    private static final int TYPE_WELCOME = 0;
    private static final int TYPE_LOCATION = 1;
    private static final int TYPE_PHONE_STATE = 2;
    private static final int TYPE_OVERLAY = 3;

    private static final String ARG_TYPE = "pageType";
    /**
     * These request codes go to EasyPermissions with each request, so the answer for location can
     * be told apart from the answer for phone state.
     */
    private static final int RC_LOCATION = 101;
    private static final int RC_PHONE_STATE = 102;

    /**
     * TITLES and TEXTS are parallel arrays indexed by page type, so a valid type is 0 to 6; any
     * other value makes onCreateView throw ArrayIndexOutOfBoundsException.
     */
    private static final int[] TITLES = {R.string.intro_title_0, R.string.intro_title_1,
            R.string.intro_title_2, R.string.intro_title_3, R.string.intro_title_4,
            R.string.intro_title_5, R.string.intro_title_6};
    private static final int[] TEXTS = {R.string.intro_text_0, R.string.intro_text_1,
            R.string.intro_text_2, R.string.intro_text_3, R.string.intro_text_4,
            R.string.intro_text_5, R.string.intro_text_6};

    private int pageType;

    /**
     * The type is kept in the arguments bundle because the framework recreates fragments from
     * their arguments, which keeps the type across recreation.
     */
    public static IntroPageFragment newInstance(int pageType) {
        IntroPageFragment fragment = new IntroPageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, pageType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // pageType is read here, before the button gets its listener, so it is always set when
        // askPermission runs; with no arguments the page falls back to the welcome type.
        pageType = getArguments() != null ? getArguments().getInt(ARG_TYPE, TYPE_WELCOME) : TYPE_WELCOME;
        View view = inflater.inflate(R.layout.intro_page, container, false);
        TextView title = view.findViewById(R.id.intro_title);
        TextView text = view.findViewById(R.id.intro_text);
        Button actionButton = view.findViewById(R.id.intro_button);
        title.setText(TITLES[pageType]);
        text.setText(TEXTS[pageType]);
        // Types 0 and 4 to 6 get no button, so only 1, 2 and 3 ever reach askPermission.
        if (pageType == TYPE_WELCOME || pageType > TYPE_OVERLAY) {
            actionButton.setVisibility(View.GONE);
        } else {
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setText(R.string.intro_button_allow);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    askPermission();
                }
            });
        }
        return view;
    }

    private void askPermission() {
        Context context = getContext();
        // getContext is null while the fragment is not attached, and the tap is then ignored.
        if (context == null) {
            return;
        }
        switch (pageType) {
            case TYPE_LOCATION:
                EasyPermissions.requestPermissions(this, getString(R.string.intro_rationale_location),
                        RC_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
                break;
            case TYPE_PHONE_STATE:
                EasyPermissions.requestPermissions(this, getString(R.string.intro_rationale_state),
                        RC_PHONE_STATE, Manifest.permission.READ_PHONE_STATE);
                break;
            case TYPE_OVERLAY:
                // The overlay settings action exists from API 23; before that the permission is
                // not asked at runtime, so on older devices the tap does nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The package: Uri opens the overlay settings page of this app itself rather
                    // than the list of all apps.
                    openSettings(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + context.getPackageName())));
                }
                break;
            default:
                break;
        }
    }

    private void openSettings(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            // No settings screen for this on the device.
        }
    }
}
