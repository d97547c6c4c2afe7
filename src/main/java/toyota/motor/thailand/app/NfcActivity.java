/*
 * Reads text from a scanned NFC tag, turns it into a URL and accepts only links to one check-in
 * host that carry one of four pid values. Each accepted link opens once in WebViewActivity, after
 * which it is recorded in the "already_get_url" preferences; a later scan of the same link gets a
 * "read once" dialog, and anything else gets an error dialog. onResume checks that NFC is switched
 * on and attaches an NfcFragment, whose callbacks report the device's NFC state. Tag data arrives
 * through onNewIntent.
 */
package toyota.motor.thailand.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import toyota.motor.thailand.BuildConfig;
import toyota.motor.thailand.CaptureActivity;
import toyota.motor.thailand.FinishListener;
import toyota.motor.thailand.R;
import toyota.motor.thailand.util.LogUtil;

public class NfcActivity extends BaseActivity implements NfcFragment.NfcActionCallbackPicker, NfcFragment.NfcActionCallback {

	// NFC関連
	private NfcAdapter adapter;
	/**
	 * Holds the decoded tag text and, once a pid has been matched, the canonical check-in URL that
	 * is also used as the preferences key.
	 */
	String textString = null;
	String url = textString;
	String alreadyGetUrl;
	String str;
	String checky_url;
	SharedPreferences prefs;
	private AlertDialog.Builder alertDialogBuilder;
	
	static final int MY_INTENT_NFC_SETTING = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nfc);
		ImageButton backButton = (ImageButton) findViewById(R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(0,0);
			}
		});
		// Built here but shown only from onNfcNotSupported; its positive button switches to
		// CaptureActivity and closes this screen, and cancelling just closes it.
		alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.dialog_title_nfc);
		alertDialogBuilder.setMessage(R.string.dialog_text_nfc);
		alertDialogBuilder.setPositiveButton(R.string.dialog_positive_button, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(NfcActivity.this, CaptureActivity.class);
				startActivity(intent);
				overridePendingTransition(0,0);
				finish();	
			}
		});
		alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		// Runs on every resume, so after a trip to the settings screen the check repeats and the
		// dialog comes back if NFC is still off.
		chkNfcService();
		super.onResume();
		FragmentManager manager = getSupportFragmentManager();
		// Looking the fragment up by tag keeps a second NfcFragment from being added on later
		// resumes or after the activity is recreated.
		if (manager.findFragmentByTag("NfcFragment") == null) {
			FragmentTransaction transaction = manager.beginTransaction();
			transaction.add(new NfcFragment(), "NfcFragment");
			transaction.commit();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// タグがスキャンされた時に呼び出される。スキャンされたデータを取得するのはここ
		try {
			// Any exception while reading, such as an intent without the NDEF extra or an empty
			// result, ends in the error dialog and skips the rest of the method.
			this.textString = this.getNdefMessage(intent);// ndefメッセージ検索
		} catch (Exception e) {
			errorUrl();
			return;
		}
		
		// 読み取ったデータにはスキームが付いていないので先頭に付ける
		this.textString = "http://" + this.textString;
		
		// Shown only in debug builds.
		if (BuildConfig.DEBUG) Toast.makeText(getApplicationContext(), "読み込んだURL(Debug) = " + this.textString,	Toast.LENGTH_SHORT).show();

		// URLではない場合ページに移動しない
		if (textString.indexOf("http") != -1) {
			if (textString.indexOf("checky.cloudapp.net") != -1) {
				// Matching is by substring, so a URL containing "pid=2010" also matches "pid=201".
				// Each match is replaced by a fixed canonical URL, so tags with extra parameters
				// share a single preferences entry.
				if (textString.indexOf("pid=201") != -1 || textString.indexOf("pid=202") != -1 || textString.indexOf("pid=203") != -1 || textString.indexOf("pid=204") != -1) {
					prefs = getSharedPreferences("already_get_url",	MainActivity.MODE_PRIVATE);
					if (textString.indexOf("pid=201") != -1) {
						textString = "http://checky.cloudapp.net/Checkin/Access?pid=201";
						// The preferences key is the canonical URL itself; the "noData" default
						// means this pid has never been opened.
						alreadyGetUrl = prefs.getString("http://checky.cloudapp.net/Checkin/Access?pid=201",	"noData");
					} else if (textString.indexOf("pid=202") != -1) {
						textString = "http://checky.cloudapp.net/Checkin/Access?pid=202";
						alreadyGetUrl = prefs.getString("http://checky.cloudapp.net/Checkin/Access?pid=202",	"noData");
					} else if (textString.indexOf("pid=203") != -1) {
						textString = "http://checky.cloudapp.net/Checkin/Access?pid=203";
						alreadyGetUrl = prefs.getString("http://checky.cloudapp.net/Checkin/Access?pid=203",	"noData");
					} else if (textString.indexOf("pid=204") != -1) {
						textString = "http://checky.cloudapp.net/Checkin/Access?pid=204";
						alreadyGetUrl = prefs.getString("http://checky.cloudapp.net/Checkin/Access?pid=204",	"noData");
					}
					// 未読み取りのURLか確認
					if (alreadyGetUrl.equals("noData")) {					
						Toast.makeText(getApplicationContext(), "Get Special Photo!!", Toast.LENGTH_SHORT).show();
						prefs = getSharedPreferences("already_get_url",	MainActivity.MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();
						// Recorded before the page opens, so even if the web page fails to load,
						// the next scan of the same pid goes to alreadyUrl().
						editor.putString(textString, textString);
						editor.apply();
						// Only the URL passed to WebViewActivity gets the cid parameter; the
						// stored key stays without it.
						checky_url = textString + "&cid=YOUR_CHECKY_CID";
						getIntent();
						Intent i = new Intent(getApplicationContext(),WebViewActivity.class);
						i.putExtra("url", checky_url);
						startActivity(i);
						// Finishing here means Back from the web page skips this screen.
						finish();
					} else {
						alreadyUrl();
					}
				} else {
					errorUrl();
				}
			} else {
				errorUrl();
			}
		} else {
			errorUrl();
		}
	}

	/** nfcからデータ読み取り メソッド化 */
	public String getNdefMessage(Intent intent) {
		// Concatenates the payloads of every record in every NDEF message, turning each byte into
		// one char through "%c", so only single-byte text comes through as written.
		Parcelable[] raws = null;
		this.str = "";
		raws = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
		/** メッセージ処理 **/
		NdefMessage[] msgs = null;
		msgs = new NdefMessage[raws.length];
		for (int i = 0; i < raws.length; i++) {
			msgs[i] = (NdefMessage) raws[i];
			NdefRecord[] records = null;
			records = msgs[i].getRecords();
			for (NdefRecord record : records) {
				byte[] payload = record.getPayload();
				// ペイロードが空なら打ち切る
				if (payload == null) {
					// A null payload stops only the remaining records of the current message; the
					// outer loop carries on with the next message.
					break;
				} else {
					for (byte data : payload) {
						str += String.format("%c", data);
					}
				}
			}
		}
		// Drops the first character unless it is 'c'; the first payload byte of an NDEF URI record
		// is an identifier code rather than URL text. On an empty result substring throws, which
		// onNewIntent catches.
		if (!str.substring(0, 1).equals("c")) {
			str = str.substring(1, str.length());
		}
		return this.str;
	}

	/**
	 * OK and cancel both pass to a FinishListener built for this activity.
	 */
	private void errorUrl(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Error");
		builder.setMessage("Operation error. Please check NFC/QR and try again.");
		builder.setPositiveButton(R.string.button_ok, new FinishListener(this));
		builder.setOnCancelListener(new FinishListener(this));
		builder.show();
		return;
	}
	
	/**
	 * Same dialog layout as errorUrl(), used when the canonical URL is already in the preferences.
	 */
	private void alreadyUrl(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Error");
		builder.setMessage("This NFC was read once.");
		builder.setPositiveButton(R.string.button_ok, new FinishListener(this));
		builder.setOnCancelListener(new FinishListener(this));
		builder.show();
		return;
	}
	
	@Override
	public void onNfcNotSupported() {
		// Only the not-supported callback acts, by showing the dialog built in onCreate; the
		// disabled and enabled callbacks below only log.
		LogUtil.ld("onNfcNotSupported");
		alertDialogBuilder.show();
	}

	@Override
	public void onNfcDisabled() {
		LogUtil.ld("onNfcDisabled");
	}

	@Override
	public void onNfcEnabled() {
		LogUtil.ld("onNfcEnabled");
	}

	@Override
	public NfcFragment.NfcActionCallback getNfcActionCallback() {
		// This activity serves as its own action callback for the fragment.
		return this;
	}

	/**
	 * getDefaultAdapter returns null on a device with no NFC hardware, and then no dialog is shown
	 * here. Otherwise a disabled adapter brings up a non-cancelable dialog: Setting opens the
	 * wireless settings screen and Cancel closes this activity.
	 */
	protected void chkNfcService() { // NFCが有効かチェックし、無効なら設定を促す
		adapter = NfcAdapter.getDefaultAdapter(this);

		if (adapter != null && !adapter.isEnabled()) {
			// ダイアログ表示
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

			alertDialogBuilder.setMessage("Need NFC setting on.  ").setCancelable(false).setPositiveButton("Setting", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
					startActivity(callGPSSettingIntent);
				}
			});
			alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					finish(); // 画面を終了
				}
			});

			AlertDialog alert = alertDialogBuilder.create();
			alert.show();
		}
	}
}
