/*
 * Groups points into clusters in two phases: a seeding pass links each point with its neighbors
 * within initialDistance, then rounds that empty every cluster, give each point to the nearest
 * centroid within distance, and move each non-empty centroid to its members' mean. Rounds end
 * after maxIterations, once no centroid moves more than maxCentroidShift, or when cancel is
 * called, in which case null is returned. Points' parent links are rewritten along the way, so
 * after a run they reflect the final assignment.
 */
package net.obriro.android.map.cluster;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

import net.obriro.android.util.GeoUtils;

public class CBClusterer
{
	/**
	 * Volatile, and set by a method that is not synchronized, so cancel from another thread is
	 * seen between rounds of a running cluster call; each run resets it.
	 */
	private volatile boolean mCancelled = false;

	// Creates an initial set of clusters, by examining the nearest neighbors of
	// the input list of clusterables.
	private final List<CBCluster> initializeClusters(List<? extends CBClusterable> clusterables, double distance)
	{
		List<CBCluster> lClusters = new ArrayList<>(clusterables.size());

		CBCluster lCluster = null;
		CBClusterable lSource, lTarget;
		double lTargetDistance;
		for (int i = 0; i < clusterables.size(); i++)
		{
			lSource = clusterables.get(i);
			lSource.setParentCluster(null);
			lCluster = null;

			for (int j = i+1; j < clusterables.size(); j++)
			{
				lTarget = clusterables.get(j);
				lTarget.setParentCluster(null);

				lTargetDistance = GeoUtils.euclideanDistance(lSource.getLatitude(), lSource.getLongitude(),
						lTarget.getLatitude(), lTarget.getLongitude());
				// Inclusive limit; the cluster is only created when a first neighbor is found, so
				// an isolated point seeds nothing.
				if (Double.compare(lTargetDistance, distance) <= 0)
				{
					if (lCluster == null)
					{
						lCluster = new CBCluster();
						lCluster.add(lSource);
						lSource.setParentCluster(lCluster);
					}

					lCluster.add(lTarget);
					lTarget.setParentCluster(lCluster);

					// Remove the neighbor from the list so it isn't clustered again;
					// the next element now sits at the same index
					clusterables.remove(j);
					j--;
				}
			}

			if (lCluster != null && lCluster.getCount() > 1)
			{
				Location lCenter = lCluster.getCenter();
				lCluster.set(lCenter.getLatitude(), lCenter.getLongitude());
				lClusters.add(lCluster);
			}
		}

		return lClusters;
	}

	public final synchronized List<CBCluster> cluster(List<? extends CBClusterable> clusterables,
													  double initialDistance, double distance,
													  double maxCentroidShift, int maxIterations)
	{
		mCancelled = false;

		// Create a copy, so we can use destructive techniques to speed up processing
		List<CBClusterable> lCopy = new ArrayList<>(clusterables);

		// Only this copy is shrunk by initializeClusters; the rounds below walk the caller's full
		// list so every point is considered.
		List<CBCluster> lClusters = initializeClusters(lCopy, initialDistance);

		double[] lShifts = null;

		boolean lContinue = true;
		// Cancellation is checked before each round; with maxIterations 3 the loop ends after
		// round 2, and with 1 or less it ends after round 0.
		for (int i = 0; !mCancelled && lContinue; i++)
		{
			clearClusters(lClusters);

			cluster(clusterables, lClusters, distance);

			lShifts = updateClusters(lClusters);

			// Stop if we've hit the maximum number of iterations
			lContinue = i < maxIterations-1;

			// Stop if none of the centroids have shifted by more the
			// specified amount
			if (lContinue && !Double.isNaN(maxCentroidShift))
			{
				// Passing NaN as maxCentroidShift skips this test; otherwise another round runs
				// only if some shift is strictly greater, e.g. a limit of 0.001 with shifts
				// {0.0005, 0.002} continues.
				lContinue = false;
				for (int j = 0; j < lShifts.length; j++)
				{
					if (Double.compare(maxCentroidShift, lShifts[j]) < 0)
					{
						lContinue = true;
						break;
					}
				}
			}
		}

		return mCancelled ? null : lClusters;
	}

	private final void cluster(List<? extends CBClusterable> clusterables, List<? extends CBCluster> clusters, double distance)
	{
		CBCluster lCluster;
		CBClusterable lClusterable;
		double lCentroidDistance, lMinimumDistance, lLatitude, lLongitude;
		for (int i = 0; i < clusterables.size(); i++)
		{
			lClusterable = clusterables.get(i);
			lLatitude = lClusterable.getLatitude();
			lLongitude = lClusterable.getLongitude();

			// Set this as an unrealistically high number to enable
			// use of Double.compare
			lMinimumDistance = Float.MAX_VALUE;

			lCluster = null;
			for (int j = 0; j < clusters.size(); j++)
			{
				CBCluster lAnyCluster = clusters.get(j);
				lCentroidDistance = GeoUtils.euclideanDistance(lAnyCluster.getLatitude(), lAnyCluster.getLongitude(),
						lLatitude, lLongitude);

				// A cluster must be strictly within distance and nearer than any earlier one, so
				// on a tie the earlier cluster wins; a point near no centroid stays unassigned.
				if (Double.compare(lCentroidDistance, distance) < 0 && Double.compare(lCentroidDistance, lMinimumDistance) < 0)
				{
					lMinimumDistance = lCentroidDistance;
					lCluster = lAnyCluster;
				}
			}

			if (lCluster != null)
			{
				lCluster.add(lClusterable);
				lClusterable.setParentCluster(lCluster);
			}
		}
	}

	private final double[] updateClusters(List<? extends CBCluster> clusters)
	{
		double[] lShifts = new double[clusters.size()];

		CBCluster lCluster;
		Location lCenter;
		for (int i = 0; i < lShifts.length; i++)
		{
			lCluster = clusters.get(i);
			// Empty clusters keep their position and a shift of 0, so they never prolong the loop,
			// and they stay in the returned list.
			if (lCluster.getCount() == 0)
			{
				continue;
			}
			lCenter = lCluster.getCenter();
			lShifts[i] = GeoUtils.euclideanDistance(lCluster.getLatitude(), lCluster.getLongitude(),
					lCenter.getLatitude(), lCenter.getLongitude());
			lCluster.set(lCenter.getLatitude(), lCenter.getLongitude());
		}

		return lShifts;
	}

	public final void cancel()
	{
		mCancelled = true;
	}

	public final void clearClusters(List<? extends CBCluster> clusters)
	{
		// Unlinks each member's parent before emptying the cluster, so no point keeps referring to
		// a cluster that no longer lists it.
		for (CBCluster lCluster : clusters)
		{
			for (CBClusterable lClusterable : lCluster.getClusterables())
			{
				lClusterable.setParentCluster(null);
			}

			lCluster.clear();
		}
	}
}
