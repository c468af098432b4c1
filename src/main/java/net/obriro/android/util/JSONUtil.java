/*
 * Copies every key of one JSONObject into another, overwriting same-named keys; a null or empty
 * source does nothing, and keys whose opt value is null are skipped.
 */
package net.obriro.android.util;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class JSONUtil {

	public static final void addAll(JSONObject jsonSrc, JSONObject jsonDest) throws JSONException {
		if (jsonSrc == null || jsonSrc.length() < 1) return;
		
		Iterator<String> itKeys = jsonSrc.keys();
		
		while (itKeys.hasNext()) {
			String name = itKeys.next();
			Object value = jsonSrc.opt(name);
			if (value != null) {
				jsonDest.put(name, value);
			}
		}
	}
}
