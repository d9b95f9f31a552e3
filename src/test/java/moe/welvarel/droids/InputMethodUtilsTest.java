/*
 * Checks InputMethodUtils against Robolectric's input method shadow. Setup attaches an EditText to
 * a started activity and shows the keyboard through showSoftInput, so each test begins with the
 * keyboard visible and then checks whether a hide call took effect.
 */
package moe.welvarel.droids;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInputMethodManager;

@RunWith(RobolectricTestRunner.class)
public class InputMethodUtilsTest {
    private Activity activity;
    private EditText field;
    private ShadowInputMethodManager input;

    @Before
    public void showKeyboard() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        field = new EditText(activity);
        activity.setContentView(field);
        // The shadow records whether the soft keyboard is showing, and the tests read that state
        // instead of a real display.
        input = shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE));
        InputMethodUtils.showSoftInput(activity, field, 0);
    }

    @Test
    public void showSoftInputShowsTheKeyboard() {
        assertTrue(input.isSoftInputVisible());
    }

    @Test
    public void hideSoftInputHidesTheKeyboard() {
        InputMethodUtils.hideSoftInput(activity, field, 0);
        assertFalse(input.isSoftInputVisible());
    }

    @Test
    public void tryHideSoftInputHidesTheKeyboard() {
        // Only the activity is passed here, with no view named.
        InputMethodUtils.tryHideSoftInput(activity);
        assertFalse(input.isSoftInputVisible());
    }

    @Test
    public void hideSoftInputSkipsANullOrDetachedView() {
        InputMethodUtils.hideSoftInput(activity, null, 0);
        // This View was never added to the activity, so like null it is skipped and the keyboard
        // stays up.
        InputMethodUtils.hideSoftInput(activity, new View(activity), 0);
        assertTrue(input.isSoftInputVisible());
    }
}
