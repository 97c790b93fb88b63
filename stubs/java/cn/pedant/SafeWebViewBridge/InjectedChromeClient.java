// Stand-in for SafeWebViewBridge (pedant, cn.pedant.SafeWebViewBridge), which has no Maven artifact:
// the WebChromeClient that injects a Java class's public static methods into the page as a script
// object, without addJavascriptInterface. Each injected call goes to Java through prompt() as JSON
// {method, types, args}; onJsPrompt runs the matching static method (its first parameter is the
// WebView; then String "S", number "N", boolean "B" or JSONObject "O" arguments) and answers
// {"code": 200, "result": ...}, which the script returns to the caller.
package cn.pedant.SafeWebViewBridge;

import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public class InjectedChromeClient extends WebChromeClient {
    private final String injectedName;
    private final Map<String, Method> methods = new HashMap<>();
    private final String preloadJs;
    private boolean injected;

    public InjectedChromeClient(String injectedName, Class<?> injectedCls) {
        this.injectedName = injectedName;
        StringBuilder names = new StringBuilder();
        for (Method method : injectedCls.getDeclaredMethods()) {
            String sign = sign(method);
            if (method.getModifiers() != (Modifier.PUBLIC | Modifier.STATIC) || sign == null) continue;
            methods.put(sign, method);
            names.append(names.length() == 0 ? "" : ",").append('"').append(method.getName()).append('"');
        }
        preloadJs = "javascript:(function(w){if(w." + injectedName + ")return;var o={};"
                + "[" + names + "].forEach(function(n){o[n]=function(){"
                + "var a=Array.prototype.slice.call(arguments,0),t=[];"
                + "for(var i=0;i<a.length;i++){var v=typeof a[i];"
                + "t.push(v=='string'?'S':v=='number'?'N':v=='boolean'?'B':'O');}"
                + "var r=JSON.parse(prompt(JSON.stringify({method:n,types:t,args:a})));"
                + "if(r.code!=200)throw '" + injectedName + " call error, '+r.result;return r.result;};});"
                + "w." + injectedName + "=o;})(window)";
    }

    /**
     * Accepts only String, numeric, boolean and JSONObject parameters after the WebView.
     * SafeWebViewBridge also passes a page function to Java as a JsCallback parameter. This stub
     * has no such callback type, and its script types a function argument as 'O' like any other
     * object.
     */
    private static String sign(Method method) {
        Class<?>[] params = method.getParameterTypes();
        if (params.length == 0 || params[0] != WebView.class) return null;
        StringBuilder sign = new StringBuilder(method.getName());
        for (int i = 1; i < params.length; i++) {
            Class<?> p = params[i];
            if (p == String.class) sign.append("_S");
            else if (p == int.class || p == long.class || p == float.class || p == double.class) sign.append("_N");
            else if (p == boolean.class) sign.append("_B");
            else if (p == JSONObject.class) sign.append("_O");
            else return null;
        }
        return sign.toString();
    }

    private String call(WebView view, String json) {
        try {
            JSONObject call = new JSONObject(json);
            JSONArray types = call.getJSONArray("types");
            JSONArray args = call.getJSONArray("args");
            StringBuilder sign = new StringBuilder(call.getString("method"));
            for (int i = 0; i < types.length(); i++) sign.append('_').append(types.getString(i));
            Method method = methods.get(sign.toString());
            if (method == null) return answer(500, JSONObject.quote("no method " + sign + " in " + injectedName));
            Class<?>[] params = method.getParameterTypes();
            Object[] values = new Object[params.length];
            values[0] = view;
            for (int i = 1; i < params.length; i++) {
                Class<?> p = params[i];
                if (args.isNull(i - 1)) values[i] = null;
                else if (p == int.class) values[i] = args.getInt(i - 1);
                else if (p == long.class) values[i] = args.getLong(i - 1);
                else if (p == float.class) values[i] = (float) args.getDouble(i - 1);
                else if (p == double.class) values[i] = args.getDouble(i - 1);
                else if (p == boolean.class) values[i] = args.getBoolean(i - 1);
                else if (p == JSONObject.class) values[i] = args.getJSONObject(i - 1);
                else values[i] = args.getString(i - 1);
            }
            Object result = method.invoke(null, values);
            String text = result == null ? "null"
                    : result instanceof String ? JSONObject.quote((String) result)
                    : result instanceof Number || result instanceof Boolean || result instanceof JSONObject
                    || result instanceof JSONArray ? result.toString() : JSONObject.quote(result.toString());
            return answer(200, text);
        } catch (Exception e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            return answer(500, JSONObject.quote(String.valueOf(cause.getMessage())));
        }
    }

    private static String answer(int code, String result) {
        return "{\"code\": " + code + ", \"result\": " + result + "}";
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        result.confirm();
        return true;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // inject again after each new page has started, once it is far enough along to run scripts
        if (newProgress <= 25) {
            injected = false;
        } else if (!injected) {
            view.loadUrl(preloadJs);
            injected = true;
        }
        super.onProgressChanged(view, newProgress);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        result.confirm(call(view, message));
        return true;
    }
}
