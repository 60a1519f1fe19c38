/*
 * Builds the launcher's list from the app's own manifest: every declared activity except this one,
 * in manifest order, shown by its label. A tap opens the chosen activity by class name.
 * screenClasses and the adapter's titles are filled in the same loop, so one list position indexes
 * both.
 */
package net.mivorio.dev5592.app303681;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: lists the app's timeline screens by title; a tap opens one. It is the parent
 * that R.array.activity_000_classes names.
 */
public class MainActivity extends MivorioActivity
{
	/**
	 * Class names in list order, kept for the click listener, which gets only the position.
	 */
	private final List<String> screenClasses = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.app_name);

		List<String> titles = new ArrayList<String>();
		PackageManager packageManager = getPackageManager();

		// The app looks up its own package here; if the lookup still fails, both lists stay empty
		// and the launcher shows nothing.
		try
		{
			for (ActivityInfo info: packageManager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities)
			{
				// The match is on the full class name, so only the launcher leaves itself out;
				// every other declared activity is listed.
				if (!info.name.equals(getClass().getName()))
				{
					screenClasses.add(info.name);
					titles.add(info.loadLabel(packageManager).toString());
				}
			}
		}
		catch(PackageManager.NameNotFoundException nnfe)
		{
		}

		ListView list = findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// setClassName with the launcher as context resolves the class within this app's
				// package.
				startActivity(new Intent().setClassName(MainActivity.this, screenClasses.get(position)));
			}
		});
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.launcher);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.app_name);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Launcher";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * An empty array: Up from the launcher leads nowhere, and isParentReachable keeps the Up arrow
	 * hidden.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return new String[0];
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
}
