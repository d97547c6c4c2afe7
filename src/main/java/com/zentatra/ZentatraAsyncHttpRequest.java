/*
 * Runs a prepared POST on a background thread and turns the XML reply into a string result. It
 * returns "" for result_code 0 and for 99, which also writes the withdraw flag, and it returns
 * "error" for any other code, an empty body or a missing tag. setHost must be called before
 * execute, and the client goes in as the first execute argument.
 */
package com.zentatra;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ZentatraAsyncHttpRequest extends AsyncTask<DefaultHttpClient, Void, String> {

	private HttpPost post;
	private Context context;
	private String message_succeed;
	
	public ZentatraAsyncHttpRequest(Context c) {
		context = c;
		// Default debug text shown on success until setMessage replaces it.
		message_succeed = "success";
	}

	public void setHost(HttpPost p) {
		post = p;
	}

	public void setMessage(String m) {
		message_succeed = m;
	}
	
	@Override
	protected String doInBackground(DefaultHttpClient... client) {
		//HTTP通信
		String xml = "";	
		try {
			 // HTTP 送信の実行
			 HttpResponse response = client[0].execute(post);
	
			 // レスポンスコードの取得とエラーチェック
			 int status = response.getStatusLine().getStatusCode();
			 if (status != HttpStatus.SC_OK) { // 200 : OK
			 	 ZentatraConsts.debugWindow(context, "通信エラー エラーコード:"+status);
				 //エラー時も結果判定する
			 }
			 // Unlike ZentatraAnnounce, a non-200 status does not stop here; the body is still
			 // parsed, so an error reply carrying a result_code is judged by that code.
			 xml = EntityUtils.toString(response.getEntity(),"UTF-8");
			} catch (Exception e) {
				// An exception leaves xml empty, so control reaches the empty-body check below.
				ZentatraConsts.debugWindow(context, "通信エラー エラーコード:"+e.getMessage());
			}
	
			if( xml.equals("") ) {
				ZentatraConsts.debugWindow(context, "通信エラー XMLなし");
				return "error";
			}
	
			//結果コード取得
			Pattern ptn =Pattern.compile("<result_code>(.*?)</result_code>",Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
			Matcher mt = ptn.matcher(xml);
			if( !mt.find() ) {
				ZentatraConsts.debugWindow(context, "通信エラー XMLなし");
				return "error";
			}
			String result_code = mt.group(1);
	
			//エラー処理
			if( result_code.equals("99") ) {
			  //退会処理
			  ZentatraConsts.debugWindow(context, "サーバから利用停止指示が出ています");
			  SharedPreferences sharedPref = context.getSharedPreferences(context.getApplicationInfo().packageName + ".zentatra", Context.MODE_PRIVATE);
				sharedPref.edit().putString("zentatra_withdraw", "1").commit();
			  // Returns the same "" as success, so a caller cannot tell a 99 from a 0 by the
			  // return value alone.
			  return "";
			} else if( result_code.equals("11") || result_code.equals("12") ) {
			  //契約設定間違い
				ZentatraConsts.debugWindow(context, "契約コードの設定が間違っています");
			  return "error";
			} else if( !result_code.equals("0") ) {
			  //不明なエラー
			  ZentatraConsts.debugWindow(context, "アプリ側設定ミス エラーコード:"+result_code);
			  return "error";
			} else {
			  //成功
			  ZentatraConsts.debugWindow(context, message_succeed);
			  return "";
			}
	}
}
