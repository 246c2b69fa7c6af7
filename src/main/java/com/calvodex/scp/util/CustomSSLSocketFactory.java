package com.calvodex.scp.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * https socket factory for the httpclient Scheme registry. A certificate the platform trusts (or
 * one in the given trust store) is always accepted. Any other certificate, and a host name that
 * does not match, is accepted only after the user chose to proceed (AppDelegate.isSSLProceeded());
 * otherwise the handshake fails with an SSLHandshakeException.
 */
public class CustomSSLSocketFactory implements LayeredSocketFactory {

    static final HostnameVerifier ALLOW_ALL_HOSTNAMES = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };

    private final KeyStore trustStore;

    public CustomSSLSocketFactory(KeyStore trustStore) {
        this.trustStore = trustStore;
    }

    private static boolean isProceeded() {
        return AppDelegate.delegate != null && AppDelegate.delegate.isSSLProceeded();
    }

    /**
     * Factory that trusts every certificate; used for HttpsURLConnection while the flag is set.
     */
    static SSLSocketFactory getTrustAllFactory() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{new CheckingTrustManager(null, null, true)}, null);
            return context.getSocketFactory();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private SSLSocketFactory getFactory() throws IOException {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{new CheckingTrustManager(platformTrustManager(null),
                    storeTrustManager(), false)}, null);
            return context.getSocketFactory();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }

    private X509TrustManager storeTrustManager() throws Exception {
        return (trustStore != null && trustStore.size() > 0) ? platformTrustManager(trustStore) : null;
    }

    private static X509TrustManager platformTrustManager(KeyStore store) throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(store);
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                return (X509TrustManager) manager;
            }
        }
        return null;
    }

    @Override
    public Socket createSocket() throws IOException {
        // A plain socket; connectSocket layers TLS over it once connected.
        return new Socket();
    }

    @Override
    public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress,
                                int localPort, HttpParams params) throws IOException {
        Socket socket = sock != null ? sock : createSocket();
        if (localAddress != null || localPort > 0) {
            socket.bind(new InetSocketAddress(localAddress, Math.max(localPort, 0)));
        }
        int connectTimeout = HttpConnectionParams.getConnectionTimeout(params);
        int soTimeout = HttpConnectionParams.getSoTimeout(params);
        try {
            socket.connect(new InetSocketAddress(host, port), connectTimeout);
        } catch (SocketTimeoutException e) {
            throw new ConnectTimeoutException("Connect to " + host + ":" + port + " timed out");
        }
        socket.setSoTimeout(soTimeout);
        return createSocket(socket, host, port, true);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        SSLSocket sslSocket = (SSLSocket) getFactory().createSocket(socket, host, port, autoClose);
        if (!isProceeded()) {
            // Checks the certificate's host name during the handshake.
            SSLParameters sslParameters = sslSocket.getSSLParameters();
            sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
            sslSocket.setSSLParameters(sslParameters);
        }
        sslSocket.startHandshake();
        return sslSocket;
    }

    @Override
    public boolean isSecure(Socket sock) throws IllegalArgumentException {
        return sock instanceof SSLSocket;
    }

    /**
     * Accepts a chain trusted by the platform or the trust store, else only when proceeding is
     * allowed (acceptAll, or the user's choice read at handshake time).
     */
    private static class CheckingTrustManager implements X509TrustManager {
        private final X509TrustManager platform, store;
        private final boolean acceptAll;

        CheckingTrustManager(X509TrustManager platform, X509TrustManager store, boolean acceptAll) {
            this.platform = platform;
            this.store = store;
            this.acceptAll = acceptAll;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (platform != null) {
                platform.checkClientTrusted(chain, authType);
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (acceptAll || isProceeded()) {
                return;
            }
            try {
                if (platform == null) {
                    throw new CertificateException("No trust manager");
                }
                platform.checkServerTrusted(chain, authType);
            } catch (CertificateException e) {
                if (store == null) {
                    throw e;
                }
                store.checkServerTrusted(chain, authType);
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return platform != null ? platform.getAcceptedIssuers() : new X509Certificate[0];
        }
    }
}
