/*
 * Picks one Platform implementation per process and exposes hooks for TLS setup, trust management,
 * socket connection and logging. The companion runs findPlatform when it is first loaded and
 * stores the result in a volatile field. get() returns that field and resetPlatform replaces it.
 * The base class is the last fallback: its TLS hooks do nothing, it takes trust from the JVM's
 * default TrustManagerFactory, and it logs through java.util.logging. A chain cleaner is built in
 * three steps: extractTrustManager reads the trust manager, buildTrustRootIndex indexes its
 * accepted issuers, and buildCertificateChainCleaner wraps that index.
 */
package com.brirotro.sdk.platform

import com.brirotro.sdk.http.ClientLogger
import com.brirotro.sdk.http.Protocol2
import com.brirotro.sdk.io.Buffer2
import com.brirotro.sdk.tls.BasicChainCleaner
import com.brirotro.sdk.tls.BasicTrustRootIndex
import com.brirotro.sdk.tls.ChainCleaner
import com.brirotro.sdk.tls.TrustRootIndex
import com.brirotro.sdk.util.ReflectionUtil

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.security.KeyStore
import java.security.Security
import java.util.logging.Level
import java.util.logging.Logger

import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Access to platform-specific features.
 */
open class Platform {
    open fun onHandshakeDone(sslSocket: SSLSocket) {
    }

    open fun configureTlsExtensions(
        sslSocket: SSLSocket, hostname: String?, protocols: List<Protocol2>
    ) {
    }

    open fun configureTrustManager(trustManager: X509TrustManager?) {
    }

    /**
     * The base returns null, so callers get no negotiated protocol name unless an override
     * supplies one.
     */
    open fun getSelectedProtocol(sslSocket: SSLSocket): String? {
        return null
    }

    @Throws(IOException::class)
    open fun connectSocket(socket: Socket, address: InetSocketAddress, connectTimeout: Int) {
        // The timeout is in milliseconds, and by the java.net contract 0 means wait indefinitely.
        socket.connect(address, connectTimeout)
    }

    val platformName: String
        get() = "OkHttp"

    open fun getPlatformTrustManager(): X509TrustManager {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // A null KeyStore makes the factory load the runtime's default trusted certificates.
        factory.init(null as KeyStore?)
        val trustManagers = factory.getTrustManagers()!!
        // The check passes only when there is exactly one trust manager and it is an
        // X509TrustManager; otherwise it throws IllegalStateException and lists the array.
        check(
            !(trustManagers.size != 1 || trustManagers[0] !is X509TrustManager)
        ) { ("Unexpected default trust managers: " + trustManagers.contentToString()) }
        return trustManagers[0] as X509TrustManager
    }

    // Reads the trust manager out of the JDK's internal SSL context via reflection.
    open fun extractTrustManager(sslSocketFactory: SSLSocketFactory): X509TrustManager? {
        return try {
            // On runtimes that lack this internal class, the lookup throws ClassNotFoundException
            // and the method returns null instead of failing.
            val sslContextClass = Class.forName("sun.security.ssl.SSLContextImpl")
            val context = ReflectionUtil.readField(sslSocketFactory, sslContextClass, "context")
                ?: return null
            ReflectionUtil.readField(context, X509TrustManager::class.java, "trustManager")
        } catch (e: ClassNotFoundException) {
            null
        }
    }

    open fun configureSslSocketFactory(sslSocketFactory: SSLSocketFactory) {
    }

    open fun newSSLContext(): SSLContext {
        return SSLContext.getInstance("TLS")
    }

    fun chainCleanerFor(sslSocketFactory: SSLSocketFactory): ChainCleaner {
        // If extraction returns null, this throws IllegalStateException naming the active platform
        // (via toString) and the factory's class.
        val trustManager = extractTrustManager(sslSocketFactory)
            ?: throw IllegalStateException(
                "Unable to extract the trust manager on ${get()}, sslSocketFactory is ${sslSocketFactory.javaClass}"
            )
        return buildCertificateChainCleaner(trustManager)
    }

    open fun buildCertificateChainCleaner(trustManager: X509TrustManager): ChainCleaner {
        return BasicChainCleaner(buildTrustRootIndex(trustManager))
    }

    open fun buildTrustRootIndex(trustManager: X509TrustManager): TrustRootIndex {
        // The accepted-issuer array is spread into varargs, so each issuer becomes one root in the
        // index.
        return BasicTrustRootIndex(*trustManager.acceptedIssuers)
    }

    open fun isCleartextPermitted(hostname: String): Boolean {
        // The base allows cleartext traffic for every host.
        return true
    }

    // Captures the allocation site only when fine logging is enabled.
    open fun stackTraceForCloseable(closer: String): Any? {
        if (logger.isLoggable(Level.FINE)) {
            // The Throwable records the caller's stack now; logCloseableLeak later logs it as the
            // allocation site.
            return Throwable(closer)
        }
        return null
    }

    open fun log(message: String, level: Int = INFO_PRIORITY, t: Throwable? = null) {
        // Only WARN_PRIORITY maps to WARNING, and every other value, for example 4 or 6, logs at
        // INFO.
        val logLevel = if (level == WARN_PRIORITY) Level.WARNING else Level.INFO
        logger.log(logLevel, message, t)
    }

    open fun logCloseableLeak(message: String, stackTrace: Any?) {
        var message = message
        if (stackTrace == null) {
            message += " To see where this was allocated, set the OkHttpClient logger level to FINE: Logger.getLogger(OkHttpClient.class.getName()).setLevel(Level.FINE);"
        }
        // stackTrace must be null or the Throwable returned by stackTraceForCloseable, because of
        // this cast.
        log(message, WARN_PRIORITY, stackTrace as Throwable?)
    }

    /**
     * chainCleanerFor's error message shows this simple class name.
     */
    override fun toString(): String = javaClass.simpleName

    companion object {
        /**
         * Volatile, so a platform set by resetPlatform on one thread is seen by get() on others.
         */
        @Volatile
        private var platform = findPlatform()

        private val logger: Logger = Logger.getLogger(ClientLogger::class.java.getName())

        const val INFO_PRIORITY = 4

        const val WARN_PRIORITY = 5

        val isConscryptPreferred: Boolean
            get() = "Conscrypt" == Security.getProviders()[0].name

        val isOpenJssePreferred: Boolean
            get() = "OpenJSSE" == Security.getProviders()[0].name

        val isBouncyCastlePreferred: Boolean
            get() = System.getProperty("okhttp.platform") == "bouncycastle"

        /**
         * The first non-null buildIfSupported result wins. Android and Java 9 are tried
         * unconditionally, so when either applies, the provider preferences below are never
         * consulted.
         */
        private fun findPlatform(): Platform {
            val context: Platform? = AndroidPlatform.buildIfSupported()
            if (context != null) return context

            val java9 = Java9Platform.buildIfSupported()
            if (java9 != null) return java9

            if (isConscryptPreferred) {
                val conscryptPlatform = ConscryptPlatform.buildIfSupported()
                if (conscryptPlatform != null) return conscryptPlatform
            }

            if (isBouncyCastlePreferred) {
                val bouncyCastlePlatform = BouncyCastlePlatform.buildIfSupported()
                if (bouncyCastlePlatform != null) return bouncyCastlePlatform
            }

            if (isOpenJssePreferred) {
                val openJsseConfig = OpenJsseConfig.buildIfSupported()
                if (openJsseConfig != null) return openJsseConfig
            }

            val bootPlatform = JdkWithJettyBootPlatform.buildIfSupported()
            if (bootPlatform != null) return bootPlatform

            val jdkWithJettyBootPlatform = Jdk8WithJettyBootPlatform.buildIfSupported()
            if (jdkWithJettyBootPlatform != null) return jdkWithJettyBootPlatform

            return Platform()
        }

        /**
         * Returns the platform to use.
         *
         * @return the platform instance
         */
        @JvmStatic
        fun get(): Platform {
            return platform
        }

        /**
         * With no argument this runs detection again; otherwise it installs the given instance.
         */
        fun resetPlatform(platform: Platform = findPlatform()) {
            Companion.platform = platform
        }

        // Protocol names without HTTP/1.0.
        fun protocolNames(protocols: List<Protocol2>): List<String> {
            // The remaining protocols keep their order, and each is rendered with toString.
            return protocols.filter { it != Protocol2.HTTP_1_0 }.map { it.toString() }
        }

        // Each protocol name preceded by its length in one byte.
        fun lengthPrefixedProtocols(protocols: List<Protocol2>): ByteArray {
            // Each name is written as one length byte followed by its UTF-8 text; for example, a
            // 2-character name gives 3 bytes: 2, then the two characters.
            val result = Buffer2()
            for (protocol in protocolNames(protocols)) {
                result.writeByte(protocol.length)
                result.writeUtf8(protocol)
            }
            // Reading the buffer drains it, so the array holds every prefixed name in order.
            return result.readByteArray()
        }
    }
}
