package com.calvodex.scp.util;

import android.net.http.AndroidHttpClient;
import android.util.Log;

import com.calvodex.scp.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * This Model class for connecting Server by appending
 * the master Url and Api urls.
 */
public enum ApiUtil {
    INSTANCE;

    AppDelegate appDelegate = AppDelegate.delegate;

    /**
     * Get String with param as resource id
     *
     * @param resourceId String resource id
     * @return The resource string
     */
    public String getString(int resourceId) {

        return appDelegate.getString(resourceId);
    }

    public void setCurrentBusinessUnit(String currentBusinessUnit) {
        appDelegate.setCurrentBusinessUnit(currentBusinessUnit);
    }

    public String getCurrentBusinessUnit() {
        return appDelegate.getCurrentBusinessUnit();
    }

    public void setCurrentAccount(String currentAccount) {
        appDelegate.setCurrentAccount(currentAccount);
    }

    public String getCurrentAccount() {
        return appDelegate.getCurrentAccount();
    }

    public Properties getURLResult(String url) throws Exception {
        return getHttpPostResponse(url);
    }

    private String getAuthToken() {
        String token = null;
        try {
            token = URLEncoder
                    .encode(appDelegate.authToken, getString(R.string.utf_input_key));
        } catch (Exception e) {
        }
        return token;
    }

    public String getCurrentSupportRep() {
        String rep = null;
        try {
            rep = URLEncoder
                    .encode(appDelegate.currentSupportRep, getString(R.string.utf_input_key));
        } catch (Exception e) {
        }
        return rep;
    }

    public JSONObject getUrlJsonResult(String url, String getUrl) throws Exception {
        ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
        postParameters.add(new BasicNameValuePair("domain", getUrl));
        String jsonResult = getPostResponse(url, postParameters);
        return new JSONObject(jsonResult);
    }

    /**
     * This method to get Response of a Api operation
     *
     * @param paramsId String resource Id of the api url
     * @return The Resulted String as response
     * @throws Exception
     */
    public String getResponse(int paramsId) throws Exception {
        ArrayList<NameValuePair> postParameter = new ArrayList<NameValuePair>();

        return getResponse(paramsId, postParameter);
    }

    /**
     * This method to get Response of a Api operation
     *
     * @param params String wich containing the api url
     * @return The Resulted String as response
     * @throws Exception
     */
    public String getResponse(String params) throws Exception {
        ArrayList<NameValuePair> postParameter = new ArrayList<NameValuePair>();

        return getResponse(params, postParameter);
    }

    /**
     * This method to get Response of a Sub Get Api operation
     *
     * @param params String wich containing get method url
     * @return The Resulted String as response
     * @throws Exception
     */
    public String getSubGetOperationResponse(String params) throws Exception {
        ArrayList<NameValuePair> postParameter = new ArrayList<NameValuePair>();

        return getSubGetOperationResponse(params, postParameter);
    }

    /**
     * This method to get Response of a Api operation
     *
     * @param paramsId       String resource Id of the api url
     * @param postParameters Parameters need to be send to this url
     * @return The Resulted String as response
     * @throws Exception
     */
    public String getResponse(int paramsId,
                              ArrayList<NameValuePair> postParameters) throws Exception {
        String params = getString(paramsId);
        return getResponse(params, postParameters);
    }

    /**
     * This method to get Response of a Api operation
     *
     * @param params         String wich containing get method url
     * @param postParameters Parameters need to be send to this url
     * @return The Resulted String as response
     * @throws Exception
     */
    public String getResponse(String params,
                              ArrayList<NameValuePair> postParameters) throws Exception {

        return (postParameters != null && appDelegate.authToken == null) ? null
                : getPostResponse(appDelegate.getServerUrl() + params, postParameters);
    }

    /**
     * This method to get Reply Edit Api Url
     *
     * @param params String wich containing get method url
     * @return The full Url, or null when not logged in
     */
    public String getReplyUrl(String params) {

        return appDelegate.authToken == null ? null
                : (appDelegate.getServerUrl() + params);
    }

    /**
     * This method to get Response of a Sub Get Api operation
     *
     * @param params         String wich containing get method url
     * @param postParameters Parameters need to be send to this url
     * @return The Resulted String as response
     * @throws Exception
     */
    public String getSubGetOperationResponse(String params,
                                             ArrayList<NameValuePair> postParameters) throws Exception {

        return appDelegate.authToken == null ? null : getGetOperationResponse(
                appDelegate.getServerUrl() + params, postParameters);
    }

    /**
     * This method to get Response of a GET METHOD Api operation
     *
     * @param params         String wich containing get method url
     * @param postParameters Parameters need to be send to this url
     * @return The Resulted String as response
     * @throws Exception
     */
    public String getGetOperationResponse(String params,
                                          ArrayList<NameValuePair> postParameters) throws Exception {
        HttpGet httpGet = new HttpGet();
        URI uriObject = new URI(params
                + URLEncodedUtils.format(postParameters,
                getString(R.string.utf_input_key)));
        httpGet.setURI(uriObject);
        httpGet.setHeader(getString(R.string.header_app_key),
                getString(R.string.true_api_key));
        if (appDelegate.roleCode != null) {
            httpGet.setHeader(getString(R.string.header_rolecode_key),
                    appDelegate.roleCode);
        }
        AndroidHttpClient httpClient = null;
        try {
            httpClient = getHttpClient();
            HttpResponse httpResponse = httpClient.execute(httpGet);

            StatusLine statusLine = httpResponse.getStatusLine();
            if (statusLine.getStatusCode() == HttpURLConnection.HTTP_OK) {
                params = EntityUtils.toString(httpResponse.getEntity())
                        .replaceAll("\\\\\\\\\"", "\"");

            } else {
                throw new ResponseFailureException(
                        getString(R.string.server_connect_error_message));
            }
        } catch (ConnectTimeoutException e) {
            throw new ResponseFailureException(
                    getString(R.string.request_timeout));
        } catch (java.net.SocketTimeoutException e) {
            throw new ResponseFailureException(
                    getString(R.string.request_timeout));
        } catch (IOException e) {
            throw new ResponseFailureException(
                    getString(R.string.server_connect_error_message));
        } catch (IllegalArgumentException e) {
            throw new ResponseFailureException(
                    getString(R.string.invalid_hostName));
        } finally {
            if (httpClient != null) {
                try {
                    httpClient.close();
                } catch (Exception e) {
                    Log.v("APIUTIL", "Exception while closing AndroidHttpClient: "
                            + e.getMessage());
                }
            }
        }

        return params;
    }

    /**
     * Sends the request through HttpURLConnection. Only 2xx responses are returned;
     * every other response ends in a ResponseFailureException.
     */
    public String getPostResponse(String urlString, String postParameters, String method) throws Exception {
        InputStream is = null;
        String result = null;

        URLConnection connection = null;
        try {

            URL url = new URL(urlString);

            if (urlString.contains("http://")) {
                connection = (HttpURLConnection) url.openConnection();
                ((HttpURLConnection) connection).setRequestMethod(method);
            } else {
                connection = (HttpsURLConnection) url.openConnection();
                ((HttpsURLConnection) connection).setRequestMethod(method);
            }
            connection.setRequestProperty(getString(R.string.header_app_key),
                    getString(R.string.true_api_key));
            connection.setRequestProperty("User-Agent", appDelegate.headerInfo);
            connection.setRequestProperty(getString(R.string.header_rolecode_key),
                    appDelegate.roleCode);
            connection.setReadTimeout(30000);
            connection.setConnectTimeout(30000);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            if (method.equalsIgnoreCase("POST")) {
                connection.setDoOutput(true);
            }

            if (postParameters != null && !postParameters.equals("")) {
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(postParameters);
                writer.flush();
                writer.close();
            }

            connection.connect();
            int responseCode = 0;
            if (connection instanceof HttpsURLConnection) {
                responseCode = ((HttpsURLConnection) connection).getResponseCode();
            } else if (connection instanceof HttpURLConnection) {
                responseCode = ((HttpURLConnection) connection).getResponseCode();
            }

            if (responseCode >= 200 && responseCode < 300) {
                is = connection.getInputStream();

                StringBuilder stringBuilder = new StringBuilder();
                String line = null;

                BufferedReader reader = new BufferedReader(new InputStreamReader(is));

                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }

                reader.close();

                result = stringBuilder.toString();
                return result;
            }
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED || responseCode == HttpURLConnection.HTTP_BAD_REQUEST || responseCode == HttpURLConnection.HTTP_FORBIDDEN || responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR || responseCode == HttpURLConnection.HTTP_VERSION) {
                if (connection instanceof HttpsURLConnection) {
                    is = ((HttpsURLConnection) connection).getErrorStream();
                } else if (connection instanceof HttpURLConnection) {
                    is = ((HttpURLConnection) connection).getErrorStream();
                }

                StringBuilder stringBuilder = new StringBuilder();
                String line = null;

                BufferedReader reader = new BufferedReader(new InputStreamReader(is), 1024);

                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }

                reader.close();

                result = stringBuilder.toString();
            }
            throw new ResponseFailureException(
                    getString(R.string.server_connect_error_message));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ConnectTimeoutException e) {
            throw new ResponseFailureException(
                    getString(R.string.request_timeout));
        } catch (SocketTimeoutException e) {
            throw new ResponseFailureException(
                    getString(R.string.request_timeout));
        } catch (SSLHandshakeException e) {
            throw new ResponseFailureException(
                    getString(R.string.trust_certificate_error));
        } catch (SSLPeerUnverifiedException e) {
            throw new ResponseFailureException(
                    getString(R.string.server_connect_error_message));
        } catch (SSLProtocolException e) {
            throw new ResponseFailureException(
                    getString(R.string.server_connect_error_message));
        } catch (SSLKeyException e) {
            throw new ResponseFailureException(
                    getString(R.string.server_connect_error_message));
        } catch (IOException ioe) {
            ioe.printStackTrace();
            String message = ioe.getMessage();
            if (message != null && SCPUtil.INSTANCE.containsIgnorecase(message, "not verified")) {
                throw new ResponseFailureException(
                        getString(R.string.trust_certificate_error));
            } else {
                throw new ResponseFailureException(
                        getString(R.string.server_connect_error_message));

            }
        } catch (IllegalArgumentException e) {
            throw new ResponseFailureException(
                    getString(R.string.invalid_hostName));
        } finally {
            if (connection != null) {
                try {
                    if (connection instanceof HttpsURLConnection) {
                        ((HttpsURLConnection) connection).disconnect();
                    } else if (connection instanceof HttpURLConnection) {
                        ((HttpURLConnection) connection).disconnect();
                    }
                } catch (Exception e) {
                    Log.v("APIUTIL", "Exception while closing Connection: "
                            + e.getMessage());
                }
            }
        }
        return result;
    }

    /**
     * This method to get Response of a Delete Api operation
     *
     * @param params String wich containing delete method url
     * @return The Resulted String as response
     * @throws Exception
     */
    public String getSubDeleteOperationResponse(String params) throws Exception {
        ArrayList<NameValuePair> postParameter = new ArrayList<NameValuePair>();

        return getSubDeleteOperationResponse(params, postParameter);
    }

    /**
     * This method to get Response of a Delete Api operation
     *
     * @param params         String wich containing get method url
     * @param postParameters Parameters need to be send to this url
     * @return The Resulted String as response
     * @throws Exception
     */
    public String getSubDeleteOperationResponse(String params,
                                                ArrayList<NameValuePair> postParameters) throws Exception {

        return appDelegate.authToken == null ? null : getDeleteOperationResponse(
                appDelegate.getServerUrl() + params, postParameters);
    }

    /**
     * This method to get Response of a Delete Api operation
     *
     * @param params         String wich containing get method url
     * @param postParameters Parameters need to be send to this url
     * @return The Resulted String as response
     * @throws Exception
     */
    public String getDeleteOperationResponse(String params,
                                             ArrayList<NameValuePair> postParameters) throws Exception {
        HttpDelete httpDelete = new HttpDelete();
        URI uriObject = new URI(params
                + URLEncodedUtils.format(postParameters,
                getString(R.string.utf_input_key)));
        httpDelete.setURI(uriObject);
        httpDelete.setHeader(getString(R.string.header_app_key),
                getString(R.string.true_api_key));
        if (appDelegate.roleCode != null) {
            httpDelete.setHeader(getString(R.string.header_rolecode_key),
                    appDelegate.roleCode);
        }
        AndroidHttpClient httpClient = null;
        try {
            httpClient = getHttpClient();
             HttpResponse httpResponse = httpClient.execute(httpDelete);

            StatusLine statusLine = httpResponse.getStatusLine();
            if (statusLine.getStatusCode() == HttpURLConnection.HTTP_OK) {
                params = EntityUtils.toString(httpResponse.getEntity())
                        .replaceAll("\\\\\\\\\"", "\"");

            } else {
                throw new ResponseFailureException(
                        getString(R.string.server_connect_error_message));
            }
        } catch (ConnectTimeoutException e) {
            throw new ResponseFailureException(
                    getString(R.string.request_timeout));
        } catch (java.net.SocketTimeoutException e) {
            throw new ResponseFailureException(
                    getString(R.string.request_timeout));
        } catch (IOException e) {
            throw new ResponseFailureException(
                    getString(R.string.server_connect_error_message));
        } catch (IllegalArgumentException e) {
            throw new ResponseFailureException(
                    getString(R.string.invalid_hostName));
        } finally {
            if (httpClient != null) {
                try {
                    httpClient.close();
                } catch (Exception e) {
                    Log.v("APIUTIL", "Exception while closing AndroidHttpClient: "
                            + e.getMessage());
                }
            }
        }

        return params;
    }

    /**
     * This method to get Response of a Api operation
     *
     * @param url Url need to get request
     * @return The HttpResponse of the request
     * @throws Exception
     */
    public HttpResponse getHttpResponse(String url) throws Exception {
        try {
            // getting new HttpResponse for get api operation
            HttpGet httpGet = new HttpGet();
            URI uriObject = new URI(url);
            httpGet.setURI(uriObject);

            // setting timeout for HttpResponse
            HttpParams httpParameters = new BasicHttpParams();
            httpGet.setHeader(getString(R.string.header_app_key),
                    getString(R.string.true_api_key));
            if (appDelegate.roleCode != null) {
                httpGet.setHeader(getString(R.string.header_rolecode_key),
                        appDelegate.roleCode);
            }
            // Set the timeout in milliseconds until a connection is established.
            HttpConnectionParams.setConnectionTimeout(httpParameters, 60000);

            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            HttpConnectionParams.setSoTimeout(httpParameters, 60000);

            httpParameters.setParameter("http.useragent",
                    appDelegate.headerInfo);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            return httpClient.execute(httpGet);
        } catch (ConnectTimeoutException e) {
            throw new ResponseFailureException(
                    getString(R.string.request_timeout));
        } catch (java.net.SocketTimeoutException e) {
            throw new ResponseFailureException(
                    getString(R.string.request_timeout));
        } catch (IOException e) {
            throw new ResponseFailureException(
                    getString(R.string.server_connect_error_message));
        }
    }

    /**
     * This method to get Response of a Post Api operation
     *
     * @param url Url need to get request
     * @return The response loaded as Properties
     * @throws Exception
     */
    public Properties getHttpPostResponse(String url) throws Exception {
        // getting new HttpResponse for post api operation
        HttpPost docsPost = new HttpPost();
        URI uriObject = new URI(url);
        docsPost.setURI(uriObject);
        AndroidHttpClient httpClient = null;
        Properties outProps = null;
        InputStream iStream = null;
        try {

            httpClient = getHttpClient();
            HttpResponse httpResponse = httpClient.execute(docsPost);
            StatusLine statusLine = httpResponse.getStatusLine();
            if (statusLine.getStatusCode() == HttpURLConnection.HTTP_OK) {

                HttpEntity entity = httpResponse.getEntity();
                iStream = entity.getContent();
                outProps = new Properties();
                outProps.load(iStream);
            } else {
                throw new ResponseFailureException(
                        getString(R.string.server_connect_error_message));
            }
        } catch (ConnectTimeoutException e) {
            throw new ResponseFailureException(
                    getString(R.string.request_timeout));
        } catch (java.net.SocketTimeoutException e) {
            throw new ResponseFailureException(
                    getString(R.string.request_timeout));
        } catch (IOException e) {
            throw new ResponseFailureException(
                    getString(R.string.server_connect_error_message));
        } finally {
            if (iStream != null) {
                try {
                    iStream.close();
                } catch (Exception e) {
                    Log.v("APIUTIL",
                            "Exception while closing InputStream: " + e.getMessage());
                }
            }
            if (httpClient != null) {
                try {
                    httpClient.close();
                } catch (Exception e) {
                    Log.v("APIUTIL",
                            "Exception while closing AndroidHttpclient: "
                                    + e.getMessage());
                }
            }
        }

        return outProps;
    }

    /**
     * This method to get Response of a Api operation for Logout
     *
     * @return The Resulted String as response
     * @throws Exception
     */
    public String logoutResponse() throws Exception {
        String path = getString(R.string.url_logout);
        String url = appDelegate.getServerUrl() + path
                + "&AUTHTOKEN=" + getAuthToken();
        // getting new HttpResponse for logout api operation
        return getPostResponse(url, null);
    }

    /**
     * This method to get Response of a Api operation
     *
     * @param url            Url need to get request
     * @param postParameters Parameters need to be send to this url
     * @return The Resulted String as response
     * @throws Exception
     */
    public String getPostResponse(String url,
                                  ArrayList<NameValuePair> postParameters) throws Exception {
        // getting new HttpResponse for post api operation
        HttpPost docsPost = new HttpPost();
        URI uriObject = new URI(url);
        docsPost.setURI(uriObject);

        if (postParameters != null) {
            UrlEncodedFormEntity postEntity = new UrlEncodedFormEntity(
                    postParameters, "UTF-8");
            docsPost.setEntity(postEntity);
        }
        docsPost.setHeader(getString(R.string.header_app_key),
                getString(R.string.true_api_key));
        if (appDelegate.roleCode != null) {
            docsPost.setHeader(getString(R.string.header_rolecode_key),
                    appDelegate.roleCode);
        }
        AndroidHttpClient httpClient = null;
        try {

            httpClient = getHttpClient();
            HttpResponse httpResponse = httpClient.execute(docsPost);
            StatusLine statusLine = httpResponse.getStatusLine();
            String responseString = null;
            if (statusLine.getStatusCode() == HttpURLConnection.HTTP_OK) {
                responseString = EntityUtils.toString(httpResponse.getEntity())
                        .replaceAll("\\\\\\\\\"", "\"");
            } else {
                throw new ResponseFailureException(
                        getString(R.string.server_connect_error_message));
            }
            return responseString;
        } catch (ConnectTimeoutException cte) {
            cte.printStackTrace();

            throw new ResponseFailureException(
                    getString(R.string.request_timeout));
        } catch (java.net.SocketTimeoutException e) {
            throw new ResponseFailureException(
                    getString(R.string.request_timeout));
        } catch (IOException e) {
            throw new ResponseFailureException(
                    getString(R.string.server_connect_error_message));
        } catch (IllegalArgumentException e) {
            throw new ResponseFailureException(
                    getString(R.string.invalid_hostName));
        } finally {
            if (httpClient != null) {
                try {
                    httpClient.close();
                } catch (Exception e) {
                    Log.v("APIUTIL", "Exception while closing AndroidHttpClient: "
                            + e.getMessage());
                }
            }
        }
    }

    /**
     * This method to get Response of a Api operation for uploading attachment
     *
     * @param url             Url need to get request
     * @param to              String value for TO Address
     * @param cc              String value for cc Address
     * @param subject         String value for Subject
     * @param description     String value for Description
     * @return The Resulted String as response
     * @throws Exception
     */
    public String getUploadResponse(String url, String to, String cc,
                                    String subject, String description) throws Exception {
        // getting new HttpResponse for post api operation
        HttpPost docsPost = new HttpPost();
        URI uriObject = new URI(url);
        docsPost.setURI(uriObject);

        docsPost.setHeader(getString(R.string.header_app_key),
                getString(R.string.true_api_key));
        if (appDelegate.roleCode != null) {
            docsPost.setHeader(getString(R.string.header_rolecode_key),
                    appDelegate.roleCode);
        }
        MultipartEntity entity = new MultipartEntity();
        entity.addPart(getString(R.string.toaddress_small_api_key), new StringBody(
                to));
        entity.addPart(getString(R.string.ccaddress_small_api_key), new StringBody(
                cc));
        entity.addPart(getString(R.string.subject_addrequest_input_key),
                new StringBody(subject));
        entity.addPart(getString(R.string.description_addrequest_input_key),
                new StringBody(description));
        docsPost.setEntity(entity);
        AndroidHttpClient httpClient = null;
        try {

            httpClient = getHttpClient();
             HttpResponse httpResponse = httpClient.execute(docsPost);
            StatusLine statusLine = httpResponse.getStatusLine();
            String responseString = null;
            if (statusLine.getStatusCode() == HttpURLConnection.HTTP_OK) {
                responseString = EntityUtils.toString(httpResponse.getEntity())
                        .replaceAll("\\\\\\\\\"", "\"");
            } else {
                throw new ResponseFailureException(
                        getString(R.string.server_connect_error_message));
            }

            return responseString;
        } catch (ConnectTimeoutException cte) {
            cte.printStackTrace();

            throw new ResponseFailureException(
                    getString(R.string.request_timeout));
        } catch (java.net.SocketTimeoutException e) {
            throw new ResponseFailureException(
                    getString(R.string.request_timeout));
        } catch (IOException e) {
            throw new ResponseFailureException(
                    getString(R.string.server_connect_error_message));
        } catch (IllegalArgumentException e) {
            throw new ResponseFailureException(
                    getString(R.string.invalid_hostName));
        } finally {
            if (httpClient != null) {
                try {
                    httpClient.close();
                } catch (Exception e) {
                    Log.v("APIUTIL", "Exception while closing AndroidHttpClient: "
                            + e.getMessage());
                }
            }
        }
    }

    /**
     * This method to get Response of a Put Api operation
     *
     * @param params String wich containing put method url
     * @return The Resulted String as response
     * @throws Exception
     */
    public String getSubPutOperationResponse(String params) throws Exception {
        ArrayList<NameValuePair> postParameter = new ArrayList<NameValuePair>();

        return getSubPutOperationResponse(params, postParameter);
    }

    /**
     * This method to get Response of a Put Api operation
     *
     * @param params         String wich containing put method url
     * @param postParameters Parameters need to be send to this url
     * @return The Resulted String as response
     * @throws Exception
     */
    public String getSubPutOperationResponse(String params,
                                             ArrayList<NameValuePair> postParameters) throws Exception {

        return appDelegate.authToken == null ? null : getPutResponse(
                appDelegate.getServerUrl() + params, postParameters);
    }

    /**
     * This method to get Response of a PUT METHOD Api operation
     *
     * @param params         String wich containing put method url
     * @param postParameters Parameters need to be send to this url
     * @return The Resulted String as response
     * @throws Exception
     */
    public String getPutResponse(String params,
                                 ArrayList<NameValuePair> postParameters) throws Exception {
        HttpPut httpPut = new HttpPut();
        URI uriObject = new URI(params
                + URLEncodedUtils.format(postParameters,
                getString(R.string.utf_input_key)));
        httpPut.setURI(uriObject);
        httpPut.setHeader(getString(R.string.header_app_key),
                getString(R.string.true_api_key));
        if (appDelegate.roleCode != null) {
            httpPut.setHeader(getString(R.string.header_rolecode_key),
                    appDelegate.roleCode);
        }
        AndroidHttpClient httpClient = null;
        try {


            httpClient = getHttpClient();
             HttpResponse httpResponse = httpClient.execute(httpPut);

            StatusLine statusLine = httpResponse.getStatusLine();
            if (statusLine.getStatusCode() == HttpURLConnection.HTTP_OK) {
                params = EntityUtils.toString(httpResponse.getEntity())
                        .replaceAll("\\\\\\\\\"", "\"");

            } else {
                throw new ResponseFailureException(
                        getString(R.string.server_connect_error_message));
            }
        } catch (ConnectTimeoutException e) {
            throw new ResponseFailureException(
                    getString(R.string.request_timeout));
        } catch (java.net.SocketTimeoutException e) {
            throw new ResponseFailureException(
                    getString(R.string.request_timeout));
        } catch (IOException e) {
            throw new ResponseFailureException(
                    getString(R.string.server_connect_error_message));
        } catch (IllegalArgumentException e) {
            throw new ResponseFailureException(
                    getString(R.string.invalid_hostName));
        } finally {
            if (httpClient != null) {
                try {
                    httpClient.close();
                } catch (Exception e) {
                    Log.v("APIUTIL", "Exception while closing AndroidHttpClient: "
                            + e.getMessage());
                }
            }
        }
        return params;
    }

    private AndroidHttpClient getHttpClient() throws Exception {
        AndroidHttpClient httpClient = AndroidHttpClient
                .newInstance(appDelegate.headerInfo);

        HttpParams myParams = httpClient.getParams();
        // Set the timeout in milliseconds until a connection is established.
        // The default value is zero, that means the timeout is not used.
        int timeoutConnection = 30000;
        HttpConnectionParams.setConnectionTimeout(myParams, timeoutConnection);
        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        int timeoutSocket = 30000;
        HttpConnectionParams.setSoTimeout(myParams, timeoutSocket);

        if (appDelegate.getServerProtocol().equalsIgnoreCase("https")) {
            KeyStore trustStore = KeyStore.getInstance(KeyStore
                    .getDefaultType());
            trustStore.load(null, null);
            Scheme scheme = new Scheme("https", new CustomSSLSocketFactory(
                    trustStore), 443);
            httpClient.getConnectionManager().getSchemeRegistry()
                    .register(scheme);
        }
        return httpClient;
    }

    /**
     * This method to get url string for login, or AD login when enabled
     *
     * @param url         Accounts server (not used)
     * @param serviceUrl  Service name
     * @param userName    User name for login
     * @param password    Pass word for login
     * @param domainName  Domain name of user
     * @return Url String
     */
    public String getLoginUrl(String url, String serviceUrl, String userName, String password, String domainName) {

        String loginUrl = null;

        String accountserver = SCPUtil.enCodeString(serviceUrl);
        String username = SCPUtil.enCodeString(userName);
        String passeword = SCPUtil.enCodeString(password);

        if (appDelegate.isAdLoginEnabled() && domainName != null) {
            String domain = SCPUtil.enCodeString(domainName);
            loginUrl = String.format(getString(R.string.url_ad_login),
                    accountserver, username, passeword, domain);

        } else {
            loginUrl = String.format(getString(R.string.url_login),
                    accountserver, username, passeword);

        }

        return loginUrl;
    }

    /**
     * This method to get url string for Requests API
     *
     * @return Url String
     */
    public String getRequestsUrl() {

        String encodedBusinessUnit = SCPUtil.enCodeString(getCurrentBusinessUnit());
        return String.format(getString(R.string.url_request),
                getString(R.string.authtoken_input_key) + "=" + getAuthToken(), encodedBusinessUnit, "(", ")", appDelegate.currentFilterId, "50");
    }

    /**
     * This method to get url string for Requests API
     *
     * @param from for indexing requests
     * @param count for number of requests that need in one time
     * @param reqId view name; encoded but not part of the url
     * @return Url String
     */
    public String getRequestsUrl(int from, int count, String reqId) {

        String encodedBusinessUnit = SCPUtil.enCodeString(getCurrentBusinessUnit());
        reqId = SCPUtil.enCodeString(reqId);

        return String.format(getString(R.string.url_request_loadmore),
                getString(R.string.authtoken_input_key) + "=" + getAuthToken(), encodedBusinessUnit, "(", ")", appDelegate.currentFilterId, String.valueOf(count), String.valueOf(from));
    }

    /**
     * This method to All Conversations
     *
     * @param requestId request id
     * @return Url String
     */
    public String getAllConversationUrl(String requestId) {

        return String.format(getString(R.string.url_get_all_conversations), requestId);
    }

    /**
     * This method to Single Conversations
     *
     * @param requestId request id
     * @param conversationId conversation id
     * @return Url String
     */
    public String getSingleConversationUrl(String requestId, String conversationId) {

        return String.format(getString(R.string.url_get_single_conversation), requestId, conversationId);
    }

    /**
     * This method to Single Notification
     *
     * @param requestId request id
     * @param conversationId conversation id
     * @return Url String
     */
    public String getSingleNotificationUrl(String requestId, String conversationId) {

        return String.format(getString(R.string.url_get_single_notification), requestId, conversationId);
    }

    /**
     * This method to get url string for Business Unit
     *
     * @return Url String
     */
    public String getBusinessUnitUrl() {

        return String.format(getString(R.string.url_businessunit), getString(R.string.authtoken_input_key) + "=" + getAuthToken());
    }

    /**
     * This method to get url string for Custom Views
     *
     * @return Url String
     */
    public String getCustomViewsUrl() {

        String encodedBusinessUnit = SCPUtil.enCodeString(getCurrentBusinessUnit());
        return String.format(getString(R.string.url_customview), getString(R.string.authtoken_input_key) + "=" + getAuthToken(), encodedBusinessUnit);
    }


    /**
     * This method to get url string for Field Details
     *
     * @param businessUnit, fieldName
     * @return Url String
     */
    public String getFieldDetailsUrl(String businessUnit, String fieldName) {

        String encodedBusinessUnit = SCPUtil.enCodeString(businessUnit);
        String encodedfieldName = SCPUtil.enCodeString(fieldName);
        return String.format(getString(R.string.url_fieldlist), getString(R.string.authtoken_input_key) + "=" + getAuthToken(), encodedBusinessUnit, encodedfieldName);
    }

    /**
     * This method to get url string for Rate Type details
     *
     * @param businessUnit, fieldName, arConractID
     * @return Url String
     */
    public String getRateTypeUrl(String businessUnit, String fieldName, String arConractID) {

        String encodedBusinessUnit = SCPUtil.enCodeString(businessUnit);
        String encodedfieldName = SCPUtil.enCodeString(fieldName);
        String encodedarConractID = SCPUtil.enCodeString(arConractID);
        return String.format(getString(R.string.url_rateType_list), getString(R.string.authtoken_input_key) + "=" + getAuthToken(), encodedBusinessUnit, encodedfieldName, encodedarConractID);
    }

    /**
     * This method to get url string for Custom Field Details
     *
     * @param businessUnit, fieldName
     * @return Url String
     */
    public String getCustomFieldDetailsUrl(String businessUnit, String fieldName) {

        String encodedBusinessUnit = SCPUtil.enCodeString(businessUnit);
        String encodedFieldName = SCPUtil.enCodeString(fieldName);
        return String.format(getString(R.string.url_custom_fieldlist), getString(R.string.authtoken_input_key) + "=" + getAuthToken(), encodedBusinessUnit, encodedFieldName);
    }

    /**
     * This method to get url string for sub Category Details
     *
     * @param businessUnit, fieldName, grpName
     * @return Url String
     */
    public String getSubCategoryUrl(String businessUnit, String fieldName, String grpName) {

        String encodedBusinessUnit = SCPUtil.enCodeString(businessUnit);
        String encodedFieldName = SCPUtil.enCodeString(fieldName);
        String encodedGrpName = SCPUtil.enCodeString(grpName);
        return String.format(getString(R.string.url_subcategorylist), getString(R.string.authtoken_input_key) + "=" + getAuthToken(), encodedBusinessUnit, encodedFieldName, encodedGrpName);
    }

    /**
     * This method to get url string for Item Details
     *
     * @param businessUnit, fieldName, subCategory
     * @return Url String
     */
    public String getItemUrl(String businessUnit, String fieldName, String subCategory) {

        String encodedBusinessUnit = SCPUtil.enCodeString(businessUnit);
        String encodedFieldName = SCPUtil.enCodeString(fieldName);
        String encodedSubCategoryName = SCPUtil.enCodeString(subCategory);
        return String.format(getString(R.string.url_itemlist), getString(R.string.authtoken_input_key) + "=" + getAuthToken(), encodedBusinessUnit, encodedFieldName, encodedSubCategoryName);
    }


    /**
     * This method to get url string for support rep name list
     *
     * @param businessUnit, fieldName, grpName
     * @return Url String
     */
    public String getSupportRepUrl(String businessUnit, String fieldName, String grpName) {

        String encodedBusinessUnit = SCPUtil.enCodeString(businessUnit);
        String encodedFieldName = SCPUtil.enCodeString(fieldName);
        String encodedGrpName = SCPUtil.enCodeString(grpName);
        return String.format(getString(R.string.url_supportreplist), getString(R.string.authtoken_input_key) + "=" + getAuthToken(), encodedBusinessUnit, encodedFieldName, encodedGrpName);
    }


    /**
     * This method to get url string for Account Views
     *
     * @return Url String
     */
    public String getAccountViewsUrl() {

        return String.format(getString(R.string.url_accountview), getString(R.string.authtoken_input_key) + "=" + getAuthToken());
    }

    /**
     * This method to get url string for Request Fields Details
     *
     * @param workerOrderId
     * @return Url String
     */
    public String getRequestFieldsUrl(String workerOrderId) {

        return String.format(getString(R.string.url_request_fields), getString(R.string.authtoken_input_key) + "=" + getAuthToken(), workerOrderId);
    }

    /**
     * This method to get url string for Get Contract
     *
     * @param accountId account id
     * @return Url String
     */
    public String getContractDetailsUrl(String accountId) {

        return String.format(getString(R.string.url_contract_details), accountId, getString(R.string.authtoken_input_key) + "=" + getAuthToken());
    }


    /**
     * This method to get url string for Account Details
     *
     * @param accountId account id
     * @return Url String
     */
    public String getaccountDetailsUrl(String accountId) {

        return String.format(getString(R.string.url_account_fields), accountId, getString(R.string.authtoken_input_key) + "=" + getAuthToken());
    }


    /**
     * This method to get url string for Request Full View
     *
     * @param workerOrderId
     * @return Url String
     */
    public String getRequestWebviewUrl(String workerOrderId) {

        String path = String.format(getString(R.string.url_request_web_view), workerOrderId, getAuthToken());
        return appDelegate.getServerUrl() + path;
    }


    /**
     * This method to get url string for Conversation WebView
     *
     * @param workerOrderId
     * @param replyProps properties holding the CONVERSATIONID
     * @return Url String
     */
    public String getConversationUrl(String workerOrderId, Properties replyProps) {

        String conversationID = replyProps.getProperty("CONVERSATIONID");
        String path = String.format(getString(R.string.url_conversation_web_view), workerOrderId, conversationID, getAuthToken());
        return appDelegate.getServerUrl() + path;
    }

    /**
     * This method to get url string for Resolution Details
     *
     * @param workerOrderId
     * @return Url String
     */
    public String getResolutionUrl(String workerOrderId) {

        return String.format(getString(R.string.url_get_resolution), workerOrderId, getString(R.string.authtoken_input_key) + "=" + getAuthToken());
    }

    /**
     * This method to get url string for Add Resolution
     *
     * @param workerOrderId
     * @param resolutionText resolution description
     * @param resolutionStatus
     * @return Url String
     */
    public String getAddResolutionUrl(String workerOrderId, String resolutionText, String resolutionStatus) {
        String encodedResolutionStatus = SCPUtil.enCodeString(resolutionStatus);
        String encodedResolutionInputdata = SCPUtil.enCodeString(resolutionText);
        return String.format(getString(R.string.url_add_resolution), workerOrderId, getString(R.string.authtoken_input_key) + "=" + getAuthToken(), encodedResolutionInputdata, encodedResolutionStatus);
    }

    /**
     * This method to get url string for Edit Resolution
     *
     * @param workerOrderId
     * @param workOrderId status (not used)
     * @return Url String
     */
    public String getEditResolutionUrl(String workerOrderId, String workOrderId) {

        return String.format(getString(R.string.url_edit_resolution), workerOrderId, getString(R.string.authtoken_input_key) + "=" + getAuthToken());
    }

    /**
     * This method to get url string for History Details
     *
     * @param workerOrderId
     * @return Url String
     */
    public String getHistoryUrl(String workerOrderId) {

        return String.format(getString(R.string.url_get_history), workerOrderId, getString(R.string.authtoken_input_key) + "=" + getAuthToken());
    }

    /**
     * This method to get url string for Get Conversation
     *
     * @param workerOrderId
     * @param conversationId
     * @param description_type
     *
     * @return Url String
     */
    public String getConversationUrl(String workerOrderId, String conversationId, String description_type) {

        return String.format(getString(R.string.url_conversation), description_type, conversationId, getString(R.string.authtoken_input_key) + "=" + getAuthToken());
    }

    /**
     * This method to get url string for  Conversation List Details
     *
     * @param workerOrderId
     * @param conversationID
     * @param description_type
     * @return Url String
     */
    public String getThreadConversationUrl(String workerOrderId, String conversationID, String description_type) {

        return String.format(getString(R.string.url_thread_conversation), description_type, conversationID, getString(R.string.authtoken_input_key) + "=" + getAuthToken());
    }

    /**
     * This method to get url string for sub Caterory
     *
     * @param categoryID
     * @return Url String 
     */
    public String getSubCategoryUrl(String categoryID) {

        return String.format(getString(R.string.url_get_subCategory), categoryID);
    }

    /**
     * This method to get url string for Item
     *
     * @param subCategory_ID
     * @return Url String 
     */
    public String getItemUrl(String subCategory_ID) {

        return String.format(getString(R.string.url_get_item), subCategory_ID);
    }

    /**
     * This method to get url string for Notes
     *
     * @param workerOrderId
     * @return Url String
     */
    public String getNotesUrl(String workerOrderId) {

        return String.format(getString(R.string.url_get_notes), workerOrderId, getString(R.string.authtoken_input_key) + "=" + getAuthToken());
    }

    /**
     * This method to get url string for Worklog
     *
     * @param workerOrderId
     * @return Url String
     */
    public String getWorkLogsUrl(String workerOrderId) {

        String encodedBusinessUnit = SCPUtil.enCodeString(getCurrentBusinessUnit());

        return String.format(getString(R.string.url_get_work_logs), getString(R.string.authtoken_input_key) + "=" + getAuthToken(), encodedBusinessUnit, workerOrderId);
    }

    /**
     * This method to get url string for additional Cost
     *
     * @param workerOrderId
     * @param workLogId
     * @return Url String
     */
    public String getAdditionalCost(String workerOrderId, String workLogId) {

        return String.format(getString(R.string.url_get_additional_cost), workerOrderId, workLogId, getString(R.string.authtoken_input_key) + "=" + getAuthToken());
    }

    /**
     * This method to get url string for WorkLog details
     *
     * @param workerOrderId
     * @param workLogId
     * @return Url String
     */
    public String getWorkLogDetailsUrl(String workerOrderId, String workLogId) {

        return String.format(getString(R.string.url_get_work_log_details), workerOrderId, workLogId, getString(R.string.authtoken_input_key) + "=" + getAuthToken());
    }

    /**
     * This method to get url string for WorkLog Permission
     *
     * @param workerOrderId
     * @return Url String
     */
    public String getWorkLogPermissionsUrl(String workerOrderId) {

        return String.format(getString(R.string.url_get_work_log_permissions), workerOrderId, getString(R.string.authtoken_input_key) + "=" + getAuthToken());
    }

    /**
     * This method to get url string for Add Note
     *
     * @param workerOrderId
     * @param noteData note data
     * @return Url String
     */
    public String getAddNoteUrl(String workerOrderId, String noteData) {

        return String.format(getString(R.string.url_add_note), workerOrderId, getString(R.string.authtoken_input_key) + "=" + getAuthToken(), noteData);
    }

    /**
     * This method to get url string for Edit Note
     *
     * @param workerOrderId
     * @param noteId note id
     * @param noteData note data
     * @return Url String
     */
    public String getEditNoteUrl(String workerOrderId, String noteId, String noteData) {

        return String.format(getString(R.string.url_edit_note), noteId, getString(R.string.authtoken_input_key) + "=" + getAuthToken(), noteData);
    }

    /**
     * This method to get url string for Delete Note
     *
     * @param workerOrderId
     * @param noteId
     * @return Url String
     */
    public String getDeleteNoteUrl(String workerOrderId, String noteId) {

        return String.format(getString(R.string.url_delete_note), noteId, getString(R.string.authtoken_input_key) + "=" + getAuthToken());
    }

    /**
     * This method to get url string for Delete Request
     *
     * @param workerOrderId
     * @return Url String
     */
    public String getDeleteRequestUrl(String workerOrderId) {

        return String.format(getString(R.string.url_delete_request), workerOrderId, getString(R.string.authtoken_input_key) + "=" + getAuthToken());
    }

    /**
     * This method to get url string for Pickup Request
     *
     * @param workerOrderId
     * @param supportRep
     * @param businessUnit
     * @return Url String
     */
    public String getPickupRequestUrl(String workerOrderId, String supportRep, String businessUnit) {

        String encodedBusinessUnit = SCPUtil.enCodeString(businessUnit);

        return String.format(getString(R.string.url_assign_request), workerOrderId, getString(R.string.authtoken_input_key) + "=" + getAuthToken(), supportRep, encodedBusinessUnit);
    }

    /**
     * This method to get url string for Delete Work Log
     *
     * @param workLogId
     * @return Url String
     */
    public String getDeleteWorklogUrl(String workLogId) {

        return String.format(getString(R.string.url_delete_worklog), workLogId, getString(R.string.authtoken_input_key) + "=" + getAuthToken());
    }

    /**
     * This method to get url string for site
     *
     * @return Url String
     */
    public String getSitesUrl() {

        return String.format(getString(R.string.url_sites), getString(R.string.authtoken_input_key) + "=" + getAuthToken());
    }

    /**
     * This method to get url string for Reply Request
     *
     * @param workerOrderId
     * @param convID
     * @param text
     * @return Url String
     */
    public String getReplyRequestUrl(String workerOrderId, String convID, String text) {

        String url;
        if (convID != null) {
            url = String.format(getString(R.string.url_reply_request), ("convID=" + convID), getString(R.string.authtoken_input_key) + "=" + getAuthToken(), text);
        } else {
            url = String.format(getString(R.string.url_reply_request), ("woID=" + workerOrderId), getString(R.string.authtoken_input_key) + "=" + getAuthToken(), text);
        }

        return url;
    }

    /**
     * This method to get url string for Requesters
     *
     * @param searchString
     * @param businessUnit
     * @return Url String
     */
    public String getRequesterUrl(String searchString, String businessUnit) {

        String encodedBusinessUnit = SCPUtil.enCodeString(businessUnit);

        return String.format(getString(R.string.url_get_requester), getString(R.string.authtoken_input_key) + "=" + getAuthToken(), encodedBusinessUnit, SCPUtil.enCodeString(searchString));
    }

    /**
     * This method to get url string for Add Request
     *
     * @param businessUnit
     * @param userName
     * @param email
     * @param title
     * @param description
     * @return Url String
     */
    public String getAddRequestUrl(String businessUnit, String userName, String email, String title, String description) {

        String encodedBusinessUnit = SCPUtil.enCodeString(businessUnit);
        String encodedUserName = SCPUtil.enCodeString(userName);
        String encodedTitle = SCPUtil.enCodeString(title);
        String encodedDescription = SCPUtil.enCodeString(description);
        String encodedEmail = SCPUtil.enCodeString(email);

        return String.format(getString(R.string.url_add_request), getString(R.string.authtoken_input_key) + "=" + getAuthToken(),
                encodedBusinessUnit, encodedUserName, encodedTitle, encodedDescription, encodedEmail);
    }

    /**
     * This method to get url string for Add Request Only
     *
     * @param businessUnit
     * @param userName
     * @param title
     * @param description
     * @return the Url String
     */
    public String getAddRequestOnlyUrl(String businessUnit, String userName, String title, String description) {

        String encodedBusinessUnit = SCPUtil.enCodeString(businessUnit);
        String encodedUserName = SCPUtil.enCodeString(userName);
        String encodedTitle = SCPUtil.enCodeString(title);
        String encodedDescription = SCPUtil.enCodeString(description);

        return String.format(getString(R.string.url_add_request_only), getString(R.string.authtoken_input_key) + "=" + getAuthToken(),
                encodedBusinessUnit, encodedUserName, encodedTitle, encodedDescription);
    }

    /**
     * This method to get url string for Edit Request
     *
     * @param workOrderId
     * @return Url String
     */
    public String getEditRequestUrl(String workOrderId) {

        return String.format(getString(R.string.url_edit_request), workOrderId, getString(R.string.authtoken_input_key) + "=" + getAuthToken());
    }

    /**
     * This method to get url string for Close Request
     *
     * @param workerOrderId
     * @return Url String
     */
    public String getCloseRequestUrl(String workerOrderId) {

        return String.format(getString(R.string.url_close_request), workerOrderId, getString(R.string.authtoken_input_key) + "=" + getAuthToken());
    }

    /**
     * This method to get url string for Assign request
     *
     * @param workerOrderId
     * @param supportRep support rep
     * @param businessUnit
     * @return Url String
     */
    public String getAssignRequestUrl(String workerOrderId, String supportRep, String businessUnit) {

        String encodedSupportRep = SCPUtil.enCodeString(supportRep);
        String encodedBusinessUnit = SCPUtil.enCodeString(businessUnit);

        return String.format(getString(R.string.url_assign_request), workerOrderId, getString(R.string.authtoken_input_key) + "=" + getAuthToken(), encodedSupportRep, encodedBusinessUnit);
    }

    /**
     * This method to get url string for Add Worklog
     *
     * @param workOrderId work order id
     * @param workLogData worklog data
     * @return Url String
     */
    public String getAddWorkLogUrl(String workOrderId, String workLogData) {

        String encodedDateTimeFormat = SCPUtil.enCodeString(getString(R.string.date_time_format));

        return String.format(getString(R.string.url_add_worklog), workOrderId, getString(R.string.authtoken_input_key) + "=" + getAuthToken(), encodedDateTimeFormat, workLogData);
    }

    /**
     * This method to get url string for Edit Worklog
     *
     * @param worklogId work order id
     * @param workLogData worklog data
     * @return Url String
     */
    public String getEditWorkLogUrl(String worklogId, String workLogData) {

        String encodedDateTimeFormat = SCPUtil.enCodeString(getString(R.string.date_time_format));

        return String.format(getString(R.string.url_edit_worklog), worklogId, getString(R.string.authtoken_input_key) + "=" + getAuthToken(), encodedDateTimeFormat, workLogData);
    }

    /**
     * This method to get url string for all Technicians 
     *
     * @return Url String
     */
    public String getAllTechniciansUrl() {

        return String.format(getString(R.string.url_get_all_technicians), getString(R.string.authtoken_input_key) + "=" + getAuthToken());
    }

    /**
    * This method to get url string for file download
    *
    * @param requestId
    * @param fileId
    * @return Url String
    */
    public String getFileDownloadUrl(String requestId, String fileId) {

        String path = String.format(getString(R.string.url_download), requestId, fileId, getString(R.string.authtoken_input_key) + "=" + getAuthToken());
        return appDelegate.getServerUrl() + path;
    }

    /**
     * This method to get url string for Chargeable Time
     *
     * @param workerOrderId
     * @return the Url String
     */
    public String getChargeabletimeUrl(String workerOrderId) {

        return String.format(getString(R.string.url_get_chargeabletime), workerOrderId, getString(R.string.authtoken_input_key) + "=" + getAuthToken());
    }


    /**
     * This method to get url string for Close Requests
     *
     * @return Url String
     */
    public String getCloseRequestsUrl() {

        return getString(R.string.url_close_requests);
    }

    /**
     * This method to get url string for  Mark as Billable || Non Billable
     *
     * @param workerOrderId
     * @return Url String
     */
    public String getMarkAsBillableOrNonBillableUrl(String workerOrderId) {

        return String.format(getString(R.string.url_update_billable_status), workerOrderId, getString(R.string.authtoken_input_key) + "=" + getAuthToken());
    }


    /**
     * This method to get url string for Assign Requests
     *
     * @return Url String
     */
    public String getAssignRequestsUrl() {

        return getString(R.string.url_assign_requests);
    }

    /**
     * This method to get url string for Pickup Requests
     *
     * @return Url String
     */
    public String getPickupRequestsUrl() {

        return getString(R.string.url_pickup_requests);
    }

    /**
     * This method to get url string for Delete Requests
     *
     * @return Url String
     */
    public String getDeleteRequestsUrl() {

        return getString(R.string.url_delete_requests);
    }

    /**
     * This method to get url string for Merge Requests
     *
     * @return Url String
     */
    public String getMergeRequestsUrl() {

        return getString(R.string.url_merge_requests);
    }

    /** This method to get url string for Summary
     * @return the Url String
     */
    public String getSummaryUrl() {

        return getString(R.string.url_get_summary);
    }

    /**
    * This method to get url string for Technicians
    *
    * @return Url String
    */
    public String getTechniciansUrl() {

        return String.format(getString(R.string.url_get_technicians), getString(R.string.authtoken_input_key) + "=" + getAuthToken());
    }

    /**
     * This method to get url string for All Site Group
     *
     * @return Url String
     */
    public String getAllSiteGroupUrl() {

        return getString(R.string.url_get_all_groups);
    }

    /**
     * This method to get url string for Category
     *
     * @return the Url String
     */
    public String getCategoryUrl() {

        return String.format(getString(R.string.url_get_category), getString(R.string.authtoken_input_key) + "=" + getAuthToken());
    }

    /**
     * This method to get url string for Permission
     *
     * @return Url String
     */
    public String getPermissionUrl() {

        return getString(R.string.url_user_perm);
    }

    /**
     * This method to get url string for SAML Authentication
     *
     * @param serverProtocol
     * @param server
     * @param serverPort
     * @return the Url String
     */
    public String getSamlUrl(String serverProtocol, String server, String serverPort) {

        String accountserver = serverProtocol + "://" + server + ":" + serverPort;
        return accountserver + getString(R.string.url_saml_authentication);
    }

    /**
     * This method to get url string for GetServerUrl
     *
     * @return Url String
     */
    public String getGappAccUrl() {

        return appDelegate.getServerUrl() + getString(R.string.url_gapp_acc_server);
    }


    public void setBusinessUnitList(String str) {
        appDelegate.setBusinessUnitList(str);
    }

    /**
     * This method to get url string for Update Request
     *
     * @param workOrderId
     * @param inputData
     * @return the Url String
     */
    public String getUpdateRequestUrl(String workOrderId, String inputData) {

        String encodedDateTimeFormat = SCPUtil.enCodeString(getString(R.string.date_time_format));

        return String.format(getString(R.string.url_update_request), workOrderId, getString(R.string.authtoken_input_key) + "=" + getAuthToken(), inputData, encodedDateTimeFormat);
    }

    /**
     * This method to get url string for AddContact
     *
     * @param userName, userMail, businessUnit
     * @return the Url String
     */
    public String getAddContactUrl(String userName, String userMail, String businessUnit) {
        String encodedUserName = SCPUtil.enCodeString(userName);
        String encodedUserMail = SCPUtil.enCodeString(userMail);
        String encodedBusinessUnit = SCPUtil.enCodeString(businessUnit);

        return String.format(getString(R.string.url_add_contact), getString(R.string.authtoken_input_key) + "=" + getAuthToken(), encodedBusinessUnit, encodedUserName, encodedUserMail);
    }

    /**
     * This method to get url string for Add Contact name
     *
     * @param userName, businessUnit
     * @return the Url String
     */
    public String getAddContactUrl(String userName, String businessUnit) {
        String encodedUserName = SCPUtil.enCodeString(userName);
        String encodedBusinessUnit = SCPUtil.enCodeString(businessUnit);

        return String.format(getString(R.string.url_add_contactname), getString(R.string.authtoken_input_key) + "=" + getAuthToken(), encodedBusinessUnit, encodedUserName);
    }

    /**
     * This method to get url string for conversations
     *
     * @param workerOrderId
     * @return the Url String
     */
    public String getConversationListUrl(String workerOrderId) {

        return String.format(getString(R.string.url_conversation_list), getString(R.string.authtoken_input_key) + "=" + getAuthToken(), workerOrderId);
    }

    /**
     * This method to get url string for Accounts
     *
     * @param searchString
     * @param businessUnit
     * @return the Url String
     */
    public String getAccountUrl(String searchString, String businessUnit) {
        String encodedBusinessUnit = SCPUtil.enCodeString(businessUnit);

        return String.format(getString(R.string.url_get_account), getString(R.string.authtoken_input_key) + "=" + getAuthToken(), encodedBusinessUnit, SCPUtil.enCodeString(searchString));
    }

    /**
     * This method to get url string for Description
     *
     * @param workOrderId
     * @return the Url String
     */
    public String getDescriptionUrl(String workOrderId) {

        return String.format(getString(R.string.url_get_description), getString(R.string.authtoken_input_key) + "=" + getAuthToken(), workOrderId);
    }

    /**
     * This method to get url string for Reply Properties
     *
     * @param workerOrderId
     * @return the Url String
     */
    public String getReplyPropertiesUrl(String workerOrderId) {

        return String.format(getString(R.string.url_reply_properties), getString(R.string.authtoken_input_key) + "=" + getAuthToken(), workerOrderId);
    }

    /**
     * This method to get url string for Child Reply Properties
     *
     * @param workerOrderId
     * @param billableType
     * @return the Url String
     */
    public String getChildReplyPropertiesUrl(String workerOrderId, String billableType) {

        String encodedBillableType = SCPUtil.enCodeString(billableType);
        return String.format(getString(R.string.url_child_reply_properties), getString(R.string.authtoken_input_key) + "=" + getAuthToken(), workerOrderId, encodedBillableType);
    }

    /**
     * This method to get url string for Time Entry type
     *
     * @param businessUnit
     *
     * @return the Url String
     */
    public String getTimeEntryTypeUrl(String businessUnit) {

        return String.format(getString(R.string.url_get_time_entries), getString(R.string.authtoken_input_key) + "=" + getAuthToken(), businessUnit);
    }


}
