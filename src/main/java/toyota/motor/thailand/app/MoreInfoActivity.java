/*
 * Shows a menu screen of image buttons: one closes it, two open web pages in whatever app handles
 * http links, one starts FacebookShareActivity, and a pair toggles the app language. Only one of
 * the two language buttons is visible at a time, and the choice is kept under the "language" key
 * of the private "setting_language" preferences as "en" or "tai". TopActivity reads the same key
 * each time it resumes.
 */
package toyota.motor.thailand.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import toyota.motor.thailand.R;

public class MoreInfoActivity extends Activity {


	
	LinearLayout linearLayout;
	ScrollView scrollView;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_info);
		
		scrollView = new ScrollView(this);
		linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		
		// Each close path pairs finish() with overridePendingTransition(0,0) so the screen
		// disappears without the default animation.
		ImageButton backButton = (ImageButton) findViewById(R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(0,0);
			}
		});

		ImageButton toyotaMotorThailandUrl = (ImageButton) findViewById(R.id.moreinfo_botton_1);
		toyotaMotorThailandUrl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("http://www.carmaker-site.example/");
				// ACTION_VIEW with an http Uri lets the system pick a browser; startActivity
				// throws ActivityNotFoundException if no installed app can handle it.
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				overridePendingTransition(0,0);
				startActivity(i);
			}
		});

		ImageButton bangkokInternationalMotorShowUrl = (ImageButton) findViewById(R.id.moreinfo_botton_2);
		bangkokInternationalMotorShowUrl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("http://www.bangkokmotorshowgroup.com/bangkokmotorshow/");
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				overridePendingTransition(0,0);
				startActivity(i);
			}
		});

		ImageButton faceBookButton = (ImageButton) findViewById(R.id.moreinfo_botton_3);
		faceBookButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MoreInfoActivity.this,
						FacebookShareActivity.class);
				startActivity(intent);
				overridePendingTransition(0,0);
			}
		});
		
		// Button 4 is shown while English is the stored language and button 5 while Thai is, so
		// the visible button is the current language and tapping it switches to the other one.
		final ImageButton languageSettingButtonEn = (ImageButton) findViewById(R.id.moreinfo_botton_4); //en
		final ImageButton languageSettingButtonTh = (ImageButton) findViewById(R.id.moreinfo_botton_5); //th
		String userSettingLanguage;
		SharedPreferences prefs = getSharedPreferences("setting_language",	MODE_PRIVATE);
		userSettingLanguage = prefs.getString("language","none");
		// A missing key reads as "none" and is treated like "en". A value other than "none", "en"
		// or "tai" leaves both buttons at their layout visibility.
		if (userSettingLanguage.equals("none")) {
			languageSettingButtonTh.setVisibility(View.GONE);
			languageSettingButtonEn.setVisibility(View.VISIBLE);
		} else if (userSettingLanguage.equals("en")) {
			languageSettingButtonTh.setVisibility(View.GONE);
			languageSettingButtonEn.setVisibility(View.VISIBLE);
		} else if (userSettingLanguage.equals("tai")) {
			languageSettingButtonEn.setVisibility(View.GONE);
			languageSettingButtonTh.setVisibility(View.VISIBLE);
		}
		
		// Example: stored "en", so button 4 is showing; a tap hides it, shows button 5 and stores
		// "tai". apply() updates the in-memory preferences at once and writes to disk in the
		// background, so a later getString already sees the new value.
		languageSettingButtonEn.setOnClickListener(new View.OnClickListener() { // ENのリスナー
			@Override
			public void onClick(View v) {
				languageSettingButtonEn.setVisibility(View.GONE);
				languageSettingButtonTh.setVisibility(View.VISIBLE);
				
				SharedPreferences prefs = getSharedPreferences("setting_language",	MainActivity.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("language", "tai");
				editor.apply();	
			}
		});
		// The reverse of the English listener: stored "tai" with button 5 showing becomes stored
		// "en" with button 4 showing.
		languageSettingButtonTh.setOnClickListener(new View.OnClickListener() { // THのリスナー
			@Override
			public void onClick(View v) {
				languageSettingButtonTh.setVisibility(View.GONE);
				languageSettingButtonEn.setVisibility(View.VISIBLE);
				SharedPreferences prefs = getSharedPreferences("setting_language",	MainActivity.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("language", "en");
				editor.apply();	
			}
		});
		
	}

}
