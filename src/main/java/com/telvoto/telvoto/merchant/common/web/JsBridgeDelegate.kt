/*
 * Exposes the @JavascriptInterface methods of any object to page scripts through one
 * native(methodName, request) entry point. Each call finds the target method by reflection and
 * caches an Executor that holds it with a Gson type for Request of its first parameter. It then
 * parses the JSON request and invokes the method. When a callbackId was sent, it posts the result,
 * or the first item of a returned Observable, to window.$mobile.callback on the main thread.
 */
package com.telvoto.telvoto.merchant.common.web

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import io.reactivex.Observable
import java.lang.reflect.Method
import java.util.HashMap
import java.util.TreeMap

/**
 * 原生与HTML5 交互接口
 */
class JsBridgeDelegate(
        private val webView: WebView,
        private val jsBridge: Any
) {

    /**
     * JavaScript interface calls arrive off the UI thread, so replies are posted through this
     * main-looper handler because evaluateJavascript needs the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * 缓存方法执行器，避免重复反射查找
     */
    private val methods = HashMap<String, Executor?>()
    private val gson = Gson()

    /**
     * 供平台调用
     * 原生提供的方法
     *
     * @param methodName 方法名
     * @param request 请求JSON Request(callbackId, params)
     */
    @JavascriptInterface
    fun native(methodName: String, request: String) {
        try {
            val executor = methods.getOrPut(methodName) {
                buildExecutor(methodName)
            } ?: return
            // The token makes params arrive as the method's own parameter type. For example, a
            // String parameter parses as Request<String>.
            val req = gson.fromJson<Request<Any>>(request, executor.requestType.type)
            // Only one argument is ever passed; for methods with no parameters, params is ignored.
            val result = if (executor.hasParam) {
                executor.method.invoke(jsBridge, req.params)
            } else {
                executor.method.invoke(jsBridge)
            }
            // Only the first item of an Observable is sent back. A null plain result sends no
            // callback.
            if (result is Observable<*>) {
                (result as Observable<Any>)
                        .take(1)
                        .subscribe({ data -> callback(req, data) })
            } else if (result != null) callback(req, result)
        } catch (e: Exception) {
            // Lookup, JSON or invocation failures are printed and swallowed, so the page gets no
            // callback.
            e.printStackTrace()
        }
    }

    private fun parseRequest(request: String, type: TypeToken<*>): Request<Any?> {
        @Suppress("UNCHECKED_CAST")
        return gson.fromJson<Request<*>>(request, type.type) as Request<Any?>
    }

    /**
     * 调用JS提供的回调方法
     *
     * @param data 回传给JS的数据
     */
    private fun callback(request: Request<Any?>, data: Any) {
        // Without a callbackId the page expects no reply.
        if (request.id.isNullOrEmpty()) return
        handler.post {
            // TreeMap puts callbackId before params. For example, id "7" and data "ok" run
            // window.$mobile.callback({"callbackId":"7","params":"ok"}).
            val json = TreeMap<String, Any?>()
            json["callbackId"] = request.id
            json["params"] = data
            val dataJson = gson.toJson(json)
            webView.evaluateJavascript("window.\$mobile.callback($dataJson)") { }
        }
    }

    /**
     * 方法查找，用于提升性能
     * 创建方法Executor执行器，用于解析请求与响应
     */
    private fun buildExecutor(methodName: String): Executor? {
        // Searches public methods, inherited ones included, and takes the first annotated match
        // for an overloaded name.
        val function = jsBridge.javaClass.methods.find {
            it.name == methodName && it.getAnnotation(JavascriptInterface::class.java) != null
        }
        function?.let {
            // A method with no parameters gets Unit as its request param type.
            val type = it.parameterTypes.firstOrNull() ?: Unit::class.java
            // Primitives are swapped for their wrapper classes, so an int parameter yields
            // Request<Integer>.
            val paramType = if (type.isPrimitive) {
                getPrimitiveClass(type.name)
            } else {
                type
            }
            val tokenType = TypeToken.getParameterized(Request::class.java, paramType)
            return Executor(function, tokenType)
        }
        return null
    }

    /**
     * Called only for primitive types. Other names throw, and native then catches the exception.
     */
    private fun getPrimitiveClass(typeName: String) = when (typeName) {
        "int" -> Int::class.javaObjectType
        "long" -> Long::class.javaObjectType
        "short" -> Short::class.javaObjectType
        "float" -> Float::class.javaObjectType
        "double" -> Double::class.javaObjectType
        "byte" -> Byte::class.javaObjectType
        "boolean" -> Boolean::class.javaObjectType
        "char" -> Char::class.javaObjectType
        "void" -> Void::class.java
        else -> throw IllegalArgumentException("Not primitive type : $typeName")
    }

    /**
     * The JSON key callbackId maps to id; params keeps its name.
     */
    private data class Request<out T>(
            @SerializedName("callbackId")
            val id: String?,
            val params: T
    )

    /**
     * @param method 被调用的方法
     * @param requestType 请求的参数类型
     */
    private class Executor(
            val method: Method,
            val requestType: TypeToken<*>
    ) {
        val hasParam: Boolean = method.parameterTypes.isNotEmpty()
    }
}
