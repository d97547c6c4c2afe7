/*
 * Holds settings shared across the package and two helpers. debugWindow shows a long toast only
 * when DEBUG is set, and cancelAnnounce marks the URL held in ZentatraAnnounce.url as read.
 */
package com.zentatra;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

public class ZentatraConsts {
	
	/**
	 * A compile-time constant, so with false every debugWindow call does nothing, and turning it
	 * on needs a rebuild.
	 */
	public static final boolean DEBUG = false;
	
	public static final String REGISTER_ID = "registration_id";
	public static final String PROJECT_ID = "YOUR_GCM_PROJECT_ID"; //GoogleCloudMessagingのPROJECT_ID 【要差し替え】
	public static final String SERVICE_CODE = "YOUR_SERVICE_CODE"; //契約コード（任意の文字列） 【要差し替え】
	public static final String SERVICE_PASS = "YOUR_API_KEY"; //API Key 【要差し替え】
	public static final String APP_SERVER_URL = "http://app.app-reach.com/api/1/";
	public static final String REGISTER_URL = "com.google.android.c2dm.intent.REGISTER";
	public static final String REGISTRATIN_URL = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String RECEIVE_URL = "com.google.android.c2dm.intent.RECEIVE";
	
	//BADGE設定:通知ポップアップがON
	public static final boolean NOTIFICATION_TYPE_BADGE = true;
	//SOUND設定:通知ポップアップがON時、音声も鳴らす
	public static final boolean NOTIFICATION_TYPE_SOUND = true;
	//VIBRATE設定:通知ポップアップがON時、バイブもする
	public static final boolean NOTIFICATION_TYPE_VIBRATE = false;
	
	//debug windowの表示処理
	public static void debugWindow(Context context, String message) {
		if( DEBUG ) {
			Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	//お知らせ既読処理
	public static void cancelAnnounce(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences( context.getApplicationInfo().packageName + ".zentatra_announce.xml", Context.MODE_PRIVATE);
		// The key is whatever ZentatraAnnounce.url holds at call time; check reads the same key
		// from the same file and skips the page when it finds "1".
		sharedPref.edit().putString(ZentatraAnnounce.url, "1").commit();
	}
	
}
