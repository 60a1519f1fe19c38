/*
 * Stand-in for the ad network's banner view (AdMob is not rebuilt here): just the members the
 * app's AdLoader calls. It shows a plain box with the word "Ad" and fetches nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView
{
	private String adUnitId;

	public AdView(Context context)
	{
		super(context);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.rgb(0x21, 0x21, 0x21));
		setBackgroundColor(Color.rgb(0xFF, 0xE0, 0x82));
	}

	/**
	 * Repeat calls are allowed here, while the SDK's AdView throws IllegalStateException once a
	 * size is set.
	 */
	public void setAdSize(AdSize adSize)
	{
		float density = getResources().getDisplayMetrics().density;
		setMinWidth((int)(adSize.getWidth() * density));
		setMinHeight((int)(adSize.getHeight() * density));
	}

	public void setAdUnitId(String adUnitId)
	{
		this.adUnitId = adUnitId;
	}

	public String getAdUnitId()
	{
		return adUnitId;
	}

	// Nothing is fetched: the box stays as it is.
	public void loadAd(AdRequest request)
	{
	}
}
