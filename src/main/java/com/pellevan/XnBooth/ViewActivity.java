/*
 * Free-edition viewer that adds an AdMob banner to the base viewing screen; createAdView builds
 * the banner and starts loading it only when the device allows, and returns null otherwise.
 */
package com.pellevan.XnBooth;

import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class ViewActivity extends com.pellevan.XnBoothBase.ViewActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected View createAdView() {
		AdView adView = null;
		// An ad is created only when the SDK level is above 8 and Play services report SUCCESS.
		if (Build.VERSION.SDK_INT>8) {
			int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
			if (errorCode==ConnectionResult.SUCCESS) {		
				adView = new AdView(this);
				adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		        adView.setAdSize(AdSize.BANNER);
		        adView.loadAd(new AdRequest.Builder().build());
			}
		}		
		return adView;
	}
}
