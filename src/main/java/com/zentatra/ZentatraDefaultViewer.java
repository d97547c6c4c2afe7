/*
 * Shows the announcement URL held in ZentatraAnnounce.url in a WebView. The close button just
 * finishes, so the page returns on the next check, while the text button first marks that URL read
 * through ZentatraConsts.cancelAnnounce. The back key steps through WebView history before closing
 * the screen.
 */
package com.zentatra;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import toyota.motor.thailand.R;

public class ZentatraDefaultViewer extends Activity {
    
	public static String url = "";
	private ImageButton close_button;
	private TextView cancel_button;
	private WebView mWebView;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.zentatra_announce);
		
		//ボタン連携
		close_button = (ImageButton)findViewById(R.id.zentatra_close_button);
        close_button.setOnClickListener(new CloseBtnListener());
        
		//キャンセルボタン連携
		cancel_button = (TextView)findViewById(R.id.zentatra_cancel_button);
        cancel_button.setText("次回からこのページを表示しない");
        cancel_button.setOnClickListener(new CancelBtnListener());
		
		//WebView連携
		mWebView = (WebView) findViewById(R.id.zentatra_webview);
		// The cache is cleared so each launch fetches the page afresh.
		mWebView.clearCache(true);

		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setSavePassword(false);
		settings.setSaveFormData(false);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);

        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to another app.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.setVerticalScrollbarOverlay(true);
		// The URL is read once at creation, so it must already be set by ZentatraAnnounce.check.
		mWebView.loadUrl(ZentatraAnnounce.url);
	}
	
	//戻るボタン処理
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		try {
			if( event.getAction() == KeyEvent.ACTION_DOWN ) {
				if( event.getKeyCode() == KeyEvent.KEYCODE_BACK ) {
					// Back pops the page history first; with no history it falls through to the
					// default handling, which closes the activity.
					if(mWebView.canGoBack()) {
						mWebView.goBack();
						return true;
					}
					
				}
			}
		} catch (Exception e) {}
		
	    return super.dispatchKeyEvent(event);
	}

	class CloseBtnListener implements View.OnClickListener {

		@Override
		public void onClick(View arg0) {
			finish();
		}
	}

	class CancelBtnListener implements View.OnClickListener {

		@Override
		public void onClick(View arg0) {
			//お知らせ既読処理
			ZentatraConsts.cancelAnnounce(ZentatraDefaultViewer.this);			
			finish();
		}
	}
}
