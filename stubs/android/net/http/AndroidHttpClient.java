/*
 * Stand-in for android.net.http.AndroidHttpClient, which Android removed (it is not in android-all
 * 15). Only the members ApiUtil calls; requests go out through httpclient 4.5's DefaultHttpClient.
 */
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class AndroidHttpClient {

    private final DefaultHttpClient delegate;

    private AndroidHttpClient(DefaultHttpClient delegate) {
        this.delegate = delegate;
    }

    /**
     * A client sending the given User-Agent, with 60 s connect and read timeouts and no automatic
     * redirects, like the platform class.
     */
    public static AndroidHttpClient newInstance(String userAgent) {
        DefaultHttpClient client = new DefaultHttpClient();
        HttpParams params = client.getParams();
        HttpConnectionParams.setConnectionTimeout(params, 60 * 1000);
        HttpConnectionParams.setSoTimeout(params, 60 * 1000);
        params.setBooleanParameter("http.protocol.handle-redirects", false);
        if (userAgent != null) {
            params.setParameter("http.useragent", userAgent);
        }
        return new AndroidHttpClient(client);
    }

    public HttpParams getParams() {
        return delegate.getParams();
    }

    public ClientConnectionManager getConnectionManager() {
        return delegate.getConnectionManager();
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return delegate.execute(request);
    }

    /**
     * Releases the connections; the client cannot be used afterwards.
     */
    public void close() {
        delegate.getConnectionManager().shutdown();
    }
}
