/*
 * Checks the top screen, a WebView that shows the campaign page for the language saved in
 * setting_language. It drives the WebViewClient the screen installs by calling its callbacks
 * directly: link interception, page load, history and load errors. EN, TH and NEWS are the English
 * index page, the Thai index page and an English inner page.
 */
package toyota.motor.thailand.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import toyota.motor.thailand.R;

@RunWith(RobolectricTestRunner.class)
public class TopActivityTest {

	private static final String EN = "http://campaign-site.example/and/en/index.html";
	private static final String TH = "http://campaign-site.example/and/th/index.html";
	private static final String NEWS = "http://campaign-site.example/and/en/news.html";

	private TopActivity launch() {
		return Robolectric.buildActivity(TopActivity.class).setup().get();
	}

	private ShadowWebView webOf(TopActivity activity) {
		return shadowOf((WebView) activity.findViewById(R.id.webView));
	}

	@Test
	public void showsTheCampaignPageInTheSavedLanguage() {
		TopActivity activity = launch();
		assertEquals(EN, webOf(activity).getLastLoadedUrl());
		// With nothing saved, the screen loads the English page and also stores en as the
		// language.
		assertEquals("en", activity.getSharedPreferences("setting_language", 0).getString("language", null));

		activity.getSharedPreferences("setting_language", 0).edit().putString("language", "tai").apply();
		assertEquals(TH, webOf(launch()).getLastLoadedUrl());
	}

	@Test
	public void linksOpenTheHubAndMoreInfo() {
		TopActivity activity = launch();
		WebView webView = (WebView) activity.findViewById(R.id.webView);
		WebViewClient client = shadowOf(webView).getWebViewClient();

		// A link to getnow opens the hub and a link to more opens MoreInfoActivity, whatever the
		// language folder. NEWS starts nothing and is left to the WebView.
		client.shouldOverrideUrlLoading(webView, "http://campaign-site.example/and/en/getnow");
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		client.shouldOverrideUrlLoading(webView, "http://campaign-site.example/and/th/more");
		assertEquals(MoreInfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		client.shouldOverrideUrlLoading(webView, NEWS);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void backButtonAndBackKeyGoBackInThePage() {
		TopActivity activity = launch();
		WebView webView = (WebView) activity.findViewById(R.id.webView);
		View backButton = activity.findViewById(R.id.back_button);
		WebViewClient client = shadowOf(webView).getWebViewClient();
		CookieManager.getInstance().setCookie(EN, "session=1");
		client.onLoadResource(webView, EN);
		// On the English index page the back button is hidden, while the finished NEWS page shows
		// it.
		client.onPageFinished(webView, EN);
		assertEquals(View.GONE, backButton.getVisibility());
		client.onPageFinished(webView, NEWS);
		assertEquals(View.VISIBLE, backButton.getVisibility());

		// Two history entries give the shadow WebView a page to go back to, so the back button
		// calls goBack once.
		webOf(activity).pushEntryToHistory(EN);
		webOf(activity).pushEntryToHistory(NEWS);
		backButton.performClick();
		assertEquals(1, webOf(activity).getGoBackInvocations());
		webOf(activity).pushEntryToHistory(NEWS);
		// The back key also goes back in the page instead of closing the screen, so the activity
		// must not be finishing.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(2, webOf(activity).getGoBackInvocations());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void loadErrorShowsCommunicationFailureAndOkCloses() {
		TopActivity activity = launch();
		WebView webView = (WebView) activity.findViewById(R.id.webView);
		// A connection error reported for the page must bring up the communication-failure dialog,
		// whose OK button closes the screen.
		shadowOf(webView).getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_CONNECT, "down", EN);

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Communication failure.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}
