/*
 * Shows a four-stamp collection screen. It picks one of two row layouts from the screen width in
 * pixels and loads every stamp image from a server in the background. A stamp counts as collected
 * when a private preference keyed by that stamp's check-in URL holds the URL itself. Each stamp
 * first gets its "off" image and is disabled. Collected ones are then switched to the "on" image
 * and enabled, so tapping one opens WebViewActivity at its check-in URL. The collected count picks
 * a counter image, four collected reveals a special-photo button, and any failed download shows
 * one error dialog.
 */
package toyota.motor.thailand.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;

import toyota.motor.thailand.FinishListener;
import toyota.motor.thailand.R;

@SuppressLint("NewApi")
public class CheckYourStatusActivity extends Activity {
	/**
	 * Counter image whose drawable comes from the collected count and whose top margin comes from
	 * the layout chosen in lowLayout or hightLayout.
	 */
	private ImageView countGetPoint;
	/**
	 * Made visible in onCreate only when all four stamps are collected.
	 */
	private ImageView getSpecialPhoto;
	private ImageView typeA_low;
	private ImageView typeB_low;
	private ImageView typeC_low;
	private ImageView typeD_low;
	private ImageView typeA_hi;
	private ImageView typeB_hi;
	private ImageView typeC_hi;
	private ImageView typeD_hi;
	/**
	 * Two row pairs: lowDpi_1/2 serve widths 320 to 719 and hightDpi_3/4 serve 720 and up;
	 * onCreate makes at most one pair visible.
	 */
	private RelativeLayout lowDpi_1;
	private RelativeLayout lowDpi_2;
	private RelativeLayout hightDpi_3;
	private RelativeLayout hightDpi_4;
	/**
	 * Holds collected stamps, with each key and value being the stamp's check-in URL.
	 */
	private SharedPreferences prefs;	
	
	/**
	 * Screen-width thresholds in pixels rather than densities; 320, 480, 720 and 1080 bound the
	 * four layout cases checked near the end of onCreate.
	 */
	private int mdpi = 320;
	private int hdpi = 480;
	private int xdpi = 720;
	private int xxdpi = 1080;
	/**
	 * Default display width in pixels, read once at the start of onCreate before the layout
	 * choice.
	 */
	private int userWidth;
	/**
	 * Set by errorUrl so the failure dialog appears at most once per activity instance; nothing
	 * here resets it.
	 */
	private boolean errorShown;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lifts the thread policy for the main thread, so StrictMode flags no disk or network
        // access done on it.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        
        // Both branches store the default display's width in pixels; the SDK check uses getWidth
        // on API 10 and older and getSize with a Point otherwise.
        if(android.os.Build.VERSION.SDK_INT <=10 ){
            //Window Widthの取得
            Display disp = wm.getDefaultDisplay();
            userWidth = disp.getWidth();
        }else{
            Display disp = wm.getDefaultDisplay();
            Point size = new Point();
            disp.getSize(size);
            userWidth = size.x;
        }
        
        setContentView(R.layout.activity_check_your_status);
        
        countGetPoint = (ImageView)findViewById(R.id.get_counter);
        getSpecialPhoto = (ImageView)findViewById(R.id.get_special_photo);
        
        // Opens the special check-in page with CHECKY_URL_CID appended; the button is only made
        // visible once all four stamps are collected.
        getSpecialPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getIntent();
		   		Intent i = new Intent(getApplicationContext(),WebViewActivity.class);
		    	i.putExtra("url", Constants.IMG_SPECIAL + Constants.CHECKY_URL_CID);
		        startActivity(i);
		    	//アニメーションなし
		    	overridePendingTransition(0, 0);
			}
        });
        
        // Low-width stamp row. Each view opens the check-in URL that also serves as its preference
        // key, plus CHECKY_URL_CID, and clicks only reach the listener while the view is enabled.
        lowDpi_1 	=	(RelativeLayout)findViewById(R.id.stamp_layout1);
        lowDpi_2 	=	(RelativeLayout)findViewById(R.id.stamp_layout2);
        typeA_low 	=	(ImageView)findViewById(R.id.stampA_1);
        typeB_low 	=	(ImageView)findViewById(R.id.stampB_1);
        typeC_low 	=	(ImageView)findViewById(R.id.stampC_1);
        typeD_low 	=	(ImageView)findViewById(R.id.stampD_1);
        
        typeA_low.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getIntent();
		   		Intent i = new Intent(getApplicationContext(),WebViewActivity.class);
		    	i.putExtra("url", Constants.IMG_A_SPORTS_CAR + Constants.CHECKY_URL_CID);
		        startActivity(i);
		    	//アニメーションなし
		    	overridePendingTransition(0, 0);
			}
        });
        typeB_low.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getIntent();
		   		Intent i = new Intent(getApplicationContext(),WebViewActivity.class);
		    	i.putExtra("url", Constants.IMG_B_HYBRID_CAR + Constants.CHECKY_URL_CID);
		        startActivity(i);
		    	//アニメーションなし
		    	overridePendingTransition(0, 0);
			}
        });
        typeC_low.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getIntent();
		   		Intent i = new Intent(getApplicationContext(),WebViewActivity.class);
		    	i.putExtra("url", Constants.IMG_C_CONCEPT_CAR + Constants.CHECKY_URL_CID);
		        startActivity(i);
		    	//アニメーションなし
		    	overridePendingTransition(0, 0);
			}
        });
        typeD_low.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getIntent();
		   		Intent i = new Intent(getApplicationContext(),WebViewActivity.class);
		    	i.putExtra("url", Constants.IMG_D_MOTOR_SPORTS + Constants.CHECKY_URL_CID);
		        startActivity(i);
		    	//アニメーションなし
		    	overridePendingTransition(0, 0);
			}
        });
        
        // High-width row wired to the same four URLs as the low row, since only one row pair is
        // made visible for a given width.
        hightDpi_3 	=	(RelativeLayout)findViewById(R.id.stamp_layout3);
        hightDpi_4 	=	(RelativeLayout)findViewById(R.id.stamp_layout4);
        typeA_hi 	=	(ImageView)findViewById(R.id.stampA_2);
        typeB_hi 	=	(ImageView)findViewById(R.id.stampB_2);
        typeC_hi 	=	(ImageView)findViewById(R.id.stampC_2);
        typeD_hi 	=	(ImageView)findViewById(R.id.stampD_2);
        typeA_hi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getIntent();
		   		Intent i = new Intent(getApplicationContext(),WebViewActivity.class);
		    	i.putExtra("url", Constants.IMG_A_SPORTS_CAR + Constants.CHECKY_URL_CID);
		        startActivity(i);
		    	//アニメーションなし
		    	overridePendingTransition(0, 0);
			}
        });
        typeB_hi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getIntent();
		   		Intent i = new Intent(getApplicationContext(),WebViewActivity.class);
		    	i.putExtra("url", Constants.IMG_B_HYBRID_CAR + Constants.CHECKY_URL_CID);
		        startActivity(i);
		    	//アニメーションなし
		    	overridePendingTransition(0, 0);
			}
        });
        typeC_hi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getIntent();
		   		Intent i = new Intent(getApplicationContext(),WebViewActivity.class);
		    	i.putExtra("url", Constants.IMG_C_CONCEPT_CAR + Constants.CHECKY_URL_CID);
		        startActivity(i);
		    	//アニメーションなし
		    	overridePendingTransition(0, 0);
			}
        });
        typeD_hi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getIntent();
		   		Intent i = new Intent(getApplicationContext(),WebViewActivity.class);
		    	i.putExtra("url", Constants.IMG_D_MOTOR_SPORTS + Constants.CHECKY_URL_CID);
		        startActivity(i);
		    	//アニメーションなし
		    	overridePendingTransition(0, 0);
			}
        });
        
        //機種によって表示するデザインを変える
        if(mdpi<=userWidth && userWidth<hdpi){
			//mdpiのとき
			lowLayout(mdpi);
		}else if(hdpi<=userWidth && userWidth<xdpi){
			//hdpiのとき
			lowLayout(hdpi);
		}else if(xdpi<=userWidth && userWidth<xxdpi){
			//xdpiのとき
			hightLayout(xdpi);
		}else if(xxdpi<=userWidth){
			//xxdpiのとき
			hightLayout(xxdpi);
		}
        
        
        /*
		 * 画像をOFFにしてシェアプリファレンスのキーがNULLなら表示
		 * 画像をONにしてシェアプリファレンスのキーがそのURLと一致すれば表示
		 * 
		 */
        imgAoff();
        // All four "off" requests are queued before any "on" request. AsyncTask.execute runs its
        // work serially, so a collected stamp's "on" image is set after its "off" image and stays
        // shown.
        imgBoff();
        imgCoff();
        imgDoff();
        
        
        // A stamp counts only when the stored value equals its own URL; a missing key yields
        // "noData", which never matches.
        prefs = getSharedPreferences("already_get_url", MODE_PRIVATE);
        String AlreadyGetUrl_A = prefs.getString(Constants.IMG_A_SPORTS_CAR, "noData");
        // Ends between 0 and 4, one for each stamp found collected, and picks the counter image
        // below.
        int getCount = 0;
        
        if(AlreadyGetUrl_A.equals(Constants.IMG_A_SPORTS_CAR)){
	        //Aが取得済みなら
	        imgAon();
	        getCount += 1;
        }
        
        String AlreadyGetUrl_B = prefs.getString(Constants.IMG_B_HYBRID_CAR, "noData");
        if(AlreadyGetUrl_B.equals(Constants.IMG_B_HYBRID_CAR)){
	        //Bが取得済みなら
	        imgBon();
	        getCount += 1;
        }
        
        String AlreadyGetUrl_C = prefs.getString(Constants.IMG_C_CONCEPT_CAR, "noData");
        if(AlreadyGetUrl_C.equals(Constants.IMG_C_CONCEPT_CAR)){
            //Cが取得済みなら
            imgCon();
            getCount += 1;
        }
        
        String AlreadyGetUrl_D = prefs.getString(Constants.IMG_D_MOTOR_SPORTS, "noData");
        if(AlreadyGetUrl_D.equals(Constants.IMG_D_MOTOR_SPORTS)){
            //Dが取得済みなら
            imgDon();
            getCount += 1;
        }
        
        // Zero collected sets no image and leaves whatever the layout defines. For example, A and
        // C stored gives getCount 2, so get_2_data is shown.
        if(getCount==1){
        	countGetPoint.setImageResource(R.drawable.get_1_data);
        }else if(getCount==2){
        	countGetPoint.setImageResource(R.drawable.get_2_data);
        }else if(getCount==3){
        	countGetPoint.setImageResource(R.drawable.get_3_data);
        }else if(getCount==4){
        	countGetPoint.setImageResource(R.drawable.get_4_data);
        	getSpecialPhoto.setVisibility(View.VISIBLE);
        }
        
    	TextView howToTextTop = (TextView)findViewById(R.id.how_to_detail_1_en);
    	TextView howToTextBottom = (TextView)findViewById(R.id.how_to_detail_2_en);

    	// Only the stored value "tai" switches the instructions to Thai strings; any other value,
    	// including the default "none", keeps the layout's own text.
    	SharedPreferences preflang = this.getSharedPreferences("setting_language", Context.MODE_PRIVATE);
    	String nowLang = preflang.getString("language","none");
        if(nowLang.equals("tai")){
			howToTextTop.setText(R.string.how_to_detail_1_th);
			howToTextBottom.setText(R.string.how_to_detail_2_th);
        }
        
        
        // リソースIDから戻るボタンを取得	
        final ImageButton backButton = (ImageButton)findViewById(R.id.back_button);
        //イベントリスナクラスのインスタンスを生成	
        backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				//アニメーションなし
				overridePendingTransition(0, 0);
			}
        });
    }
    
    
    /**
     * Called for widths 320 to 719; for example, width 600 falls in 480 to 719, so dpi is 480.
     * Both branches set a 52-pixel top margin on the counter (setMargins takes pixels), so dpi
     * only changes the log text.
     */
    private void lowLayout(int dpi){
    	lowDpi_1.setVisibility(View.VISIBLE);
    	lowDpi_2.setVisibility(View.VISIBLE);
    	
    	//当該画面のレイアウト;
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        if (dpi == hdpi){
            Log.e("◆◆◆ dpi設定◆◆◆", "hdpi");
            //HDPI
            lp.setMargins(0,52,0,0);
        }else{
            Log.e("◆◆◆ dpi設定◆◆◆", "mdpi");
            //MDPI
            lp.setMargins(0,52,0,0);
        }
        countGetPoint.setLayoutParams(lp);
    }
    /**
     * Called for widths of 720 and up. For example, width 800 falls in 720 to 1079, so dpi is 720
     * and the counter gets a 79-pixel top margin; 1080 or more gives 118.
     */
    private void hightLayout(int dpi){
    	hightDpi_3.setVisibility(View.VISIBLE);
    	hightDpi_4.setVisibility(View.VISIBLE);
    	
    	//当該画面のレイアウト;
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        if (dpi == xxdpi){
            Log.e("◆◆◆ dpi設定◆◆◆", "xxdpi");
            //XXDPI
            lp.setMargins(0,118,0,0);
        }else{
            Log.e("◆◆◆ dpi設定◆◆◆", "xdpi");
            //XDPI
            lp.setMargins(0,79,0,0);
        }
        countGetPoint.setLayoutParams(lp);
    }
    
    
    /**
     * Sets the off image on both copies of stamp A and disables them until imgAon runs. With
     * SERVER as defined in Constants it never equals PREVIEW_SERVER, so the non-preview URL is
     * used.
     */
    private void imgAoff(){
		if (Constants.SERVER.equals(Constants.PREVIEW_SERVER)){
			showImage(Constants.IMG_STAMP_1_OFF_PREVIEW, typeA_low, typeA_hi);
		}else{
			showImage(Constants.IMG_STAMP_1_OFF, typeA_low, typeA_hi);
		}
		typeA_low.setEnabled(false);
		typeA_hi.setEnabled(false);
    }
    
    /**
     * Same pattern as imgAoff, for stamp B; C and D follow below.
     */
    private void imgBoff(){
		if (Constants.SERVER.equals(Constants.PREVIEW_SERVER)){
			showImage(Constants.IMG_STAMP_2_OFF_PREVIEW, typeB_low, typeB_hi);
		}else{
			showImage(Constants.IMG_STAMP_2_OFF, typeB_low, typeB_hi);
		}
		typeB_low.setEnabled(false);
		typeB_hi.setEnabled(false);
    }
    
    private void imgCoff(){
		if (Constants.SERVER.equals(Constants.PREVIEW_SERVER)){
			showImage(Constants.IMG_STAMP_3_OFF_PREVIEW, typeC_low, typeC_hi);
		}else{
			showImage(Constants.IMG_STAMP_3_OFF, typeC_low, typeC_hi);
		}
		typeC_low.setEnabled(false);
		typeC_hi.setEnabled(false);
    }
    
    private void imgDoff(){
		if (Constants.SERVER.equals(Constants.PREVIEW_SERVER)){
			showImage(Constants.IMG_STAMP_4_OFF_PREVIEW, typeD_low, typeD_hi);
		}else{
			showImage(Constants.IMG_STAMP_4_OFF, typeD_low, typeD_hi);
		}
		typeD_low.setEnabled(false);
		typeD_hi.setEnabled(false);
    }
    
    /**
     * Must run after imgAoff; otherwise the later "off" download would replace this image and
     * setEnabled(false) would block taps again.
     */
    private void imgAon(){
		if (Constants.SERVER.equals(Constants.PREVIEW_SERVER)){
			showImage(Constants.IMG_STAMP_1_ON_PREVIEW, typeA_low, typeA_hi);
		}else{
			showImage(Constants.IMG_STAMP_1_ON, typeA_low, typeA_hi);
		}
		typeA_low.setEnabled(true);
		typeA_hi.setEnabled(true);
    }
    
    /**
     * Same as imgAon, for stamp B; C and D follow below.
     */
    private void imgBon(){
		if (Constants.SERVER.equals(Constants.PREVIEW_SERVER)){
			showImage(Constants.IMG_STAMP_2_ON_PREVIEW, typeB_low, typeB_hi);
		}else{
			showImage(Constants.IMG_STAMP_2_ON, typeB_low, typeB_hi);
		}
		typeB_low.setEnabled(true);
		typeB_hi.setEnabled(true);
    }
    
    private void imgCon(){
		if (Constants.SERVER.equals(Constants.PREVIEW_SERVER)){
			showImage(Constants.IMG_STAMP_3_ON_PREVIEW, typeC_low, typeC_hi);
		}else{
			showImage(Constants.IMG_STAMP_3_ON, typeC_low, typeC_hi);
		}
		typeC_low.setEnabled(true);
		typeC_hi.setEnabled(true);
    }
    
    private void imgDon(){
		if (Constants.SERVER.equals(Constants.PREVIEW_SERVER)){
			showImage(Constants.IMG_STAMP_4_ON_PREVIEW, typeD_low, typeD_hi);
		}else{
			showImage(Constants.IMG_STAMP_4_ON, typeD_low, typeD_hi);
		}
		typeD_low.setEnabled(true);
		typeD_hi.setEnabled(true);
    }
    
    /**
     * Runs on the UI thread, posted from loadImage. Both the OK button and cancelling hand the
     * dialog to a FinishListener built with this activity.
     */
    private void errorUrl(){
		//エラー出力は画像がいくつ失敗しても一度だけ、閉じた画面には出さない
		if (errorShown || isFinishing() || isDestroyed()) {
			return;
		}
		errorShown = true;
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Error");
		builder.setMessage("Communication failure.");
		builder.setPositiveButton(R.string.button_ok, new FinishListener(this));
		builder.setOnCancelListener(new FinishListener(this));
		builder.show();
		
    }
    
    // 画像の取得は通信を伴うので UI スレッドの外で順に行い、取得した画像を UI スレッドで表示する
    private void showImage(final String str, final ImageView... views){
    	// views is varargs, so one download fills both the low and high copy of a stamp. If
    	// loading fails, d is null and the views are cleared.
    	AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				final Drawable d = loadImage(str);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						for (ImageView view : views) {
							view.setImageDrawable(d);
						}
					}
				});
			}
    	});
    }
    
    /**
     * Downloads str with a GET and decodes it into a Drawable on the calling thread. On any
     * exception it returns null after posting errorUrl to the UI thread.
     */
    public Drawable loadImage(String str){
    	Log.e("◆◆◆ Channkeinks◆◆◆", "str / " + str);
        Drawable d = null;
        // Installs a process-wide default Authenticator on every call, answering HTTP
        // authentication challenges with Constants.USERNAME and PASSWORD.
        Authenticator.setDefault(new Authenticator(){
            protected PasswordAuthentication getPasswordAuthentication(){
                return new PasswordAuthentication(Constants.USERNAME,Constants.PASSWORD.toCharArray());
            }
        });
        
        try {
            URL url = new URL( str );
            HttpURLConnection http = (HttpURLConnection) url.openConnection();
            http.setRequestMethod("GET");
            http.connect();
            // getInputStream throws for error status codes, so a 404 or 500 reply lands in the
            // catch and triggers errorUrl.
            InputStream in = http.getInputStream();
            // The second argument is only a source name recorded for the Drawable.
            d = Drawable.createFromStream(in,"a");
            in.close();
        } catch (Exception e) {
        	// errorUrl builds a dialog, so it is posted to the UI thread instead of being called
        	// on this background thread.
        	runOnUiThread(new Runnable() {
				@Override
				public void run() {
					errorUrl();
				}
			});
        }
        return d;
    }
    
}
