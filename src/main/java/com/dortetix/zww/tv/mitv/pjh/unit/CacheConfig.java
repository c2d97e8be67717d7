/*
 * Stores a few app settings in one private shared-preferences file, opened lazily on first access
 * from the context that ViewUtils supplies. Each getter opens the file if needed and returns the
 * stored value or a fixed default. Each setter opens it on the caller's thread, then writes on a
 * new thread with apply().
 */
package com.dortetix.zww.tv.mitv.pjh.unit;

import android.content.Context;
import android.content.SharedPreferences;

import com.dortetix.zww.tv.mitv.util.ViewUtils;

public class CacheConfig {
	
	private static final String FILE_NAME = "PreferenceSet";
	/**
	 * Shared by all accessors and set once by initSettings, so ViewUtils.getContext() must return
	 * a usable context before the first get or set.
	 */
	private static SharedPreferences settings;
	private static final String FirstLogin = "first_login";
	private static final String PIX_WIDTH = "pix_width";
	private static final String PIX_HEIGHT = "pix_height";
	private static final String Bg_Mic = "bg_mic";
	private static final String Sound = "sound";
	private static final String RegionVersion = "regions_version";
	private static final String RegionPrice = "region_price";
	private static final String Customer_Url = "customer_url";


	/**
	 * When a key is unset, the background and sound switches read true, first_login reads false,
	 * and the string keys read an empty string.
	 */
	public static boolean getBg_Mic(){
		initSettings();
		return settings.getBoolean(Bg_Mic, true);
	}
	public static void setBg_Mic(final Boolean isOpen){
		initSettings();
		// The write is queued from a separate thread, so the setter returns before the editor sees
		// it, and a getter called right after may still return the old value. The same pattern
		// holds for every setter below.
		new Thread(){
			@Override
			public void run() {
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean(Bg_Mic, isOpen);
				editor.apply();
			}
		}.start();

	}

	public static boolean getSound(){
		initSettings();
		return settings.getBoolean(Sound, true);
	}
	public static void setSound(final Boolean isOpen){
		initSettings();
		new Thread(){
			@Override
			public void run() {
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean(Sound, isOpen);
				editor.apply();
			}
		}.start();

	}

	public static boolean getFirstLogin(){
		initSettings();
		return settings.getBoolean(FirstLogin, false);
	}
	public static void setFirstLogin(final Boolean isFirst){
		initSettings();
		new Thread(){
			@Override
			public void run() {
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean(FirstLogin, isFirst);
				editor.apply();
			}
		}.start();

	}

	public static String getRegionPrice(){
		initSettings();
		return settings.getString(RegionPrice, "");
	}
	public static void setRegionPrice(final String price){
		initSettings();
		new Thread(){
			@Override
			public void run() {
				SharedPreferences.Editor editor = settings.edit();
				editor.putString(RegionPrice,price);
				editor.apply();
			}
		}.start();

	}

	public static String getRegionVersion(){
		initSettings();
		return settings.getString(RegionVersion, "");
	}
	public static void setRegionVersion(final String version){
		initSettings();
		new Thread(){
			@Override
			public void run() {
				SharedPreferences.Editor editor = settings.edit();
				editor.putString(RegionVersion,version);
				editor.apply();
			}
		}.start();

	}
	public static String getCustomerUrl(){
		initSettings();
		return settings.getString(Customer_Url, "");
	}
	public static void setCustomerUrl(final String url){
		initSettings();
		new Thread(){
			@Override
			public void run() {
				SharedPreferences.Editor editor = settings.edit();
				editor.putString(Customer_Url,url);
				editor.apply();
			}
		}.start();

	}


	/**
	 * Only a call that finds settings null opens the file; later calls reuse the same object.
	 */
	private static void initSettings(){
		if (settings==null){
			settings = ViewUtils.getContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		}
	}
}
