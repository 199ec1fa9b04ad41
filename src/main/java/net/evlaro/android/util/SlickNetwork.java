/*
 * Sends HTTP requests through one static client and parses each response body as a single JSON
 * object. The client is configured once at class load and shared by get and post. Both methods are
 * synchronized on the class and also lock the client, so only one request runs at a time. get can
 * add headers and report progress to a task.
 */
package net.evlaro.android.util;

import com.newrelic.agent.android.instrumentation.HttpInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URI;

import net.evlaro.android.task.SlickTask;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

public class SlickNetwork {

	private static final String TAG = "SlickNetwork";
	private static final String CHARSET = "UTF-8";
	private static DefaultHttpClient httpClient;

	static {
		if (httpClient == null) {
			HttpParams httpPar = new BasicHttpParams();
			// Waits up to 10 seconds to connect and 20 seconds between reads; redirects are not
			// followed, so a redirect response's own body is what gets parsed.
			HttpConnectionParams.setConnectionTimeout(httpPar, 10000);
			HttpConnectionParams.setSoTimeout(httpPar, 20000);
			HttpConnectionParams.setSocketBufferSize(httpPar, 65548);
			HttpClientParams.setRedirecting(httpPar, false);
			HttpProtocolParams.setUserAgent(httpPar, SlickPreferences.app_useragent);
			httpClient = new DefaultHttpClient(httpPar);
		}
	}

	public synchronized static JSONObject get(URI getRequest, SlickTask task, BasicHeader[] headers) throws IOException, JSONException {
		JSONObject result = null;

		HttpGet getter = new HttpGet(getRequest);
		if (headers != null && headers.length > 0) {
			for (BasicHeader item : headers) {
				getter.addHeader(item);
			}
		}

		synchronized (SlickNetwork.httpClient) {
			// Runs through the instrumentation wrapper so the request is recorded; the call blocks
			// the calling thread until the response arrives or a timeout throws.
			HttpResponse response = HttpInstrumentation.execute(SlickNetwork.httpClient, getter);
			HttpEntity entity = response.getEntity();
			// Progress reaches 20 after the response, 40 after the body is read and 50 after
			// parsing, leaving the rest to the task.
			if (task != null) task.updateProgress(20);
			if (entity != null) {
				StringWriter writer = new StringWriter();
				InputStream in = entity.getContent();
				try {
					// The whole body is buffered as text; the stream is closed even if copying
					// fails.
					IOUtils.copy(in, writer);
				} finally {
					IOUtils.closeQuietly(in);
				}
				if (task != null) task.updateProgress(40);

				// A body that is not a JSON object throws JSONException; a response without an
				// entity returns null.
				result = JSONObjectInstrumentation.init(writer.toString());
				if (task != null) task.updateProgress(50);
			}
		}
		return result;
	}

	public synchronized static JSONObject post(URI postRequest, MultipartEntity entity) throws IOException, JSONException {
		JSONObject result = null;
		HttpPost poster = new HttpPost(postRequest);
		poster.setEntity(entity);
		synchronized (SlickNetwork.httpClient) {
			// The multipart entity is sent as given, and no progress is reported.
			HttpResponse response = HttpInstrumentation.execute(SlickNetwork.httpClient, poster);
			HttpEntity e = response.getEntity();
			if (e != null) {
				StringWriter writer = new StringWriter();
				InputStream in = e.getContent();
				try {
					IOUtils.copy(in, writer);
				} finally {
					IOUtils.closeQuietly(in);
				}
				result = JSONObjectInstrumentation.init(writer.toString());
			}
		}
		return result;
	}
}
