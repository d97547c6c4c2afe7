/*
 * Checks the Get Now hub's three buttons and that the check-in page loads the address passed in
 * its url extra. It uses Robolectric shadows to read the started intents and the WebView's last
 * loaded URL.
 */
package toyota.motor.thailand.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import toyota.motor.thailand.R;

/** The Get Now hub and the check-in page it leads to. */
@RunWith(RobolectricTestRunner.class)
public class GetNowHubTest {

	@Test
	public void hubLeadsToStatusAndNfcAndBackCloses() {
		MainActivity hub = Robolectric.buildActivity(MainActivity.class).setup().get();
		hub.findViewById(R.id.check_status_button).performClick();
		// getNextStartedActivity removes each intent as it returns it, so each assertion sees only
		// the one started by the click just before it.
		assertEquals(CheckYourStatusActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
		hub.findViewById(R.id.get_stamp_button).performClick();
		assertEquals(NfcActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
		hub.findViewById(R.id.back_button).performClick();
		assertTrue(hub.isFinishing());
	}

	@Test
	public void checkInPageShowsItsUrl() {
		String url = Constants.IMG_B_HYBRID_CAR + Constants.CHECKY_URL_CID;
		// The url extra is the stamp address with the check-in cid appended, built the same way as
		// in the scan tests.
		Intent intent = new Intent().putExtra("url", url);
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
		page.findViewById(R.id.back_button).performClick();
		assertTrue(page.isFinishing());
	}
}
