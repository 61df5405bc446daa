/*
 * Build-wide constants for store choice, promo flags, support name and output folder, plus Play
 * Store market links for this package and its Pro variant.
 */
package com.pellevan.XnBoothBase;

import android.app.Activity;
import android.net.Uri;

public class Config
{
	public static final int Store = 0;
	public static final int STORE_GPLAY = 0;
	public static final int STORE_AMAZON = 1;
	public static final int STORE_SAMSUNG = 2;
	public static boolean isPro	= false;
	public static final boolean hasPromo = true;
	public static final boolean otherPromo	= true;
	public static final boolean hasPromoButton	= true;	
	public static final String promoCode = "PROMO_CODE";
	public static final String APP_SUPPORT = "XnBooth Support";
	public static final String OUTPUT_FOLDER = "XnBooth";	
	
	public static Uri marketLink(Activity a)
	{
		return Uri.parse("market://details?id="+a.getPackageName());
	}

	public static Uri marketLinkForPro(Activity a)
	{
		// The Pro link appends Pro to the package name, e.g. com.pellevan.XnBooth gives
		// com.pellevan.XnBoothPro.
		return Uri.parse("market://details?id="+a.getPackageName()+"Pro");
	}	
}
