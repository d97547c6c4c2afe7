/*
 * Handles GCM push traffic and the bookkeeping around it. onReceive routes registration results to
 * handleRegistration, which posts the token with the device uuid to the registration endpoint, and
 * turns message pushes into system notifications that open TopActivity carrying the push's mid.
 * initialize fills the static uuid and packageName fields and queues the mid of a notification the
 * user opened; registerGcm stops while uuid is empty, and both upload methods read uuid.
 * registerGcm then requests a GCM token and flushes queued mids as open reports, moving them into
 * a history list. Both lists live in the same private SharedPreferences file as comma-separated
 * strings.
 */
package com.zentatra;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import toyota.motor.thailand.R;
import toyota.motor.thailand.app.TopActivity;

public class ZentatraGcmReceiver extends BroadcastReceiver 
{
	/**
	 * Set by initialize and read by registerGcm and both upload methods; being static, it outlives
	 * any single receiver instance.
	 */
	public static String uuid = "";
	public static String packageName = "";
	public static String versionInfo = "";
	/**
	 * Sent as the model field in both the registration and the report requests; nothing here
	 * changes it.
	 */
	public static String modelInfo = "android";

	public void onReceive(Context context, Intent intent) 
	{
		// Only these two GCM actions are handled; any other action falls through and does nothing.
		if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) 
		{
			handleRegistration(context, intent);
		} 
		else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) 
		{
			// Only pushes with a message extra produce a notification; others are dropped without
			// output.
			if (intent.getStringExtra("message") != null)
			{
				// 通知受信
				SharedPreferences sp = context.getSharedPreferences(context.getApplicationInfo().packageName + ".zentatra", Context.MODE_PRIVATE);
				// This is a separate default from zentatra_withdraw. Only the exact string "1"
				// suppresses notifications.
				String Zentatra_notice_deny = sp.getString("zentatra_notice_deny", "null");
				if ("1".equals(Zentatra_notice_deny)) 
				{
					ZentatraConsts.debugWindow(context, "Push通知がoffにされています。");
					return;
				}
				
			    Bundle bundle = new Bundle();
				// A non-empty mid marks the push as trackable; the flag and mid travel in
				// TopActivity's extras, where initialize reads them back under the same keys.
				// Integer.valueOf normalizes the text, e.g. "007" is stored as "7".
				if (intent.getStringExtra("mid") != null && !intent.getStringExtra("mid").equals(""))
				{
					String zentatra_mid = intent.getStringExtra("mid");
					bundle.putBoolean("zentatra", true);
					bundle.putString("zentatra_mid", Integer.valueOf(zentatra_mid).toString());
				}
			    
		        String receiveMessage = intent.getStringExtra("message");
	
		        // badge stays 0 when absent or empty, and the check below applies only positive
		        // values, so 0 or a negative badge leaves the count unset.
		        int badge = 0;
		        if (intent.getStringExtra("badge") != null && !intent.getStringExtra("badge").equals(""))
		        {
		            badge = Integer.parseInt(intent.getStringExtra("badge"));
		        }
	
		        // Any non-empty sound value turns on the default notification sound; its content
		        // is never used.
		        boolean sound = false;
		        if (intent.getStringExtra("sound") != null && !intent.getStringExtra("sound").equals(""))
		        {
		            sound = true;
		        }
	
		        // 通知オブジェクト作成
		        Intent topIntent = new Intent(context, TopActivity.class);
		        topIntent.putExtras(bundle);
	
		        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	
		        // The time in milliseconds is the request code, so each push has its own PendingIntent
		        // and keeps its own extras.
		        int intent_id = (int) System.currentTimeMillis();
		        PendingIntent contentIntent = PendingIntent.getActivity(context, 
		        														intent_id, 
		        														topIntent, 
		        														PendingIntent.FLAG_UPDATE_CURRENT);
	
		        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		        builder.setContentIntent(contentIntent);
		        builder.setSmallIcon(R.drawable.ic_launcher);
		        builder.setContentText(receiveMessage);
		        builder.setWhen(System.currentTimeMillis());
	
		        // The badge count and sound are set on the built Notification's fields rather than
		        // through the builder. The notify call also uses the current time as its id, so
		        // successive pushes show as separate notifications instead of replacing one
		        // another.
		        Notification notification = builder.build();
		        if (badge > 0)
		        { 
		        	notification.number = badge; 
		        }
		        if (sound) 
		        {
		        	notification.sound = Settings.System.DEFAULT_NOTIFICATION_URI;	
		        }
		        
		        // 受け取った通知を発行する
		        manager.notify((int)System.currentTimeMillis(), notification);
			}
		}
	}
	
	/**
	 * An error extra or an unregistered extra is only reported to the debug window and log; only a
	 * present registration_id is uploaded, and an intent with none of the three does nothing.
	 */
	private void handleRegistration(Context context, Intent intent) 
	{
		if (intent.getStringExtra("error") != null) 
		{
			// registration failed
			ZentatraConsts.debugWindow(context, "GCMへの登録失敗 " + intent.getStringExtra("error"));
			Log.e("error", intent.getStringExtra("error"));
		} 
		else if (intent.getStringExtra("unregistered") != null) 
		{
			// unregistered
			ZentatraConsts.debugWindow(context, "GCMへの登録失敗 " + intent.getStringExtra("unregistered"));
			Log.e("error", intent.getStringExtra("unregistered"));
		} 
		else 
		{
			// Upload token
			String token = intent.getStringExtra("registration_id");
			
			if (token != null) 
			{
				ZentatraConsts.debugWindow(context, "GCMへの登録成功");
				uploadRegistrationID(token, context);
			}
		}
	}
	
	/**
	 * Builds a form-encoded POST with uuid, token, model, service code, timestamp and a cd check
	 * value, then hands the client and request to ZentatraAsyncHttpRequest along with the text to
	 * show on success. Any exception while building it is only shown in the debug window.
	 */
	private void uploadRegistrationID(String token, Context context)
	{
		try 
		{
			Date date = new Date();
			DateFormat df1 = new SimpleDateFormat("yyyy-MM-dd");
			DateFormat df2 = new SimpleDateFormat("HH:mm:ss");
			// The timestamp has the form yyyy-MM-ddTHH:mm:ss in the device's default time zone
			// with no zone suffix; the same string feeds both the datetime field and the cd hash.
			String datetime = df1.format(date) + "T" + df2.format(date);
			
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("uuid", uuid));
			params.add(new BasicNameValuePair("devicetoken", token));
			params.add(new BasicNameValuePair("model", modelInfo));
			params.add(new BasicNameValuePair("service_code", "motorshow_th"));
			params.add(new BasicNameValuePair("datetime", datetime));
			// cd is the hex MD5 of a fixed prefix, the datetime string and the service code joined
			// in that order, so changing the order or the datetime format changes the hash.
			params.add(new BasicNameValuePair("cd", md5("YOUR_SERVICE_PASS" + datetime + "motorshow_th")));
			
			ZentatraConsts.debugWindow(context, "Appreachサーバへの登録開始");
			ZentatraConsts.debugWindow(context, "devicetoken:" + token);
			
			DefaultHttpClient client = new DefaultHttpClient();
			// Redirect following is switched on through the client's parameter map before the
			// client is passed to the request object.
			client.getParams().setBooleanParameter("http.protocol.handle-redirects", true);

			HttpPost post = new HttpPost("https://app.app-reach.com/api/1/register/");
			post.setEntity(new UrlEncodedFormEntity(params));
			
			ZentatraAsyncHttpRequest req = new ZentatraAsyncHttpRequest(context);
			req.setMessage("Appreachサーバへの登録成功");
			req.setHost(post);
			req.execute(client);
		} 
		catch (Exception e) 
		{
			ZentatraConsts.debugWindow(context, e.toString());
		}
	}
	/**
	 * Sends one open report for a single mid, using the same fields and cd scheme as registration
	 * plus apns_id carrying the mid, with devicetoken set to the literal "blank". registerGcm
	 * calls it once per queued mid, each as its own request.
	 */
	private static void uploadLaunchReport(String mid, Context context)
	{
		try 
		{
			Date date = new Date();
			DateFormat df1 = new SimpleDateFormat("yyyy-MM-dd");
			DateFormat df2 = new SimpleDateFormat("HH:mm:ss");
			String datetime = df1.format(date) + "T" + df2.format(date);

			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("uuid", uuid));
			params.add(new BasicNameValuePair("devicetoken", "blank"));		// 登録でやってるからここは使わない
			params.add(new BasicNameValuePair("model", modelInfo));
			params.add(new BasicNameValuePair("service_code", "motorshow_th"));
			params.add(new BasicNameValuePair("datetime", datetime));
			params.add(new BasicNameValuePair("apns_id", mid));
			params.add(new BasicNameValuePair("cd", md5("YOUR_SERVICE_PASS" + datetime + "motorshow_th")));

			ZentatraConsts.debugWindow(context, "開封レポート開始:" + mid);
			DefaultHttpClient client = new DefaultHttpClient();
			client.getParams().setBooleanParameter("http.protocol.handle-redirects", true);

			HttpPost post = new HttpPost("https://app.app-reach.com/api/1/report/");
			post.setEntity(new UrlEncodedFormEntity(params));
			
			ZentatraAsyncHttpRequest req = new ZentatraAsyncHttpRequest(context);
			req.setMessage("開封レポート完了:" + mid);
			req.setHost(post);
			req.execute(client);

		} 
		catch (Exception e) 
		{
			ZentatraConsts.debugWindow(context, e.toString());
		}
	}
	/**
	 * Returns the digest of the string's default-charset bytes as 32 lowercase hex characters;
	 * each byte is left-padded, e.g. 0x0A gives "0a" rather than "a". If MD5 is unavailable, src
	 * itself is returned.
	 */
	public static String md5(String src) 
	{
		try 
		{
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(src.getBytes());
			byte[] messageDigest = digest.digest();

			StringBuffer hexString = new StringBuffer();
			for (int i=0; i<messageDigest.length; i++) 
			{ 
				// Masking with 0xFF maps negative bytes to 0-255, e.g. -1 becomes "ff" instead of
				// "ffffffff".
				String h = Integer.toHexString(0xFF & messageDigest[i]); 
				while (h.length() < 2) h = "0" + h; 
				hexString.append(h); 
			}

			return hexString.toString();
		} 
		catch(NoSuchAlgorithmException e) 
		{
		}

		return src;
	}
	/**
	 * Stops early when the stored withdraw flag is exactly "1", without loading uuid.
	 */
	public static void initialize(Activity activity)
	{
		SharedPreferences sp = activity.getSharedPreferences(activity.getApplicationInfo().packageName + ".zentatra", Context.MODE_PRIVATE);
		String zentatra_withdraw = sp.getString("zentatra_withdraw", "0");
		if ("1".equals(zentatra_withdraw))
		{
			ZentatraConsts.debugWindow(activity, "サーバから利用停止指示が出ています。");
			return;
		}
		
		// UUIDの取得
		uuid = sp.getString("uuid", "");
		// The uuid is created once, as the MD5 of "push" plus ANDROID_ID, and persisted, so later
		// launches reuse the stored value.
		if (uuid.equals(""))
		{
			uuid = (ZentatraGcmReceiver.md5("push" + Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID)));
			sp.edit().putString("uuid", uuid).commit();
		}
		
		ZentatraConsts.debugWindow(activity, "service_code:motorshow_th");
		packageName = activity.getPackageName();
		try 
		{
			versionInfo = activity.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// If the package lookup fails, the open-report queueing below is skipped for this
			// launch.
			return;
		}
	
		// 開封レポート
	    Bundle extras = activity.getIntent().getExtras();
		// A launch from a notification built in onReceive carries these extras under the keys set
		// there.
		if (extras != null && extras.containsKey("zentatra") && extras.getBoolean("zentatra", false))
		{
			
			// 未送信を溜める
			String zentatra_mid = extras.getString("zentatra_mid");
			String zentatra_m_saved = sp.getString("zentatra_mid", "");
			String zentatra_m_history = sp.getString("zentatra_mid_history", "");
			
			// A mid is queued at most once: it counts as existing if it is in the sent history or
			// the pending queue, e.g. history "5,7" and mid "7" queue nothing. Splitting with
			// limit -1 keeps empty entries, which are compared like any other.
			boolean zentatra_exists = false;
			if (!zentatra_m_history.equals(""))
			{
				String[] zentatra_m_history_list = zentatra_m_history.split(",", -1);
				for (int i = 0; i < zentatra_m_history_list.length; i++)
				{
					if (zentatra_m_history_list[i].equals(zentatra_mid))
					{
						zentatra_exists = true;
					}
				}
			}
			if (!zentatra_exists && !zentatra_m_saved.equals(""))
			{
				String[] zentatra_m_list = zentatra_m_saved.split(",", -1);
				for (int i = 0; i < zentatra_m_list.length; i++)
				{
					if (zentatra_m_list[i].equals(zentatra_mid))
					{
						zentatra_exists = true;
					}
				}
			}
			// 存在しないのなら、保存する
			if (!zentatra_exists)
			{
				// A comma is added only when the queue already has entries, e.g. "" plus 7 gives
				// "7", and "7" plus 9 gives "7,9".
				StringBuffer zentatra_buff = 
						new StringBuffer(zentatra_m_saved);
				if (!zentatra_m_saved.equals(""))
				{
					zentatra_buff.append(",");
				}
				zentatra_buff.append(zentatra_mid);
				sp.edit().putString("zentatra_mid", zentatra_buff.toString()).commit();
			}
		}
	}
	/**
	 * Does nothing while uuid is empty. With an active network it sends the GCM REGISTER request,
	 * whose result returns to onReceive as a REGISTRATION broadcast, then flushes the queued open
	 * reports.
	 */
	public static void registerGcm(Activity inActivity)
	{
		if (uuid.equals("")) 
		{
			ZentatraConsts.debugWindow(inActivity, "このデバイスでは、Appreachサービスを利用できません。");
			return;
		}
		
		ConnectivityManager cm = 
				(ConnectivityManager)inActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, both registration and the flush are skipped, so queued mids stay
		// stored for a later call.
		NetworkInfo nInfo = cm.getActiveNetworkInfo();
		if (nInfo == null) 
		{
			ZentatraConsts.debugWindow(inActivity, "通信ネットワークに接続されていません。");
		}
		else 
		{
			ZentatraConsts.debugWindow(inActivity, "GCMへの登録開始");
			Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
			registrationIntent.setPackage("com.google.android.gsf");
			// The app extra is a broadcast PendingIntent that identifies this package to the
			// registration service.
			registrationIntent.putExtra("app", PendingIntent.getBroadcast(inActivity, 0, new Intent(), 0));
			registrationIntent.putExtra("sender", "YOUR_SENDER_ID");
			inActivity.startService(registrationIntent);
			
			// 未送信のレポートがあるなら送る
			SharedPreferences sp = inActivity.getSharedPreferences(inActivity.getApplicationInfo().packageName + ".zentatra", Context.MODE_PRIVATE);
			String zentatra_m_saved = sp.getString("zentatra_mid", "");
			String zentatra_m_history = sp.getString("zentatra_mid_history", "");
			if (!zentatra_m_saved.equals(""))
			{
				String[] zentatra_m_list = zentatra_m_saved.split(",", -1);
				StringBuffer zentatra_buff = new StringBuffer(zentatra_m_history);
				if (!zentatra_m_history.equals(""))
				{
					zentatra_buff.append(",");
				}
				// Each queued mid is reported and appended to the history; the comma before the
				// first one comes from the check above, e.g. history "3" and queue "5,7" give
				// "3,5,7".
				for (int i = 0; i < zentatra_m_list.length; i++)
				{
					uploadLaunchReport(zentatra_m_list[i], inActivity);
					if (i > 0)
					{
						zentatra_buff.append(",");
					}
					zentatra_buff.append(zentatra_m_list[i]);
				}
				// The queue is emptied and the history saved once the reports have been handed to
				// their request objects, in two separate commits.
				sp.edit().putString("zentatra_mid", "").commit();
				sp.edit().putString("zentatra_mid_history", zentatra_buff.toString()).commit();
			}
		}
	}


}
