/*
 * Runs the launch path under Robolectric and prints the text a user would see. launch builds
 * TambienDegollaron with a launcher intent and reads from the shadow application the intent it
 * started. It then builds that activity, lets the main looper run for a while, and walks the
 * window's views. main runs this class with JUnitCore, prints each failure's trace and exits with
 * 0 on success or 1 on failure.
 */
package biblia.audio.espanol;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import biblia.audio.espanol.huerfanojoacim.TambienDegollaron;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as the launcher would: TambienDegollaron, then the screen it
 * opens, whose visible text is printed. Run as a program through main(); surefire skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(LaunchApp.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, TambienDegollaron.class.getName());
        // setup takes the activity through resume, so onCreate has already started the next
        // activity when this returns.
        Robolectric.buildActivity(TambienDegollaron.class, launcher).setup();
        // null when nothing was started; the next line then throws NullPointerException and the
        // test fails.
        Intent next = shadowOf(app).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(screen, next).setup().get();
        // Sixty rounds of idling with a 10 ms pause give posted work about 600 ms to finish before
        // the dump.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println("== " + screen.getSimpleName() + " ==");
        dump(activity.getWindow().getDecorView(), 0);
    }

    private static void dump(View view, int depth) {
        // A view that is not visible is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Each level of nesting adds two spaces of indent, starting from none for the decor
            // view, so the output mirrors the view tree.
            System.out.println("  ".repeat(depth) + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) dump(group.getChildAt(i), depth + 1);
        }
    }
}
