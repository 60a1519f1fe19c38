/*
 * Checks the launcher against SCREENS: the same count, each position titled by that screen's
 * _activity_title string, and each tap starting that screen's class. The positions line up only if
 * the manifest declares the screens in SCREENS order.
 */
package net.mivorio.dev5592.app303681;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest
{
	@Test
	public void listsEveryScreenByTitleAndATapOpensIt()
	{
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView)launcher.findViewById(R.id.list);

		assertEquals(TimelineScreenTest.SCREENS.length, list.getCount());

		for (int i = 0; i < list.getCount(); i++)
		{
			String screen = TimelineScreenTest.SCREENS[i];
			int titleId = launcher.getResources().getIdentifier(screen + "_activity_title", "string", launcher.getPackageName());

			assertEquals(launcher.getString(titleId), list.getItemAtPosition(i));

			// Each tap's intent is taken off the queue before the next tap, so
			// getNextStartedActivity returns the one this tap started.
			list.performItemClick(null, i, i);
			Intent opened = shadowOf(launcher).getNextStartedActivity();
			assertEquals(launcher.getPackageName() + "." + screen, opened.getComponent().getClassName());
		}
	}
}
