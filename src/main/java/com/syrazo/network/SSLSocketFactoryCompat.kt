/*
 * Wraps an SSLSocketFactory so that every socket it creates passes through enableTls12 before it
 * is returned. Cipher-suite queries and socket creation are forwarded to the delegate. The
 * no-argument constructor builds the delegate from a fresh TLS SSLContext, and the other
 * constructor wraps a given factory.
 */
package com.syrazo.network

import android.os.Build

import java.net.InetAddress
import java.net.Socket

import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

internal class SSLSocketFactoryCompat : SSLSocketFactory {

    private companion object {
        /**
         * The single protocol enabled on affected devices, which replaces whatever protocols the
         * socket had enabled.
         */
        val TLS_V12_ONLY = arrayOf("TLSv1.2")
    }

    private val delegate: SSLSocketFactory

    constructor() {
        //ssl config
        val customContext = SSLContext.getInstance("TLS")
        // Null arguments make the context use the platform's default key managers, trust managers
        // and random source.
        customContext.init(null, null, null)
        delegate = customContext.socketFactory
    }

    constructor(delegate: SSLSocketFactory) {
        this.delegate = delegate
    }

    override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites

    override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites

    // API 16..19 support TLS 1.2 but do not enable it by default
    private fun enableTls12(socket: Socket): Socket {
        // Sockets on other API levels, and non-SSL sockets, are returned unchanged.
        if (Build.VERSION.SDK_INT in Build.VERSION_CODES.JELLY_BEAN..Build.VERSION_CODES.KITKAT && socket is SSLSocket) {
            socket.enabledProtocols = TLS_V12_ONLY
        }
        return socket
    }

    /**
     * This overload layers TLS over an existing socket, and autoClose is passed straight to the
     * delegate.
     */
    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket =
            enableTls12(delegate.createSocket(s, host, port, autoClose))

    override fun createSocket(host: String, port: Int): Socket =
            enableTls12(delegate.createSocket(host, port))

    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
            enableTls12(delegate.createSocket(host, port, localHost, localPort))

    override fun createSocket(host: InetAddress, port: Int): Socket =
            enableTls12(delegate.createSocket(host, port))

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
            enableTls12(delegate.createSocket(address, port, localAddress, localPort))

}
