/*
 * Contract for event sections rendered both as JSON and as string properties.
 */
package net.obriro.android.log.event;

import java.util.Map;

import org.json.JSONObject;

public interface CBEventData
{
	public JSONObject toJSONObject();
	public Map<String, String> toPropertiesMap();
}
