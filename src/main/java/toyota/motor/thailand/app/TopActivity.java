/*
 * Main screen: a WebView shows an English or Thai campaign index page chosen from the stored
 * language, and two families of links on it open native screens instead of loading. onCreate
 * starts push registration and a background announcement check, clears notifications (ignoring any
 * failure), makes sure a language is stored and sets up the WebView client. onResume reloads the
 * index page each time, so a language change made in MoreInfoActivity takes effect on return. The
 * Back key walks the WebView history before leaving the screen.
 */
package toyota.motor.thailand.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.ImageButton;

import com.zentatra.ZentatraAnnounce;
import com.zentatra.ZentatraGcmReceiver;

import toyota.motor.thailand.FinishListener;
import toyota.motor.thailand.R;

public class TopActivity extends Activity {

	private static final String URL = "http://www.studio-maker.example/";
	private static final int REQUEST_CODE = 1;

	private WebView webView;
	private ImageButton backButton;
	private String webViewUrl;
	private String webViewUrlOrigin;
	private String userSettingLanguage;
	private SharedPreferences prefs;

	private Runnable announce;
	{
		// The instance initializer builds this Runnable before onCreate runs; onCreate runs it on
		// a new thread and any exception from the check is ignored.
		announce = new Runnable() {
			@Override
			public void run() {
				try {
					ZentatraAnnounce.check(TopActivity.this);
				} catch(Exception e) {}
			}
		};
	};

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A failure in push setup, in starting the thread or in cancelAll is ignored, and the
		// screen still loads.
		try {
		   	ZentatraGcmReceiver.initialize(this);
		   	ZentatraGcmReceiver.registerGcm(this);
		    new Thread(announce).start();

		    NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		    notificationManager.cancelAll();

		} catch(Exception e) {}

		setContentView(R.layout.activity_top);






		backButton = (ImageButton) findViewById(R.id.back_button);
        // Hidden at first; onPageFinished shows it on any page that is not an index page.
        backButton.setVisibility(View.GONE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	webView.goBack();
            }
        });

		prefs = getSharedPreferences("setting_language",MainActivity.MODE_PRIVATE);
		// On first launch "en" is written, so this screen and MoreInfoActivity afterwards find a
		// stored value.
		if (prefs.getString("language", "none").equals("none")) {
			prefs = getSharedPreferences("setting_language",MainActivity.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("language", "en");
			editor.apply();
		}
		// Only "tai" selects the Thai page; every other value, including a missing one, selects
		// English.
		if (prefs.getString("language", "none").equals("tai")) {
			webViewUrl = "http://campaign-site.example/and/th/index.html";

		} else {
			webViewUrl = "http://campaign-site.example/and/en/index.html";
		}


		webView = (WebView) findViewById(R.id.webView);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setVerticalScrollbarOverlay(true);
		webView.getSettings().setJavaScriptEnabled(true);
		// Stored HTTP auth credentials are cleared before the preview host's pair is set;
		// onReceivedHttpAuthRequest also answers that host directly and leaves any other host to
		// the default handling.
		WebViewDatabase.getInstance(this).clearHttpAuthUsernamePassword();

		webView.setHttpAuthUsernamePassword("preview.studio-maker.example", "preview.studio-maker.example", "YOUR_BASIC_AUTH_USER", "YOUR_BASIC_AUTH_PASSWORD");
		webView.setWebViewClient(new WebViewClient() {
			// Holds the cookie string of the last resource loaded; onPageFinished writes it back
			// for the finished page URL. Example: a page that loads resources A then B gets B's
			// cookies.
			private String loginCookie;

			// 読み込んだリソースのクッキーを保持
			@Override
            public void onLoadResource(WebView view, String url) {
                CookieManager cookieManager = CookieManager.getInstance();
                loginCookie = cookieManager.getCookie(url);
            }
			@Override
			public void onReceivedHttpAuthRequest( WebView view, HttpAuthHandler handler, String host, String realm) {
				if ("preview.studio-maker.example".equalsIgnoreCase(host)) {
					handler.proceed("YOUR_BASIC_AUTH_USER", "YOUR_BASIC_AUTH_PASSWORD");
				} else {
					super.onReceivedHttpAuthRequest(view, handler, host, realm);
				}
			}
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Any load error brings up a dialog whose OK and cancel both go to a
				// FinishListener for this activity.
				errorUrl();
			}
			@Override
			public void onPageFinished(WebView view, String url) {
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setCookie(url, loginCookie);
                // Example: ".../en/index.html" hides the back button, while a URL without
                // "index.html" shows it.
                if (url.indexOf("index.html") != -1) {
                    backButton.setVisibility(View.GONE);
                } else {
                    backButton.setVisibility(View.VISIBLE);
                }
            }
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Both the getnow and the more links open a native screen, reload the index page
				// and return true so the WebView does not load the clicked link. Any other URL
				// returns false and loads inside the WebView.
				if (url.indexOf("http://campaign-site.example/and/en/getnow") != -1 || url.indexOf("http://campaign-site.example/and/th/getnow") != -1) {
					Intent intent = new Intent(TopActivity.this, MainActivity.class);
					startActivity(intent);
					overridePendingTransition(0,0);
					webView.loadUrl(webViewUrl);
					webViewUrlOrigin = webViewUrl;
					return true;
				} else if (url.indexOf("http://campaign-site.example/and/en/more") != -1 || url.indexOf("http://campaign-site.example/and/th/more") != -1) {
					Intent intent = new Intent(TopActivity.this, MoreInfoActivity.class);
					startActivity(intent);
					overridePendingTransition(0,0);
					webView.loadUrl(webViewUrl);
					webViewUrlOrigin = webViewUrl;
					return true;
				}
				return false;
			}
		});
	}

	@Override
	protected void onResume() {
		// prefs is the object set in onCreate; reading it again here picks up a value changed by
		// MoreInfoActivity.
		userSettingLanguage = prefs.getString("language","none");
					if (userSettingLanguage.equals("tai")) {
						webViewUrl = "http://campaign-site.example/and/th/index.html";
					} else {
						webViewUrl = "http://campaign-site.example/and/en/index.html";
					}
					Log.e("◆◆◆ Channkeinks◆◆◆","webViewUrl"+webViewUrl);
		webView.loadUrl(webViewUrl);
		super.onResume();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private WebView getView() {
		WebView webView = new WebView(this);
		// webViewClient
		webView.setWebViewClient(new WebViewClient());
		// javascript
		webView.getSettings().setJavaScriptEnabled(true);

		webView.loadUrl(URL);

		return webView;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Only key-down events get special handling. Back goes one step back in the WebView history
	 * while there is one; with no history it falls to the default handling, which leaves the
	 * screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (webView.canGoBack()) {
					webView.goBack();
				} else {
					ret = super.onKeyDown(keyCode, event);
				}
				break;
			default:
				ret = super.onKeyDown(keyCode, event);
				break;
			}
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}


	/**
	 * Reports a WebView load failure from onReceivedError.
	 */
	private void errorUrl(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Error");
		builder.setMessage("Communication failure.");
		builder.setPositiveButton(R.string.button_ok, new FinishListener(this) );
		builder.setOnCancelListener(new FinishListener(this));
		builder.show();
		return;
	}
}
