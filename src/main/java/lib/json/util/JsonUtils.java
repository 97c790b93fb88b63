package lib.json.util;

/**
 * Adds no members, so its calls use JsonUtil's single Gson instance.
 */
public class JsonUtils extends lib.util.json.JsonUtil {
}
