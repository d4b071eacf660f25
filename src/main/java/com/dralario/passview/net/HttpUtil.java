/*
 * Sends URL-encoded form data by HTTP POST with HttpURLConnection and returns the response body as
 * text. postForm writes the UTF-8 form bytes, then passes either the normal stream or the error
 * stream to readStream, which buffers the whole body in memory. Any exception gives null. The
 * hostnameVerifier field passes every check to the default HTTPS verifier.
 */
package com.dralario.passview.net;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class HttpUtil {
	static final HostnameVerifier hostnameVerifier = new HostnameVerifier() {
		@Override
		public boolean verify(String s, SSLSession sslSession) {
			// Fetches the default verifier at each call, so a later change to the default is
			// picked up.
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
		}
	};

	public static String readStream(InputStream inputStream) {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		// Reads in chunks of up to 1024 bytes until read returns -1; a 3000-byte body needs at
		// least three reads, for example 1024, 1024 and 952 bytes.
		byte[] buffer = new byte[1024];
		int len = 0;
		try {
			while ((len = inputStream.read(buffer)) != -1) {
				bout.write(buffer, 0, len);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A read error returns null rather than partial data; the stream is not closed here,
			// so the caller owns it.
			return null;
		}
		byte[] data = bout.toByteArray();
		// Decodes with the platform default charset, while postForm encodes its request as UTF-8.
		return new String(data);
	}

	public static String postForm(String url, String form) throws Exception{
		// Encodes first so that Content-Length counts bytes, not characters; three CJK characters
		// take 9 bytes in UTF-8.
		byte[] data = form.getBytes("utf-8");
		HttpURLConnection conn = null;
        try {
            URL mURL = new URL(url);
            conn = (HttpURLConnection) mURL.openConnection();
            // A connect timeout after 3 seconds or a read timeout after 10 seconds throws, and the
            // catch returns null.
            conn.setConnectTimeout(3000); //设置超时时间
            conn.setReadTimeout(10000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Length", String.valueOf(data.length));
            OutputStream outStream = conn.getOutputStream();
            outStream.write(data);
            outStream.close();
            int code = conn.getResponseCode();
            if(code == HttpURLConnection.HTTP_OK){
            	return readStream(conn.getInputStream());
            }
            // A non-200 response still returns the error body, so the result alone does not show
            // success. getErrorStream can be null, and readStream then hits a NullPointerException
            // in its own catch and returns null.
            return readStream(conn.getErrorStream());
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) {
                // Runs on every path, including the null returns, so the connection is always
                // released.
                conn.disconnect();
            }
        }

	}
}
