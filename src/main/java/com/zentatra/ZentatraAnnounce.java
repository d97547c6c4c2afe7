/*
 * Decides whether to show an announcement page and, if so, opens ZentatraDefaultViewer. check
 * passes through a chain of gates: an active network, a signed POST to the server's ad/ endpoint,
 * a result_code of 0 in the XML reply, no deny option, a non-empty CDATA url, and no read flag for
 * that url. The url is kept in the static field url, which the viewer loads and
 * ZentatraConsts.cancelAnnounce uses as its read-flag key. A failed gate returns false, and true
 * means a viewer launch was attempted.
 */
package com.zentatra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class ZentatraAnnounce extends Activity {
	/**
	 * Shared with the viewer and cancelAnnounce; it keeps its old value when a reply has no url
	 * tag, and is overwritten, even with an empty string, when one is found.
	 */
	public static String url = "";
	
	public static boolean check(Activity activity) {
		boolean flag = false;
		
		//ネットワーク接続チェック
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nInfo = cm.getActiveNetworkInfo();
		if( nInfo != null && nInfo.isConnected() == true ) {
			
			//プッシュ（GCM）経由mid取得
			String mid = "";
			Bundle extras = activity.getIntent().getExtras();
			// The mid is read only when the launching intent carries zentatra=true; it is then
			// sent as apns_id.
			if( extras != null && extras.containsKey("zentatra") && extras.getBoolean("zentatra", false) ) {
				mid = extras.getString("zentatra_mid");
			}
			
			//HTTP通信
			String xml = "";
			try {
				Date date = new Date();
				DateFormat df1 = new SimpleDateFormat("yyyy-MM-dd");
				DateFormat df2 = new SimpleDateFormat("HH:mm:ss");
				// Both halves come from one Date, so they describe the same local-time instant;
				// the same string is sent and is also hashed into cd.
				String datetime = df1.format(date)+"T"+df2.format(date);

				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		    	params.add(new BasicNameValuePair("uuid", ZentatraGcmReceiver.uuid));
		    	params.add(new BasicNameValuePair("model", ZentatraGcmReceiver.modelInfo));
		    	params.add(new BasicNameValuePair("service_code", ZentatraConsts.SERVICE_CODE));
		    	params.add(new BasicNameValuePair("datetime", datetime));
		    	// cd is the MD5 of SERVICE_PASS, datetime and SERVICE_CODE concatenated in that
		    	// order, so changing the order or the datetime format changes the hash.
		    	params.add(new BasicNameValuePair("cd", ZentatraGcmReceiver.md5(ZentatraConsts.SERVICE_PASS+datetime+ZentatraConsts.SERVICE_CODE)));
		    	if( !mid.equals("") ) params.add(new BasicNameValuePair("apns_id", mid));
		    	
		    	// HTTP クライアントの作成
		         DefaultHttpClient httpClient = new DefaultHttpClient();
		         httpClient.getParams().setBooleanParameter("http.protocol.handle-redirects", true);
		        
		         // HTTP 送信リクエストの作成
		         HttpPost host = new HttpPost(ZentatraConsts.APP_SERVER_URL+"ad/");
		         host.setEntity(new UrlEncodedFormEntity(params));    	        
		        
		         // HTTP 送信の実行

		         HttpResponse response = httpClient.execute(host);

		         // レスポンスコードの取得とエラーチェック
		         int status = response.getStatusLine().getStatusCode();
		         if (status != HttpStatus.SC_OK) { // 200 : OK
		        	 ZentatraConsts.debugWindow(activity, "通信エラー エラーコード:"+status);
		        	 // Connections are released before this early return.
		        	 httpClient.getConnectionManager().shutdown();
		             return flag;
		         }
		         xml = EntityUtils.toString(response.getEntity(),"UTF-8");		         
		         httpClient.getConnectionManager().shutdown();
			} catch (Exception e) {
				ZentatraConsts.debugWindow(activity, "通信エラー "+e);
				return flag;
			}

			if( xml.equals("") ) {
	        	ZentatraConsts.debugWindow(activity, "通信エラー XMLなし");
				return flag;
			}
 
			//結果コード取得
			Pattern ptn =Pattern.compile("<result_code>(.*?)</result_code>",Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
            Matcher mt = ptn.matcher(xml);
            if( !mt.find() ) return flag;
            String result_code = mt.group(1);
         
            //エラー処理
            if( result_code.equals("99") ) {
            	//退会処理
            	ZentatraConsts.debugWindow(activity, "サーバから利用停止指示が出ています");
        		// Code 99 stores zentatra_withdraw=1 in the package's .zentatra preferences and
        		// stops.
        		SharedPreferences sharedPref = activity.getSharedPreferences(activity.getApplicationInfo().packageName + ".zentatra", Context.MODE_PRIVATE);
    			sharedPref.edit().putString("zentatra_withdraw", "1").commit();
            	return flag;
            } else if( result_code.equals("11") || result_code.equals("12") ) {
            	//契約設定間違い
				ZentatraConsts.debugWindow(activity, "契約コードの設定が間違っています");
				return flag;
            } else if( !result_code.equals("0") ) {
            	//不明なエラー
            	ZentatraConsts.debugWindow(activity, "アプリ側設定ミス エラーコード:"+result_code);
            	return flag;
            }
            
            //オプション取得 お知らせ表示許可
			SharedPreferences announcedeny = activity.getSharedPreferences(activity.getApplicationInfo().packageName + ".zentatra", Context.MODE_PRIVATE);
			String zentatra_announce_deny = announcedeny.getString("zentatra_announce_deny", "0");
			if( "1".equals(zentatra_announce_deny) ) {
				ZentatraConsts.debugWindow(activity, "お知らせページ表示がoffにされています。");
				return flag;
			}

			//お知らせURL取得
			ptn =Pattern.compile("<url><!\\[CDATA\\[(.*?)\\]\\]></url>",Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
            mt = ptn.matcher(xml);
            if( !mt.find() ) return flag;
            url = mt.group(1);
            
            if( url.equals("") ) {
	        	ZentatraConsts.debugWindow(activity, "お知らせURLなし");
				return flag;
            }
        	ZentatraConsts.debugWindow(activity, "お知らせURL:"+url);

        	//お知らせ既読処理
			SharedPreferences sharedPref = activity.getSharedPreferences( activity.getApplicationInfo().packageName + ".zentatra_announce.xml", Context.MODE_PRIVATE);
			String readAnnounce = sharedPref.getString(url, "0");
			if( "1".equals(readAnnounce) ) {
				ZentatraConsts.debugWindow(activity, "アプリ側で既読に指定されています。");
				return flag;
			}
            
            //お知らせ表示
            try {
				Intent intent = new Intent(activity, ZentatraDefaultViewer.class);
				// Launch errors are swallowed, so true is returned even if the viewer did not
				// start.
				activity.startActivityForResult(intent, 1);
			} catch (Exception e) {}
		   
        	return true;
		} else {
			//オフラインなので無視
        	ZentatraConsts.debugWindow(activity, "通信ネットワークに接続されていません。");
		}
		
		return flag;
	}
}
