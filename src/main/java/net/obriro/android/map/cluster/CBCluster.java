/*
 * A cluster is itself a clusterable, so its own coordinates, set through set, are a stored
 * position kept apart from its members. Members sit in a list handed out only as a read-only view,
 * and getCenter averages their coordinates so a clusterer can move the cluster onto its members'
 * mean.
 */
package net.obriro.android.map.cluster;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class CBCluster extends CBBaseClusterable
{
	private static int ID_GENERATOR = 0;

	private final int mId;
	private final Collection<CBClusterable> mClusterables;

	public CBCluster()
	{
		// Pre-increment makes the first id 1; the counter is static, so ids keep rising across
		// every cluster created.
		mId = ++ID_GENERATOR;

		mClusterables = new ArrayList<>();
	}

	public final int getId()
	{
		return mId;
	}

	public final void set(double latitude,
						  double longitude)
	{
		setLatitude(latitude);
		setLongitude(longitude);
	}

	public final void add(CBClusterable cluster)
	{
		mClusterables.add(cluster);
	}

	public final void remove(CBClusterable cluster)
	{
		mClusterables.remove(cluster);
	}

	public final Collection<CBClusterable> getClusterables()
	{
		return Collections.unmodifiableCollection(mClusterables);
	}

	public final int getCount()
	{
		return mClusterables.size();
	}

	public final void clear()
	{
		mClusterables.clear();
	}

	public final Location getCenter()
	{
		Location lCenter = null;
		if (mClusterables != null)
		{
			lCenter = new Location((String) null);

			int lSize = mClusterables.size();
			// With no members the Location keeps its default coordinates rather than dividing by a
			// size of zero; members at (10, 20) and (12, 24) give a center of (11, 22).
			if (lSize > 0)
			{
				double lLatitude = 0;
				double lLongitude = 0;
				for (CBClusterable lClusterable : mClusterables)
				{
					lLatitude += lClusterable.getLatitude();
					lLongitude += lClusterable.getLongitude();
				}

				lCenter.setLatitude(lLatitude / lSize);
				lCenter.setLongitude(lLongitude / lSize);
			}
		}

		return lCenter;
	}
}
