/*
 * Runs one blocking HTTP request with HttpURLConnection and returns the body as UTF-8 text,
 * turning every failure into a FetchUrlException whose number says which kind of failure it was.
 * fetchUrl builds the query once, adds it to the URL for GET or sends it as a form body for POST,
 * applies headers and timeouts, rejects any non-2xx status and always disconnects. FaqUrlBuilder
 * also uses query on its own to build a link.
 */
package com.netease.mpay.oversea.task.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Plain HttpURLConnection requests that return the reply body as UTF-8 text.
 */
public class FetchUrl {

    /**
     * errorCode: 1 malformed URL, 2 unknown host, 3 timeout, 4 connection refused, 5 other SSL
     * failure, 6 no verified peer certificate, 7 HTTP status other than 2xx, 8 certificate
     * expired or not yet valid, 9 other I/O failure.
     */
    public static class FetchUrlException extends Exception {
        public int errorCode;

        public FetchUrlException(int errorCode, String message, Throwable cause) {
            super(message, cause);
            this.errorCode = errorCode;
        }
    }

    /**
     * method 0 is GET (params go into the query string), 1 is POST (body as given, or else the
     * params form-encoded).
     */
    public static String fetchUrl(int method, String url, HashMap<String, String> headers, HashMap<String, String> params,
                                  String body, int connectTimeout, int readTimeout) throws FetchUrlException {
        HttpURLConnection conn = null;
        try {
            // The query is built before the method is checked, so GET and a form POST share the
            // same encoding; an encoding failure is an IOException and becomes code 9.
            String query = query(params);
            if (method == 0 && query.length() > 0) {
                // Adds "&" when the URL already has a query; for example "h/a?x=1" with query
                // "y=2" becomes "h/a?x=1&y=2". An empty query leaves the URL unchanged.
                url += (url.contains("?") ? "&" : "?") + query;
            }
            // A scheme that is not HTTP fails this cast and, like a malformed URL, is reported as
            // code 1.
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            // Any method value other than 1 is sent as GET.
            conn.setRequestMethod(method == 1 ? "POST" : "GET");
            // Headers must be set before the output stream is opened below, because opening it
            // connects.
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (method == 1) {
                // A caller-given body is sent as is, with no Content-Type added here; only the
                // fallback body built from the params gets the form type.
                if (body == null) {
                    body = query;
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                }
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                // The body is written as UTF-8; a POST with neither body nor params writes zero
                // bytes.
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            // getResponseCode waits for the reply and throws the connection-level failures that
            // the catches below sort into codes.
            int status = conn.getResponseCode();
            // Anything outside 200–299, for example 404 or 503, becomes code 7, and its body is
            // not read.
            if (status < 200 || status >= 300) {
                throw new FetchUrlException(7, "HTTP status " + status, null);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads in 4 KB chunks until end of stream; n is the number of bytes this read filled.
            for (int n; (n = in.read(buffer)) != -1; ) {
                data.write(buffer, 0, n);
            }
            in.close();
            // The whole body is decoded at once, so a multi-byte character split across two chunks
            // still decodes correctly.
            return data.toString("UTF-8");
        } catch (MalformedURLException | IllegalArgumentException | ClassCastException e) {
            throw new FetchUrlException(1, e.getMessage(), e);
        } catch (UnknownHostException e) {
            throw new FetchUrlException(2, e.getMessage(), e);
        } catch (SocketTimeoutException e) {
            throw new FetchUrlException(3, e.getMessage(), e);
        } catch (ConnectException e) {
            throw new FetchUrlException(4, e.getMessage(), e);
        } catch (SSLPeerUnverifiedException e) {
            throw new FetchUrlException(6, e.getMessage(), e);
        } catch (SSLException e) {
            int code = 5;
            // Walks the whole cause chain, so an expired certificate wrapped in other exceptions
            // still gives code 8; if none is found, the code stays 5.
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t instanceof CertificateExpiredException || t instanceof CertificateNotYetValidException) {
                    code = 8;
                }
            }
            throw new FetchUrlException(code, e.getMessage(), e);
        } catch (IOException e) {
            throw new FetchUrlException(9, e.getMessage(), e);
        } finally {
            // Runs on every path, including thrown FetchUrlExceptions, so the connection is always
            // released; conn is null only when the failure came before openConnection.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * The params as "k=v&k2=v2", URL-encoded; "" for none.
     */
    public static String query(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        if (params != null) {
            // Follows the HashMap's iteration order, so the parameter order need not match the
            // order the params were added.
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (query.length() > 0) {
                    query.append('&');
                }
                // Form encoding turns a space into "+" and "a&b" into "a%26b"; a null value is
                // written as an empty one, as in "k=".
                query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
            }
        }
        return query.toString();
    }
}
