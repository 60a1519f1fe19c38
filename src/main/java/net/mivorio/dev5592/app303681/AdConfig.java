/*
 * Names the places where ads show, each with the ad unit id its banner requests.
 */
package net.mivorio.dev5592.app303681;

public class AdConfig
{
	// Where an ad shows, with its ad unit.
	public enum Placement
	{
		CONTENT("YOUR_CONTENT_AD_UNIT_ID");

		public final String unitId;

		Placement(String unitId)
		{
			this.unitId = unitId;
		}
	}
}
