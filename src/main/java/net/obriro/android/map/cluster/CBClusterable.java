/*
 * Exposes a point's coordinates and the cluster it currently belongs to, if any.
 */
package net.obriro.android.map.cluster;

public interface CBClusterable
{
	double getLatitude();

	double getLongitude();

	void setParentCluster(CBCluster cluster);

	CBCluster getParentCluster();
}
