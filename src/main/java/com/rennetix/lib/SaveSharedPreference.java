/*
 * Stores and reads single values of merchant, session, payment and app-version state in the app's
 * default SharedPreferences, with one static setter and getter per key. Each setter opens an
 * editor, puts its values and writes them at once with commit(), whose boolean result is ignored;
 * setters that take several values commit them together. Getters return a fixed default when a key
 * was never written: mostly the empty string, but "-" for description, wallet provider and JSON,
 * and "NA" for Bharat QR data. Keys are the string constants at the top, so two constants with the
 * same text address the same entry.
 */
package com.rennetix.lib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SaveSharedPreference
{
    /**
     * Same key text as PREF_JSON, so setUserName and setJson write one entry and getUserName reads
     * what setJson stored; only the defaults differ, "" here against "-".
     */
    static final String PREF_USER_NAME = "json";
    static final String PREF_USER = "merchant";
    static final String PREF_USER_SESSION = "session";
    static final String PREF_USER_MID = "paypromid";
    static final String PREF_VERSION = "version";
    /**
     * These private keys are reachable only through the methods below.
     */
    private static final String PREF_vpa = "vpa";
    private static final String PREF_amt = "amount";
    private static final String PREF_desc = "desc";
    private static final String PREF_type = "fragmentType";
    private static final String PREF_user = "user";
    private static final String PREF_merchantName = "name";
	private static final String PREF_custNo = "custNo";
    private static final String PREF_wallet = "walletProvider";
    
    /**
     * Used by setModularAppIdVersion and getModularAppIdVersion, a separate entry from
     * PREF_MODULAR_APP_VERSION below.
     */
    private static final String PREF_MODULAR_VERSION = "modularVersion";
    private static final String PREF_BHARAT_QR = "bharatQR_Data";
    private static final String PREF_BHARAT_QR_STATIC = "bharatQR_StaticData";
    
    private static final String PREF_MODULAR_APP_VERSION = "modularAppVersion";
    
    static final String PREF_JSON = "json";
    
    /**
     * Boolean flags that read back as false until first set.
     */
    private static final String PREF_TERMS = "termsFlag";
    private static final String PREF_KIOSK = "kioskFlag";

    
    /**
     * ActiveActivity is passed where a Context is required, so it must be a Context type; the
     * kiosk flag is written synchronously.
     */
    public static void setkioskMode(ActiveActivity activeActivity, boolean flag) {
		SharedPreferences.Editor editor = getSharedPreferences(activeActivity).edit();

        editor.putBoolean(PREF_KIOSK, flag);
        editor.commit();
		
	}
	public static boolean getkioskMode(ActiveActivity activeActivity) {
		return getSharedPreferences(activeActivity).getBoolean(PREF_KIOSK, false);
	}
    
    /**
     * Every accessor goes through here, so all keys live in the one default preferences file of
     * the application.
     */
    static SharedPreferences getSharedPreferences(Context ctx)
    {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }
    
 
    /**
     * Writes under the json key despite the method name; see PREF_USER_NAME.
     */
    public static void setUserName(Context ctx, String userName)
    {
        SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
        editor.putString(PREF_USER_NAME, userName);
        editor.commit();
    }
     
    public static String getUserName(Context ctx)
    {
        return getSharedPreferences(ctx).getString(PREF_USER_NAME, "");
    }
    
    /**
     * Stores the merchant ID under the merchant key; getMerchant reads it back, defaulting to
     * empty.
     */
    public static void setMerchant(Context activeActivity, String merchantId){
    	SharedPreferences.Editor editor = getSharedPreferences(activeActivity).edit();
        editor.putString(PREF_USER, merchantId);
        editor.commit();
    }
    
    public static String getMerchant(Context ctx)
    {
        return getSharedPreferences(ctx).getString(PREF_USER, "");
    }
    
    /**
     * getSessionId returns an empty string until this has been called.
     */
    public static void setSessionId(Activity activeActivity, String sessionId){
    	SharedPreferences.Editor editor = getSharedPreferences(activeActivity).edit();
        editor.putString(PREF_USER_SESSION, sessionId);
        editor.commit();
    }
    
    public static String getSessionId(Context ctx)
    {
        return getSharedPreferences(ctx).getString(PREF_USER_SESSION, "");
    }
    
    
    public static void setPayProMID(Activity activeActivity, String payProMID){
    	SharedPreferences.Editor editor = getSharedPreferences(activeActivity).edit();
        editor.putString(PREF_USER_MID, payProMID);
        editor.commit();
    }
    
    public static String getPayProMID(Context ctx)
    {
        return getSharedPreferences(ctx).getString(PREF_USER_MID, "");
    }
    
    
    public static void setVersionCode(Activity activeActivity, String version){
    	SharedPreferences.Editor editor = getSharedPreferences(activeActivity).edit();
        editor.putString(PREF_VERSION, version);
        editor.commit();
    }
    
    public static String getVersionCode(Context ctx)
    {
        return getSharedPreferences(ctx).getString(PREF_VERSION, "");
    }
    
    /**
     * Writes amount, VPA and description in one commit; amount and description share keys with
     * setAmoutCustPhoneNoDescWallet, so whichever runs last wins.
     */
    public static void setAmoutVPADesc(Activity activeActivity, String amount, String vpa, String desc){
    	SharedPreferences.Editor editor = getSharedPreferences(activeActivity).edit();
        editor.putString(PREF_amt, amount);
        editor.putString(PREF_vpa, vpa);
        editor.putString(PREF_desc, desc);
        editor.commit();
    }
    
    public static String getVPA(Context ctx)
    {
        return getSharedPreferences(ctx).getString(PREF_vpa, "");
    }
    public static String getAmount(Context ctx)
    {
        return getSharedPreferences(ctx).getString(PREF_amt, "");
    }
    public static String getDesc(Context ctx)
    {
        // Unlike most getters here, defaults to "-" when no description was stored.
        return getSharedPreferences(ctx).getString(PREF_desc, "-");
    }
    
    public static void setloggedInUser(Activity activeActivity, String user){
    	SharedPreferences.Editor editor = getSharedPreferences(activeActivity).edit();
        editor.putString(PREF_user, user);
        editor.commit();
    }
    
    public static String getloggedInUser(Activity activeActivity)
    {
        return getSharedPreferences(activeActivity).getString(PREF_user, "");
    }
    
    public static void setFragmentType(Activity activeActivity, String type){
    	SharedPreferences.Editor editor = getSharedPreferences(activeActivity).edit();
        editor.putString(PREF_type, type);
        editor.commit();
    }
    
    public static String getFragmentType(Activity activeActivity)
    {
        return getSharedPreferences(activeActivity).getString(PREF_type, "");
    }
	/**
	 * The boxed Boolean is unboxed for putBoolean, so passing null throws NullPointerException.
	 */
	public static void setTermsFlag(ActiveActivity activeActivity, Boolean termsFlag) {
		SharedPreferences.Editor editor = getSharedPreferences(activeActivity).edit();

        editor.putBoolean(PREF_TERMS, termsFlag);
        editor.commit();
		
	}
	
    public static boolean getTermsFlag(ActiveActivity activeActivity) {
		return getSharedPreferences(activeActivity).getBoolean(PREF_TERMS, false);
	}
	
    public static void setMerchantName(Activity activeActivity, String name){
    	SharedPreferences.Editor editor = getSharedPreferences(activeActivity).edit();
        editor.putString(PREF_merchantName, name);
        editor.commit();
    }
    
    public static String getMerchantName(Context ctx)
    {
        return getSharedPreferences(ctx).getString(PREF_merchantName, "");
    }
    public static String getCustomerMobileNo(Context ctx)
    {
        return getSharedPreferences(ctx).getString(PREF_custNo, "");
    }
    public static String getWalletProvider(Context ctx)
    {
        return getSharedPreferences(ctx).getString(PREF_wallet, "-");
    }
    
    /**
     * Stores the customer phone number under custNo together with amount and description; the
     * wallet provider is set separately with setWalletProvider.
     */
    public static void setAmoutCustPhoneNoDescWallet(Activity activeActivity, String amount, String phoneNo, String desc){
    	SharedPreferences.Editor editor = getSharedPreferences(activeActivity).edit();
        editor.putString(PREF_amt, amount);
        editor.putString(PREF_custNo, phoneNo);
        editor.putString(PREF_desc, desc);
        editor.commit();
    }
    
    /**
     * Overwrites the same entry as setUserName; getJson returns "-" when nothing was written.
     */
    public static void setJson(Activity activeActivity, String json){
    	SharedPreferences.Editor editor = getSharedPreferences(activeActivity).edit();
        editor.putString(PREF_JSON, json);
        editor.commit();
    }
    public static String getJson(Context ctx)
    {
        return getSharedPreferences(ctx).getString(PREF_JSON, "-");
    }
    
    public static void setWalletProvider(Activity activeActivity, String wallet){
    	SharedPreferences.Editor editor = getSharedPreferences(activeActivity).edit();
        editor.putString(PREF_wallet, wallet);
        editor.commit();
    }
    
    public static void setModularAppIdVersion(Activity activeActivity, String modularVersion){
    	SharedPreferences.Editor editor = getSharedPreferences(activeActivity).edit();
        editor.putString(PREF_MODULAR_VERSION, modularVersion);
        editor.commit();
    }
    public static String getModularAppIdVersion(Context ctx)
    {
        return getSharedPreferences(ctx).getString(PREF_MODULAR_VERSION, "");
    }
    
    public static void setModularAppVersion(Activity activeActivity, String modularVersion){
    	SharedPreferences.Editor editor = getSharedPreferences(activeActivity).edit();
        editor.putString(PREF_MODULAR_APP_VERSION, modularVersion);
        editor.commit();
    }
    public static String getModularAppVersion(Context ctx)
    {
        return getSharedPreferences(ctx).getString(PREF_MODULAR_APP_VERSION, "");
    }
    
    /**
     * Takes any Context, unlike most setters here, which take an Activity.
     */
    public static void setBharatQR_Data(Context context,String bharatQR_Data) {
		SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(PREF_BHARAT_QR, bharatQR_Data);
        editor.commit();
	}
    public static String getBharatQR_Data(Context ctx)
    {
        // Missing Bharat QR data reads as "NA" rather than an empty string, while the static
        // bitmap string defaults to empty.
        return getSharedPreferences(ctx).getString(PREF_BHARAT_QR, "NA");
    }
    
    /**
     * Stores whatever string the caller passes for the static QR image.
     */
    public static void setBharatQR_StaticBitmap(Context context,String bitmapString) {
		SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(PREF_BHARAT_QR_STATIC, bitmapString);
        editor.commit();
	}
    public static String getBharatQR_StaticBitmap(Context ctx)
    {
        return getSharedPreferences(ctx).getString(PREF_BHARAT_QR_STATIC, "");
    }
    
}
