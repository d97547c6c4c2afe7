/*
 * Holds the app's server hosts, page and image URLs, check-in URLs and HTTP credentials as
 * compile-time strings. Most URLs join PROTOCOL, a host and a path, so changing SERVER moves every
 * such page and image URL at once. The check-in URLs double as the preference keys and values that
 * mark a stamp collected in the status screen.
 */
package toyota.motor.thailand.app;

public class Constants {
	
	/**
	 * Host for the non-preview URLs. The status screen compares it with PREVIEW_SERVER to pick
	 * image URLs, and its text equals RELEASE_SERVER, so non-preview images load.
	 */
	public static final String SERVER = "stamp-app.example/";
	
	public static final String PREVIEW_SERVER = "preview.agency.example/";
	public static final String RELEASE_SERVER = "stamp-app.example/";

	
	public static final String REALM = "preview.agency.example";
	/**
	 * Returned with PASSWORD by the default Authenticator that loadImage installs, for any HTTP
	 * authentication challenge.
	 */
	public static final String USERNAME = "USERNAME_PLACEHOLDER";
	public static final String PASSWORD = "PASSWORD_PLACEHOLDER";
	public static final String PROTOCOL = "http://";
	public static final String HOST = "preview.agency.example";
	public static final String LANGUAGE_TH = "and/th/";
	public static final String LANGUAGE_EN = "and/en/";
	
	public static final String INDEX_PAGE = "index.html";
	
	public static final String MORE_INFO = "more";
	/**
	 * PROTOCOL, SERVER and a language path joined together; the en and th variants differ only in
	 * that path segment, as do the GET_NOW pair below.
	 */
	public static final String MORE_INFO_EN = PROTOCOL+SERVER+"and/en/more";
	public static final String MORE_INFO_TH = PROTOCOL+SERVER+"and/th/more";
	
	public static final String GET_NOW		= "getnow";
	public static final String GET_NOW_EN = PROTOCOL+SERVER+"and/en/getnow";
	public static final String GET_NOW_TH = PROTOCOL+SERVER+"and/th/getnow";
	
	
	//QR・NFCコード
	
	public static final String IMG_A_SPORTS_CAR = "http://checky.cloudapp.net/Checkin/Access?pid=201";
	/**
	 * Differs from IMG_A_SPORTS_CAR only by one extra character after the scheme; the B to D
	 * variants below follow the same form.
	 */
	public static final String IMG_A_SPORTS_CAR_NFC = "http://" + "\003" +"checky.cloudapp.net/Checkin/Access?pid=201";
	
	public static final String IMG_B_HYBRID_CAR = "http://checky.cloudapp.net/Checkin/Access?pid=202";
	public static final String IMG_B_HYBRID_CAR_NFC = "http://" + "\003" +"checky.cloudapp.net/Checkin/Access?pid=202";
	
	public static final String IMG_C_CONCEPT_CAR = "http://checky.cloudapp.net/Checkin/Access?pid=203";
	public static final String IMG_C_CONCEPT_CAR_NFC = "http://" + "\003" +"checky.cloudapp.net/Checkin/Access?pid=203";
	
	public static final String IMG_D_MOTOR_SPORTS = "http://checky.cloudapp.net/Checkin/Access?pid=204";
	public static final String IMG_D_MOTOR_SPORTS_NFC = "http://" + "\003" +"checky.cloudapp.net/Checkin/Access?pid=204";
	
	/**
	 * Check-in URL opened by the special-photo button once all four stamps are collected.
	 */
	public static final String IMG_SPECIAL = "http://checky.cloudapp.net/Checkin/Access?pid=205";
	
	//STAMPイメージ
	public static final String IMG_STAMP_1_ON = PROTOCOL+SERVER+"and/img/get1.png";
	/**
	 * Each stamp has an on and an off image on both SERVER and PREVIEW_SERVER; the status screen
	 * picks between them by comparing those two hosts.
	 */
	public static final String IMG_STAMP_1_ON_PREVIEW = PROTOCOL+PREVIEW_SERVER+"and/img/get1.png";
	public static final String IMG_STAMP_1_OFF = PROTOCOL+SERVER+"and/img/get1_off.png";
	public static final String IMG_STAMP_1_OFF_PREVIEW = PROTOCOL+PREVIEW_SERVER+"and/img/get1_off.png";
	public static final String IMG_STAMP_2_ON = PROTOCOL+SERVER+"and/img/get2.png";
	public static final String IMG_STAMP_2_ON_PREVIEW = PROTOCOL+PREVIEW_SERVER+"and/img/get2.png";
	public static final String IMG_STAMP_2_OFF = PROTOCOL+SERVER+"and/img/get2_off.png";
	public static final String IMG_STAMP_2_OFF_PREVIEW = PROTOCOL+PREVIEW_SERVER+"and/img/get2_off.png";
	public static final String IMG_STAMP_3_ON = PROTOCOL+SERVER+"and/img/get3.png";
	public static final String IMG_STAMP_3_ON_PREVIEW = PROTOCOL+PREVIEW_SERVER+"and/img/get3.png";
	public static final String IMG_STAMP_3_OFF = PROTOCOL+SERVER+"and/img/get3_off.png";
	public static final String IMG_STAMP_3_OFF_PREVIEW = PROTOCOL+PREVIEW_SERVER+"and/img/get3_off.png";
	public static final String IMG_STAMP_4_ON = PROTOCOL+SERVER+"and/img/get4.png";
	public static final String IMG_STAMP_4_ON_PREVIEW = PROTOCOL+PREVIEW_SERVER+"and/img/get4.png";
	public static final String IMG_STAMP_4_OFF = PROTOCOL+SERVER+"and/img/get4_off.png";
	public static final String IMG_STAMP_4_OFF_PREVIEW = PROTOCOL+PREVIEW_SERVER+"and/img/get4_off.png";
	
	
	
	public static final String ToyotaMotorThailandUrl = "http://www.carmaker.example/";
	public static final String BangkokInternationalMotorShowUrl = "http://www.bangkokmotorshowgroup.com/bangkokmotorshow/";
	
	public static final String FACEBOOKAPP_SHARE_URL = "http://stamp-app.example/lp/";
	public static final String FACEBOOKAPP_STRING = "https://play.google.com/store/apps/details?id=com.facebook.katana";
	
	public static final String CHECKY_URL_FLG = "http://checky.cloudapp.net";
	/**
	 * Starts with "&" because it is appended to check-in URLs that already carry a "?pid=" query.
	 * For example, IMG_SPECIAL plus this gives pid=205 followed by &cid=.
	 */
	public static final String CHECKY_URL_CID = "&cid=CHECKY_CID_PLACEHOLDER";
}
