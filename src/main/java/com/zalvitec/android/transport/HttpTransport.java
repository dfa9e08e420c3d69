/*
 * Base class with two ways to post to a server. uploadFile sends one file as a multipart body
 * through a new Apache HttpClient built for each call and logs the response text. requestObject
 * turns an object into form fields, posts them with a RestTemplate and converts the reply to the
 * requested type. Both catch every exception and log it instead of throwing.
 */
package com.zalvitec.android.transport;

import android.util.Log;

import com.zalvitec.android.common.ProgressListener;
import com.zalvitec.android.common.ProgressMultipartEntity;
import com.zalvitec.android.utils.FileDownloader;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public abstract class HttpTransport {

	public Object uploadFile(File file, String strUrl, String param,
			ProgressListener listener, Class responseType) {

		try {

			HttpClient httpClient = new DefaultHttpClient();

			HttpContext httpContext = new BasicHttpContext();

			// Add parameter
			String sendUrl = strUrl;
			// param is appended as-is after a question mark, so it must already be an encoded
			// query string; a blank param leaves the URL unchanged.
			if (!StringUtils.isBlank(param)) {
				sendUrl += "?" + param;
			}
			HttpPost httpPost;
			httpPost = new HttpPost(sendUrl);

			ProgressMultipartEntity entity = new ProgressMultipartEntity(
					listener);

			// The server receives the file in a single multipart field named file.
			entity.addPart("file", new FileBody(file));

			httpPost.setEntity(entity);

			HttpResponse response = httpClient.execute(httpPost, httpContext);

			String result = EntityUtils.toString(response.getEntity());

			Log.i("HttpTransport", result);

		} catch (Exception e) {
			Log.e("HttpTransport", "", e);
		}

		return null;
	}

	public Object requestObject(String strUrl, Object fromObject, Class responseType) {

		Object toObject = null;
		try {
			RestTemplate restTemplate = new RestTemplate();
			restTemplate.setRequestFactory(new SimpleClientHttpRequestFactory());
			MultiValueMap form = FileDownloader.toRequest(fromObject);

			// The form converter writes the MultiValueMap as the request body and the string
			// converter reads a String reply; both are appended after the template's existing
			// converters.
			restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
			restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
			toObject = restTemplate.postForObject(strUrl, form, responseType);

		} catch (Exception e) {
			Log.e("HttpTransport", "", e);
		}
		// Null when the request or the conversion threw, so callers must handle a null result.
		return toObject;
	}

}
