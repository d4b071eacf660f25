/*
 * Downloads a URL with an HTTP GET through Apache HttpClient and returns the body as a string.
 * fetchStream sends the request with 10-second connect and read timeouts and asks for gzip or
 * deflate. It wraps the body in the matching decompressing stream. fetchString copies that stream
 * into a StringWriter and then closes it. A status other than 200, a missing body or an I/O error
 * gives null.
 */
package com.dralario.passview.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpFetcher {

	private static InputStream fetchStream(String url) {
		try {
			// 连接属性设置
			HttpGet mHttpGet = new HttpGet(url);
			HttpParams mHttpParams = new BasicHttpParams();
			// 设置连接超时
			HttpConnectionParams.setConnectionTimeout(mHttpParams, 10000);
			// 设置读取超时
			HttpConnectionParams.setSoTimeout(mHttpParams, 10000);
			mHttpGet.setHeader("Accept-Encoding", "gzip,deflate");
			HttpClient mHttpClient = new DefaultHttpClient(mHttpParams);
			HttpResponse response = mHttpClient.execute(mHttpGet);
			int status = response.getStatusLine().getStatusCode();
			// Any other status, such as 404, skips the body and falls through to return null.
			if (status == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					Header encoding = entity.getContentEncoding();
					// The Content-Encoding header chooses the wrapper; any other encoding, or no
					// header at all, returns the raw content stream.
					if (encoding != null && encoding.getValue().equals("gzip")) {
						return new GZIPInputStream(entity.getContent());
					}
					if (encoding != null && encoding.getValue().equals("deflate")) {
						return new InflaterInputStream(entity.getContent());
					}
					return entity.getContent();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String fetchString(String url) {
		InputStream is = fetchStream(url);
		StringWriter sw = null;
		// When fetchStream returned null, sw also stays null and IOUtils.copy throws, which the
		// catch turns into a null return.
		if (is != null) {
			sw = new StringWriter();
		}
		try {
			// This IOUtils.copy overload decodes with the platform default charset, whatever
			// charset the response declares.
			org.apache.commons.io.IOUtils.copy(is, sw);
			return sw.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// closeQuietly ignores a null stream and any close error, so it is safe on every path.
			org.apache.commons.io.IOUtils.closeQuietly(is);
		}
		return null;
	}
}
