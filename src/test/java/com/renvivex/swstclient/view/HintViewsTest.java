/*
 * Robolectric tests of small views. RestrictedEditText must cap its text at a weighted length,
 * where a wide character counts as two. UpdateDialog must post an update hint on EventBus each
 * time it is dismissed, by confirm or by cancel. BadgeView must take its icon from the hintIcon
 * attribute. Text is "typed" by inserting into the Editable at the cursor, so the view's own
 * handling of edits is what trims it.
 */
package com.renvivex.swstclient.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.renvivex.swstclient.R;
import com.renvivex.swstclient.module.base.component.EventBus;
import com.renvivex.swstclient.module.base.component.action.UpdateAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.reactivex.observers.TestObserver;

@RunWith(RobolectricTestRunner.class)
public class HintViewsTest {

    /**
     * JUnit makes a new test instance for each test, so each test gets a freshly set-up activity.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    @Test
    public void restrictedEditTextKeepsTheWeightedLimit() {
        // Built with a null attribute set here and with the one-argument constructor in the next
        // test, so both constructors are checked for the same limit.
        RestrictedEditText edit = new RestrictedEditText(activity, null);
        edit.setMaxEditLength(6);
        type(edit, "abcd");
        // Wide characters count twice: of the two only the first fits.
        type(edit, "中文");
        // Trace: "abcd" weighs 4 of the 6, and "中" weighs 2 to reach exactly 6, so "文" is dropped.
        assertEquals("abcd中", edit.getText().toString());
        type(edit, "e");
        // The text already weighs the full 6, so even a one-weight "e" is refused.
        assertEquals("abcd中", edit.getText().toString());
    }

    @Test
    public void restrictedEditTextMadeInCodeEditsWhereTheCursorIs() {
        RestrictedEditText edit = new RestrictedEditText(activity);
        edit.setMaxEditLength(6);
        type(edit, "abef");
        edit.setSelection(2);
        type(edit, "c");
        type(edit, "d");
        // Each insert goes in at the cursor, between "ab" and "ef", rather than at the end.
        assertEquals("abcdef", edit.getText().toString());
        // A paste over a selection replaces it with as much as fits.
        edit.setSelection(2, 4);
        edit.getText().replace(2, 4, "中文");
        // Trace: replacing "cd" leaves "abef" at weight 4, so of the two wide characters (2 each)
        // only "中" fits the remaining 2.
        assertEquals("ab中ef", edit.getText().toString());
    }

    @Test
    public void updateDialogPostsTheHintOnEveryDismissal() {
        // Subscribed before the dialog exists, so both hints posted below are caught.
        TestObserver<UpdateAction> hints = EventBus.observe(UpdateAction.class, UpdateAction.ACTION_SHOW_UPDATE_HINT).test();
        boolean[] confirmed = {false};
        UpdateDialog dialog = new UpdateDialog.Builder(activity).setTitle("New version")
                .setConfirmListener(v -> confirmed[0] = true).build();
        dialog.show();
        dialog.findViewById(R.id.btn_confirm).performClick();
        // Runs whatever the click posted to the main looper before the results are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(confirmed[0]);
        assertFalse(dialog.isShowing());
        // The same dialog is shown again, so the count covers two dismissals of one instance.
        dialog.show();
        dialog.findViewById(R.id.btn_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // One hint for the confirm and one for the cancel.
        hints.assertValueCount(2);
    }

    @Test
    public void badgeTakesItsIconFromTheHintViewAttribute() {
        BadgeView badge = new BadgeView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.hintIcon, "@drawable/bg_badge_dot").build());
        assertNotNull(badge.findViewById(R.id.icon_iv).getBackground());
    }

    private static void type(RestrictedEditText edit, String text) {
        // Inserts through the Editable at the cursor, so the edit goes through the view's own
        // handling of changed text, as typing would.
        edit.getText().insert(edit.getSelectionStart(), text);
    }
}
