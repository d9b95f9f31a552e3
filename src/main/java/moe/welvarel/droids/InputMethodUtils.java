/*
 * Static helpers that ask the system input method service to show or hide the soft keyboard for a
 * view. They do nothing when the service or the view's window is unavailable. tryHideSoftInput
 * hides the keyboard for a whole activity through its window's decor view, and it logs an
 * exception rather than letting it escape.
 */
package moe.welvarel.droids;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

public class InputMethodUtils {

    public static void showSoftInput(Context context, View view, int flags) {
        InputMethodManager mgr = (InputMethodManager) context.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (mgr == null) {
            return;
        }
        mgr.showSoftInput(view, flags);
    }


    public static void hideSoftInput(Context context, View view, int flags) {
        // Hiding works by window token, and a view that is not attached to a window has none, so
        // there is nothing to hide from.
        if (view == null || view.getWindowToken() == null) {
            return;
        }
        InputMethodManager mgr = (InputMethodManager) context.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (mgr == null) {
            return;
        }
        mgr.hideSoftInputFromWindow(view.getWindowToken(), flags);
    }

    public static void tryHideSoftInput(Activity activity) {
        Window window = activity.getWindow();

        if (window == null || window.getDecorView() == null) {
            return;
        }

        try {
            // The decor view is the root of the activity window, so its token covers whichever
            // child currently holds focus; flags 0 requests no special hide behaviour.
            InputMethodUtils.hideSoftInput(activity, window.getDecorView(), 0);
        } catch (Exception e) {
            Logger.i(e);
        }
    }
}
