/*
 * Takes the marker id straight from the location's id.
 */
package net.obriro.android.map.marker;

import net.obriro.android.api.model.CBLocation;

public class CBLocationMarkerId extends CBMarkerId
{
	public CBLocationMarkerId(CBLocation location)
	{
		super(location.getId());
	}
}
