/*
 * Builds a new standard banner for a placement, makes it the layout's only child and then starts
 * its ad request. Every call makes a fresh view, so calling it again swaps the old banner for a
 * new one.
 */
package net.mivorio.dev5592.app303681;

import android.app.Activity;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdLoader
{
	// Puts the banner for this placement in the layout, in place of whatever it showed before.
	public static void loadAd(Activity activity, LinearLayout layout, AdConfig.Placement placement)
	{
		AdView adView = new AdView(activity);
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId(placement.unitId);

		layout.removeAllViews();
		layout.addView(adView);

		adView.loadAd(new AdRequest.Builder().build());
	}
}
