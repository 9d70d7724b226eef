package com.zenratra.keosklib.viewer;

import static com.zenratra.keosklib.viewer.Viewers.cover;
import static com.zenratra.keosklib.viewer.Viewers.open;
import static com.zenratra.keosklib.viewer.Viewers.pager;
import static com.zenratra.keosklib.viewer.Viewers.scrollView;
import static com.zenratra.keosklib.viewer.Viewers.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.zenratra.keosklib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class JumpToPageTest {

    /** The page field of the action bar: a page of the magazine is shown, a number outside it changes nothing. */
    @Test
    public void theActionBarFieldJumpsToTheTypedPage() throws Exception {
        MagazineViewerActionBar viewer = open(MagazineViewerActionBar.class, Viewers.intent(cover("1001"), 1)).get();
        TextView button = (TextView) viewer.findViewById(R.id.action_jump_button);
        EditText field = (EditText) viewer.findViewById(R.id.action_jump_edit);
        assertEquals("1 / 2", button.getText().toString());

        for (String typed : new String[] { "2", "3", "0" }) {
            button.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, field.getVisibility());
            field.setText(typed);
            field.onEditorAction(EditorInfo.IME_ACTION_GO);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.GONE, field.getVisibility());
            assertEquals(1, pager(viewer).getCurrentItem());
        }
        assertEquals("2 / 2", button.getText().toString());
    }

    /** Before Honeycomb a tap shows the page indicator, a tap on it the dialog; the number is checked there too. */
    @Test
    public void thePreHoneycombDialogJumpsToTheTypedPage() throws Exception {
        Intent intent = Viewers.intent(cover("1001"), 1).setClass(RuntimeEnvironment.getApplication(), MagazineViewerPreHoneycomb.class);
        MagazineViewerPreHoneycomb viewer = open(MagazineViewerPreHoneycomb.class, intent).get();
        TextView indicator = (TextView) viewer.findViewById(R.id.current_page_view);
        assertEquals(View.GONE, indicator.getVisibility());
        tap(scrollView(viewer), 160, 200);
        assertEquals(View.VISIBLE, indicator.getVisibility());
        assertEquals("1 / 2", indicator.getText().toString());

        for (String typed : new String[] { "2", "7" }) {
            long time = SystemClock.uptimeMillis();
            indicator.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
            indicator.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 10, 10, 0));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            EditText field = (EditText) dialog.findViewById(R.id.jump_to_page);
            field.setText(typed);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, pager(viewer).getCurrentItem());
        }
        assertEquals("2 / 2", indicator.getText().toString());
    }
}
