/*
 * Gets the theme id from an activity's package-manager entry. Other contexts, or a failed lookup,
 * fall back to the application's theme; zero means none.
 */
package net.mivorio.dev5592.app303681;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

public class ThemeHelper
{
	// The resource id of the theme the screen runs with: its own, else the application's.
	public static int getThemeId(Context context)
	{
		if (context instanceof Activity)
		{
			try
			{
				return context.getPackageManager().getActivityInfo(((Activity)context).getComponentName(), 0).getThemeResource();
			}
			catch(PackageManager.NameNotFoundException nnfe)
			{
			}
		}

		return context.getApplicationInfo().theme;
	}
}
