/*
 * Tests the UiUtil helpers for progress dialogs, toasts and alert dialogs against a bare Activity.
 * It reads the results through Robolectric's dialog and toast shadows and records which button
 * each listener receives.
 */
package toyota.motor.thailand.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import toyota.motor.thailand.R;

@RunWith(RobolectricTestRunner.class)
public class UiUtilTest {

	/**
	 * JUnit builds a new test instance for each test method, so each test gets a fresh activity.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	private static String text(AlertDialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void progressDialogShowsAndDismissesOnce() {
		// Dismissing when no progress dialog is shown, both before showing one and again after
		// dismissing it, must not throw.
		UiUtil.dismissProgressDialog();
		UiUtil.showProgressDialog(activity, R.string.button_check_status);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		UiUtil.dismissProgressDialog();
		assertFalse(progress.isShowing());
		UiUtil.dismissProgressDialog();
	}

	@Test
	public void toastsAreLongByDefaultAndShortOrCentredOnRequest() {
		UiUtil.showToast(activity, R.string.button_get_stamp);
		// Only the resource id is given, so the toast takes the default long duration.
		assertEquals("Get a stamp", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
		// With false and true passed, the toast is short and centred.
		UiUtil.showToast(activity, "Saved", false, true);
		assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
		assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().getGravity());
	}

	@Test
	public void dialogsShowTheirTextsAndCallTheirButtons() {
		final List<Integer> clicks = new ArrayList<Integer>();
		DialogInterface.OnClickListener record = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				clicks.add(which);
			}
		};
		// This seven-argument form takes a title, a message resource, positive and negative button
		// resources, and one listener for each button. Both listeners are the same recorder here,
		// which tells the buttons apart by the which argument.
		UiUtil.showDialog(activity, "NFC", R.string.dialog_text_nfc, R.string.dialog_positive_button, R.string.button_ok, record, record);
		AlertDialog two = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("NFC", shadowOf(two).getTitle().toString());
		assertEquals(activity.getString(R.string.dialog_text_nfc), text(two, android.R.id.message));
		assertEquals("OK", two.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		two.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The click reaches its listener through a message on the main looper, so the looper is
		// idled before clicks is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DialogInterface.BUTTON_NEGATIVE, (int) clicks.get(0));

		// This is the one-button form with no title: false makes the dialog non-cancelable, and
		// the negative button stays hidden.
		UiUtil.showDialog(activity, null, "Done", R.string.button_ok, record, false);
		AlertDialog one = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Done", text(one, android.R.id.message));
		assertFalse(shadowOf(one).isCancelable());
		assertEquals(View.GONE, one.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		one.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DialogInterface.BUTTON_POSITIVE, (int) clicks.get(1));
	}
}
