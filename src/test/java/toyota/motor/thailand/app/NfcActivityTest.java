/*
 * Runs the NFC stamp screen under Robolectric with the NFC feature and adapter shadowed,
 * delivering tags as ACTION_NDEF_DISCOVERED intents through the activity's new-intent path.
 * readTag enables the adapter, launches the screen and checks that it holds foreground dispatch,
 * then sends one NDEF URI record. dialogSaying and press read and click the latest alert dialog. A
 * new stamp is stored in already_get_url and opens its check-in page. A stamp read before, a
 * foreign address, a tag without a message, NFC switched off and missing NFC hardware each end in
 * a dialog.
 */
package toyota.motor.thailand.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import toyota.motor.thailand.CaptureActivity;

@RunWith(RobolectricTestRunner.class)
public class NfcActivityTest {

	@Before
	public void deviceHasNfc() {
		// Declares the NFC system feature for every test, before any adapter lookup.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
	}

	private static NfcAdapter adapter() {
		return NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication());
	}

	private static ActivityController<NfcActivity> launch() {
		ActivityController<NfcActivity> controller = Robolectric.buildActivity(NfcActivity.class).setup();
		// Idling lets whatever the screen posted during setup run before the test looks for
		// dialogs or started intents.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	private static ActivityController<NfcActivity> readTag(String uri) {
		shadowOf(adapter()).setEnabled(true);
		ActivityController<NfcActivity> controller = launch();
		// The screen must already hold foreground dispatch when the tag arrives.
		assertSame(controller.get(), shadowOf(adapter()).getEnabledActivity());
		NdefMessage message = new NdefMessage(NdefRecord.createUri(uri));
		controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
				.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { message }));
		return controller;
	}

	private static AlertDialog dialogSaying(String message) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		return dialog;
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void newTagRecordsTheStampAndOpensItsCheckInPage() {
		ActivityController<NfcActivity> controller = readTag("http://checky.cloudapp.net/Checkin/Access?pid=203");
		NfcActivity activity = controller.get();

		assertEquals(Constants.IMG_C_CONCEPT_CAR, activity.getSharedPreferences("already_get_url", 0)
				.getString(Constants.IMG_C_CONCEPT_CAR, "noData"));
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		// The page address is the stored stamp address with the literal &cid=YOUR_CHECKY_CID
		// appended.
		assertEquals(Constants.IMG_C_CONCEPT_CAR + "&cid=YOUR_CHECKY_CID", page.getStringExtra("url"));
		assertTrue(activity.isFinishing());
		controller.pause();
		// Pausing must hand foreground dispatch back to the adapter.
		assertSame(activity, shadowOf(adapter()).getDisabledActivity());
	}

	@Test
	public void tagReadBeforeOrForeignTagShowsItsErrorAndOkCloses() {
		(RuntimeEnvironment.getApplication()).getSharedPreferences("already_get_url", 0).edit()
				.putString(Constants.IMG_A_SPORTS_CAR, Constants.IMG_A_SPORTS_CAR).apply();
		NfcActivity again = readTag("http://checky.cloudapp.net/Checkin/Access?pid=201").get();
		press(dialogSaying("This NFC was read once."), DialogInterface.BUTTON_POSITIVE);
		assertTrue(again.isFinishing());

		// The pid is a valid one here but the host differs, so the whole address decides the
		// stamp, not the pid alone.
		NfcActivity foreign = readTag("http://www.example.com/pid=202").get();
		press(dialogSaying("Operation error. Please check NFC/QR and try again."), DialogInterface.BUTTON_POSITIVE);
		assertTrue(foreign.isFinishing());
		assertEquals(null, shadowOf(foreign).getNextStartedActivity());
	}

	@Test
	public void tagWithoutNdefDataShowsOneError() {
		shadowOf(adapter()).setEnabled(true);
		// The intent carries no EXTRA_NDEF_MESSAGES extra at all, and exactly one dialog may
		// result from it.
		launch().newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED));
		dialogSaying("Operation error. Please check NFC/QR and try again.");
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void nfcSwitchedOffAsksForTheSettings() {
		shadowOf(adapter()).setEnabled(false);
		NfcActivity activity = launch().get();
		// The message is matched exactly, including its trailing spaces.
		AlertDialog dialog = dialogSaying("Need NFC setting on.  ");
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

		NfcActivity cancelled = launch().get();
		press((AlertDialog) ShadowAlertDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(cancelled.isFinishing());
	}

	@Test
	public void withoutNfcTheDialogOffersTheQrScanner() {
		// Reports the device as having no NFC hardware, which makes the screen offer the QR
		// scanner instead.
		ShadowNfcAdapter.setNfcHardwareExists(false);
		NfcActivity activity = launch().get();
		press(dialogSaying("This device cannot read NFC tags. Scan the QR code instead?"), DialogInterface.BUTTON_POSITIVE);
		assertEquals(CaptureActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
