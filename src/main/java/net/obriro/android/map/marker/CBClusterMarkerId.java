/*
 * Builds the marker id from the cluster's simple class name and its members' mean coordinates at
 * six decimals, formatted under Locale.US so the decimal separator does not follow the device
 * locale; clusters sharing a center share an id.
 */
package net.obriro.android.map.marker;

import android.location.Location;

import java.util.Locale;

import net.obriro.android.map.cluster.CBCluster;

public class CBClusterMarkerId extends CBMarkerId
{
    public CBClusterMarkerId(CBCluster cluster)
    {
        // Identified by class name and geographic center rather than cluster ID
        super(buildClusterId(cluster));
    }

    private final static String buildClusterId(CBCluster cluster)
    {
        Location lLocation = cluster.getCenter();
        return String.format(Locale.US, "%1$s(%2$.6f-%3$.6f)", cluster.getClass().getSimpleName(),
                lLocation.getLatitude(), lLocation.getLongitude());
    }
}
