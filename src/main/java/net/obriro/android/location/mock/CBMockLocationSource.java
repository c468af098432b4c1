/*
 * Source the mock provider pulls from, once per update round and again for last-location queries.
 */
package net.obriro.android.location.mock;

import android.location.Location;

public interface CBMockLocationSource {

	Location getLocation();

	Location getLastLocation();
}
