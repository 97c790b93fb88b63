/*
 * Uses the same Gson and statics as JsonUtil; parse passes its arguments straight to fromJson.
 */
package lib.json.util;

public class JsonParser extends lib.util.json.JsonUtil {
	public static <T> T parse(String json, Class<T> cls) {
		return fromJson(json, cls);
	}
}
