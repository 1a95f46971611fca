/*
 * Keeps at most one dialog per picker object: create dismisses the previous dialog and builds a
 * new one, and showNow records and shows it. Callers must call create and then showNow, in that
 * order.
 */
package biblia.audio.espanol.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.view.Window;

import biblia.audio.espanol.R;

/** The one dialog each of the reader's pickers shows at a time. */
abstract class SingleDialog {

    /**
     * The dialog this picker currently shows, or null; each subclass is a singleton, so there is
     * one slot per picker type.
     */
    private Dialog dialog;

    /** A new dialog over layout in the app's dialog style; null when c is a finishing activity. */
    Dialog create(Context c, int layout) {
        dismiss();
        if (c instanceof Activity && ((Activity) c).isFinishing()) {
            return null;
        }
        Dialog d = new Dialog(c, R.style.popupRationaleStyle);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(true);
        d.setContentView(layout);
        return d;
    }

    void showNow(final Dialog d) {
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface di) {
                // An older dialog dismissed later must not clear the field that now holds a newer
                // one.
                if (dialog == d) {
                    dialog = null;
                }
            }
        });
        dialog = d;
        d.show();
        // The layout is applied after show, so full width and content height override the size the
        // dialog style gives the window.
        if (d.getWindow() != null) {
            d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /** Dismisses the dialog if it is showing; safe when it was never shown. */
    public void dismiss() {
        Dialog d = dialog;
        dialog = null;
        if (d != null && d.isShowing()) {
            try {
                d.dismiss();
            } catch (IllegalArgumentException ignored) {
                // The window was already gone with its activity.
            }
        }
    }
}
