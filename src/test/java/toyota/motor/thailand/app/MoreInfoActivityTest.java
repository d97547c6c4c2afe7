/*
 * Exercises the more-information screen: its link buttons, the English/Thai switch saved in
 * setting_language, and the share screen. The share screen either hands text to the share app's
 * package or, when nothing resolves that share, opens the address in Constants.FACEBOOKAPP_STRING
 * and finishes.
 */
package toyota.motor.thailand.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import toyota.motor.thailand.R;

@RunWith(RobolectricTestRunner.class)
public class MoreInfoActivityTest {

	private MoreInfoActivity launch() {
		return Robolectric.buildActivity(MoreInfoActivity.class).setup().get();
	}

	@Test
	public void siteLinksOpenTheBrowserAndFacebookOpensTheShare() {
		MoreInfoActivity activity = launch();
		activity.findViewById(R.id.moreinfo_botton_1).performClick();
		Intent site = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("http://www.carmaker-site.example/", site.getDataString());
		activity.findViewById(R.id.moreinfo_botton_2).performClick();
		assertEquals(Constants.BangkokInternationalMotorShowUrl, shadowOf(activity).getNextStartedActivity().getDataString());
		activity.findViewById(R.id.moreinfo_botton_3).performClick();
		assertEquals(FacebookShareActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.back_button).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void languageButtonSwitchesBetweenEnglishAndThai() {
		MoreInfoActivity activity = launch();
		// moreinfo_botton_4 and moreinfo_botton_5 form the language toggle, and exactly one of
		// them is visible at a time.
		View en = activity.findViewById(R.id.moreinfo_botton_4);
		View th = activity.findViewById(R.id.moreinfo_botton_5);
		assertEquals(View.VISIBLE, en.getVisibility());
		assertEquals(View.GONE, th.getVisibility());

		// With English active, clicking the visible English button saves tai and swaps the pair,
		// so the Thai button shows instead.
		en.performClick();
		assertEquals("tai", activity.getSharedPreferences("setting_language", 0).getString("language", null));
		assertEquals(View.VISIBLE, th.getVisibility());
		// A fresh launch reads the saved language, so its English button starts hidden.
		assertEquals(View.GONE, launch().findViewById(R.id.moreinfo_botton_4).getVisibility());

		th.performClick();
		assertEquals("en", activity.getSharedPreferences("setting_language", 0).getString("language", null));
		assertEquals(View.VISIBLE, en.getVisibility());
	}

	@Test
	public void facebookShareGoesToTheAppOrToItsStorePage() {
		// With no resolver registered, the package manager finds nothing for the share intent, so
		// the screen falls back to the store page and finishes.
		FacebookShareActivity withoutApp = Robolectric.buildActivity(FacebookShareActivity.class).setup().get();
		Intent store = shadowOf(withoutApp).getNextStartedActivity();
		assertEquals(Constants.FACEBOOKAPP_STRING, store.getDataString());
		assertTrue(withoutApp.isFinishing());

		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage("com.facebook.katana");
		ResolveInfo facebook = new ResolveInfo();
		facebook.activityInfo = new ActivityInfo();
		facebook.activityInfo.packageName = "com.facebook.katana";
		facebook.activityInfo.name = "com.facebook.katana.ShareActivity";
		// Registering an entry for an intent that matches the share in action, type and package
		// makes it resolvable, so the next launch sends the text share instead.
		shadowOf(withoutApp.getPackageManager()).addResolveInfoForIntent(share, facebook);
		FacebookShareActivity withApp = Robolectric.buildActivity(FacebookShareActivity.class).setup().get();
		Intent sent = shadowOf(withApp).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("com.facebook.katana", sent.getPackage());
		assertEquals(Constants.FACEBOOKAPP_SHARE_URL, sent.getStringExtra(Intent.EXTRA_TEXT));
	}
}
