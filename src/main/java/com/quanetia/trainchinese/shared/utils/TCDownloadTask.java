/*
 * Runs one HTTP request in the background and reports back through a Listener. Setup calls collect
 * parameters and files, doInBackground builds and sends the request and reads the reply, and
 * onPostExecute hands the stored reply or a failure reason to the listener. The background result
 * is null on success, or otherwise one of the REASON codes, and the reply body passes from the
 * worker to the callback through the response field. addParameter, addFile and setUseHTTPS must be
 * called before the task runs, because doInBackground reads those lists and the url there.
 */
package com.quanetia.trainchinese.shared.utils;

import com.quanetia.trainchinese.platform.TCPlatformAsyncTask;
import com.quanetia.trainchinese.platform.TCPlatformContext;
import com.quanetia.trainchinese.platform.TCPlatformDialogs;
import com.quanetia.trainchinese.platform.TCPlatformLog;
import com.quanetia.trainchinese.ru.R;
import com.quanetia.trainchinese.shared.model.TCUser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLException;

/**
 * An HTTP GET or POST with parameters (and, for a POST, files sent as multipart/form-data),
 * whose reply is kept as a string or written to a file. A user passed in adds its username and
 * password as the parameters "uname" and "pw".
 */
public class TCDownloadTask extends TCPlatformAsyncTask<Void, Integer, Integer> {
	private static final String LOG_TAG = "TCDownloadTask";

	/**
	 * Failure reasons returned from doInBackground. Success is null, not one of these.
	 */
	public static final int REASON_AUTHENTICATION = 0;
	public static final int REASON_NETWORK = 1;
	public static final int REASON_RETRY = 5;
	public static final int REASON_UNKNOWN = -1;

	public interface Listener {
		/** The reply body, or null when the reply went to the output file. */
		public void onDownloadFinished(String response);

		public void onDownloadProgress(int percent);

		/** Returning a context makes the task show its own error alert in it. */
		public TCPlatformContext onDownloadFailed(int reason);
	}

	/**
	 * Not final, because setUseHTTPS rewrites its scheme.
	 */
	private String url;
	private final String method;
	private final String outputPath;
	private final int timeoutSeconds;
	private final TCUser user;
	private Listener listener;
	/**
	 * Name and value pairs, sent in the order they were added, after any credentials.
	 */
	private final List<String[]> parameters = new ArrayList<>();
	private final List<Object[]> files = new ArrayList<>();
	/**
	 * Written by doInBackground on success and read by onPostExecute. It stays null when the reply
	 * went to outputPath.
	 */
	private String response;

	public TCDownloadTask(TCPlatformContext context, String url, String method, int timeoutSeconds, TCUser user, Listener listener) {
		// Passes a null output path, so the reply is kept in memory as a string.
		this(context, url, method, null, timeoutSeconds, user, listener);
	}

	public TCDownloadTask(TCPlatformContext context, String url, String method, String outputPath, int timeoutSeconds, TCUser user, Listener listener) {
		this.url = url;
		this.method = method;
		this.outputPath = outputPath;
		this.timeoutSeconds = timeoutSeconds;
		this.user = user;
		this.listener = listener;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void addParameter(String name, String value) {
		// A null value is sent as an empty string, so the parameter is still present.
		parameters.add(new String[] { name, value == null ? "" : value });
	}

	public void addFile(String name, File file) {
		files.add(new Object[] { name, file });
	}

	public void setUseHTTPS(boolean useHTTPS) {
		if (useHTTPS && url.startsWith("http://")) url = "https://" + url.substring(7);
		else if (!useHTTPS && url.startsWith("https://")) url = "http://" + url.substring(8);
	}

	@Override
	protected Integer doInBackground(Void... voids) {
		// Credentials go first, then the caller's parameters. A null username or password is sent
		// empty.
		List<String[]> fields = new ArrayList<>();
		if (user != null) {
			fields.add(new String[] { "uname", user.getUsername() == null ? "" : user.getUsername() });
			fields.add(new String[] { "pw", user.getPassword() == null ? "" : user.getPassword() });
		}
		fields.addAll(parameters);

		HttpURLConnection connection = null;
		try {
			boolean post = "POST".equalsIgnoreCase(method);
			String query = encode(fields);
			// A GET carries the query in the url, joined with "&" when the url already has a
			// query. A POST keeps the url unchanged and sends the fields in the body.
			String target = post || query.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + query;
			connection = (HttpURLConnection) new URL(target).openConnection();
			// One timeout, given in seconds and set in milliseconds, limits both connecting and
			// each read.
			connection.setConnectTimeout(timeoutSeconds * 1000);
			connection.setReadTimeout(timeoutSeconds * 1000);
			connection.setRequestMethod(post ? "POST" : "GET");
			if (post) {
				byte[] body;
				if (files.isEmpty()) {
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
					body = query.getBytes("UTF-8");
				} else {
					// The timestamp makes the boundary vary between requests. The same string
					// opens every part that multipart writes.
					String boundary = "----TCDownloadTask" + System.currentTimeMillis();
					connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
					body = multipart(boundary, fields);
				}
				connection.setDoOutput(true);
				// The whole body is built in memory first, so its exact length is known and sent
				// as a fixed length.
				connection.setFixedLengthStreamingMode(body.length);
				OutputStream out = connection.getOutputStream();
				out.write(body);
				out.close();
			}

			int code = connection.getResponseCode();
			// 401 and 403 mean the credentials failed, and any 5xx is worth retrying. Other codes
			// outside 2xx count as unknown.
			if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN) return REASON_AUTHENTICATION;
			if (code >= 500) return REASON_RETRY;
			if (code < 200 || code >= 300) return REASON_UNKNOWN;

			// This is -1 when the server gives no length, which turns off progress reporting
			// below.
			long length = connection.getContentLengthLong();
			InputStream in = connection.getInputStream();
			OutputStream out = outputPath != null ? new FileOutputStream(outputPath) : new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			long read = 0;
			int n, lastPercent = -1;
			while ((n = in.read(buffer)) > 0) {
				if (isCancelled()) break;
				out.write(buffer, 0, n);
				read += n;
				// Progress is published only when the whole percent changes. Example: a length of
				// 20000 and a first read of 8192 bytes publish 40.
				if (length > 0 && (int) (read * 100 / length) != lastPercent) {
					lastPercent = (int) (read * 100 / length);
					publishProgress(lastPercent);
				}
			}
			in.close();
			out.close();
			// The in-memory reply is decoded as UTF-8. With an output file, the listener gets null
			// instead.
			response = outputPath != null ? null : ((ByteArrayOutputStream) out).toString("UTF-8");
			return null;
		} catch (SocketTimeoutException e) {
			TCPlatformLog.w(LOG_TAG, "[[ TIMEOUT: " + url + " ]]");
			return REASON_NETWORK;
		} catch (SSLException e) {
			TCPlatformLog.w(LOG_TAG, "[[ SECURE CONNECTION FAILED: " + e + " ]]");
			return REASON_RETRY;
		} catch (IOException e) {
			TCPlatformLog.w(LOG_TAG, "[[ NETWORK PROBLEM: " + e + " ]]");
			return REASON_NETWORK;
		} catch (Exception e) {
			TCPlatformLog.e(LOG_TAG, "<< DOWNLOAD FAILED >>", e);
			return REASON_UNKNOWN;
		} finally {
			// Runs for every return above, including the error codes.
			if (connection != null) connection.disconnect();
		}
	}

	/**
	 * Each name and value is form-encoded with URLEncoder and the pairs are joined with "&". An
	 * empty list gives "", which leaves a GET url without "?".
	 */
	private static String encode(List<String[]> fields) throws IOException {
		StringBuilder query = new StringBuilder();
		for (String[] field : fields) {
			if (query.length() > 0) query.append('&');
			query.append(URLEncoder.encode(field[0], "UTF-8")).append('=').append(URLEncoder.encode(field[1], "UTF-8"));
		}
		return query.toString();
	}

	// A file that does not exist is sent as an empty part.
	private byte[] multipart(String boundary, List<String[]> fields) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (String[] field : fields) {
			// Each field becomes its own part, and all fields come before the files.
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field[0] + "\"\r\n\r\n").getBytes("UTF-8"));
			body.write(field[1].getBytes("UTF-8"));
			body.write("\r\n".getBytes("UTF-8"));
		}
		for (Object[] entry : files) {
			File file = (File) entry[1];
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry[0] + "\"; filename=\"" + file.getName()
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			if (file.exists()) {
				InputStream in = new FileInputStream(file);
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0) body.write(buffer, 0, n);
				in.close();
			}
			body.write("\r\n".getBytes("UTF-8"));
		}
		// The closing delimiter has two extra dashes, which end the body.
		body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		return body.toByteArray();
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		// A null listener drops progress. setListener may change the listener while the task runs.
		if (listener != null) listener.onDownloadProgress(progress[0]);
	}

	@Override
	protected void onPostExecute(Integer reason) {
		// With no listener, both the reply and any failure are dropped and no alert is shown.
		if (listener == null) return;
		if (reason == null) {
			listener.onDownloadFinished(response);
			return;
		}
		TCPlatformContext alertContext = listener.onDownloadFailed(reason);
		if (alertContext != null) {
			// Authentication and unknown failures have their own messages. Network and retry share
			// the network message.
			TCPlatformDialogs.alert(alertContext, reason == REASON_AUTHENTICATION ? R.string.download_failed_authentication
					: reason == REASON_UNKNOWN ? R.string.download_failed : R.string.download_failed_network).show();
		}
	}
}
