/*
 * Holds the latitude, longitude and owning cluster shared by points and clusters that take part in
 * clustering; coordinates start at 0.0 and the parent starts null until a clusterer assigns one.
 */
package net.obriro.android.map.cluster;

public abstract class CBBaseClusterable implements CBClusterable
{
	private double mLatitude = 0.0;
	private double mLongitude = 0.0;

	private CBCluster mParentCluster = null;

	public final double getLatitude()
	{
		return mLatitude;
	}

	public final void setLatitude(double latitude)
	{
		mLatitude = latitude;
	}

	public final double getLongitude()
	{
		return mLongitude;
	}

	public final void setLongitude(double longitude)
	{
		mLongitude = longitude;
	}

	@Override
	public void setParentCluster(CBCluster cluster)
	{
		mParentCluster  = cluster;
	}

	public final CBCluster getParentCluster()
	{
		return mParentCluster;
	}
}
