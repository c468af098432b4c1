/*
 * Uses the label's hash code, as text, for the marker id.
 */
package net.obriro.android.map.marker;

import net.obriro.android.api.model.CBMapLabel;

public class CBMapLabelMarkerId extends CBMarkerId
{
	public CBMapLabelMarkerId(CBMapLabel label)
	{
		super(String.valueOf(label.hashCode()));
	}
}
