/*
 * On each resume, reads the callback from the host activity, looks up the default NFC adapter and
 * reports one of three states: not supported, disabled or enabled. Only when enabled does it start
 * foreground dispatch, which sends scanned tags to a new intent for the same activity class.
 * onPause stops the dispatch again.
 */
package toyota.motor.thailand.app;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.support.v4.app.Fragment;

/**
 * Headless fragment that checks NFC on resume and sends scanned tags to its activity's
 * onNewIntent while it is in the foreground.
 */
public class NfcFragment extends Fragment {

	public interface NfcActionCallbackPicker {
		NfcActionCallback getNfcActionCallback();
	}

	public interface NfcActionCallback {
		void onNfcNotSupported();

		void onNfcDisabled();

		void onNfcEnabled();
	}

	private NfcAdapter adapter;

	@Override
	public void onResume() {
		super.onResume();
		Activity activity = getActivity();
		// The host activity must implement NfcActionCallbackPicker, or this cast throws
		// ClassCastException.
		NfcActionCallback callback = ((NfcActionCallbackPicker) activity).getNfcActionCallback();
		adapter = NfcAdapter.getDefaultAdapter(activity);
		if (adapter == null) {
			callback.onNfcNotSupported();
		} else if (!adapter.isEnabled()) {
			callback.onNfcDisabled();
		} else {
			// SINGLE_TOP delivers the tag to the running instance through onNewIntent instead of
			// creating a new activity on top.
			Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, 0);
			// Null filters and tech lists let every tag through to the pending intent.
			adapter.enableForegroundDispatch(activity, pendingIntent, null, null);
			callback.onNfcEnabled();
		}
	}

	@Override
	public void onPause() {
		if (adapter != null && adapter.isEnabled()) {
			adapter.disableForegroundDispatch(getActivity());
		}
		super.onPause();
	}
}
