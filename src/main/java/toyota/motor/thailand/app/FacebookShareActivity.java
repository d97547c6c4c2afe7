/*
 * Builds a plain-text send intent carrying FACEBOOKAPP_SHARE_URL and aimed only at
 * FACEBOOK_PACKAGE. If no activity in that package accepts it, FACEBOOKAPP_STRING is opened as a
 * view intent instead. The activity finishes at once either way and never shows a screen of its
 * own.
 */
package toyota.motor.thailand.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/** Shares the campaign page through the Facebook app, or leads to the app's store page. */
public class FacebookShareActivity extends Activity {

	private static final String FACEBOOK_PACKAGE = "com.facebook.katana";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_TEXT, Constants.FACEBOOKAPP_SHARE_URL);
		share.setPackage(FACEBOOK_PACKAGE);
		if (share.resolveActivity(getPackageManager()) != null) {
			startActivity(share);
		} else {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.FACEBOOKAPP_STRING)));
		}
		finish();
	}
}
