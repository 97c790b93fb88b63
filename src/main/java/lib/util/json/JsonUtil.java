package lib.util.json;

import com.google.gson.Gson;

/** The app's JSON helper (Gson); lib.json.util.JsonUtils and JsonParser are the same. */
public class JsonUtil {
	private static final Gson gson = new Gson();

	public static String toJson(Object o) {
		return gson.toJson(o);
	}

	/** null when json is null or not valid for the class. */
	public static <T> T fromJson(String json, Class<T> cls) {
		try {
			return gson.fromJson(json, cls);
		} catch (RuntimeException e) {
			return null;
		}
	}
}
