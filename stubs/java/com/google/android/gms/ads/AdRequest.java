/* Stand-in for the ad network's ad request (see AdView): an empty request. */
package com.google.android.gms.ads;

public final class AdRequest
{
	private AdRequest()
	{
	}

	public static final class Builder
	{
		public AdRequest build()
		{
			// This always returns an empty request, whereas the SDK's Builder can first add
			// keywords and extras.
			return new AdRequest();
		}
	}
}
