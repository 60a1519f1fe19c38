/*
 * Subclasses answer the abstract hooks, and onCreate uses them in a fixed order. The content comes
 * first, because the toolbar lookup searches the layout it sets. The toolbar comes next, and its
 * presence decides whether Up can show. A post to the decor view comes last, so onDelayedAdLoad
 * runs on the main thread after creation's current work. onResume logs a screen view each time the
 * screen comes back.
 */
package net.mivorio.dev5592.app303681;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import java.util.Locale;

/**
 * The base of the app's screens. It lays out the screen through its setContentView() hook, makes
 * the layout's Toolbar the action bar, leads Up to the screen's parent, reports each screen view
 * and, once the screen is up, calls onDelayedAdLoad().
 */
public abstract class MivorioActivity extends Activity
{
	/**
	 * The tag on the screen-view log lines; TimelineScreenTest reads the logs by this same
	 * literal.
	 */
	private static final String TAG = "MivorioActivity";

	/**
	 * Answers questions about the screen a helper is asked for.
	 */
	public static class ActivityHelper
	{
		// True when the theme the screen runs with is of this style family: its name holds the word.
		public boolean isParentReachable(Context context, String style)
		{
			// Zero means no theme was found, so there is no name to match. For example, a theme
			// entry named Theme_Dark matches the style "dark".
			int themeId = ThemeHelper.getThemeId(context);

			if (themeId == 0)
				return false;

			String themeName = context.getResources().getResourceEntryName(themeId);

			// Both sides are lowered with Locale.ROOT, so the match ignores case and doesn't
			// change with the device's language.
			return themeName.toLowerCase(Locale.ROOT).contains(style.toLowerCase(Locale.ROOT));
		}
	}

	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// This must run first: the findViewById calls below only see the layout set here.
		setContentView();

		if (getHandleCustomWindowColor())
		{
			getWindow().setStatusBarColor(getColor(R.color.primary_dark));
		}

		if (isToolbarEnabled())
		{
			// When isToolbarEnabled is true, the layout has to contain R.id.toolbar.
			setActionBar(findViewById(R.id.toolbar));

			if (isParentReachable())
			{
				getActionBar().setDisplayHomeAsUpEnabled(true);
			}
		}

		// The posted Runnable waits in the main thread's queue, so onDelayedAdLoad runs only after
		// onCreate has returned.
		getWindow().getDecorView().post(new Runnable()
		{
			@Override
			public void run()
			{
				onDelayedAdLoad();
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// No analytics service here: the screen view goes to the log.
		Log.i(TAG, "Screen view: " + getActivityTypeForAnalytics() + " - " + getActivityTitleForAnalytics());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			navigateUp();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Brings the first parent screen that exists to the front and leaves this one; a detail screen
	 * just leaves.
	 */
	private void navigateUp()
	{
		// A detail screen skips the parents and only finishes, which returns to whatever screen
		// lies under it.
		if (!isDetailActivity())
		{
			// Names are tried in order, and a class that can't be loaded is skipped. If none
			// loads, the screen still finishes.
			for (String className: getParentClassNamesArray())
			{
				try
				{
					Intent intent = new Intent(this, Class.forName(className));
					// CLEAR_TOP with SINGLE_TOP reuses a parent already in the task and drops the
					// screens above it, instead of stacking a new copy.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
					break;
				}
				catch(ClassNotFoundException cnfe)
				{
				}
			}
		}

		finish();
	}

	protected void setToolbarTitle(int titleId)
	{
		setTitle(titleId);

		// This is null when no toolbar was made the action bar; the window title is still set
		// above.
		ActionBar actionBar = getActionBar();

		if (actionBar != null)
		{
			actionBar.setTitle(titleId);
		}
	}

	// Called once the screen is up; screens load their ads again here.
	public void onDelayedAdLoad()
	{
	}
}
