/*
 * Sends form fields and files as one multipart/form-data POST and returns the reply body as UTF-8
 * text. Any error or non-200 status gives null; the single-file helper turns that into "".
 */
package com.tortemex.selfdriving.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

/**
 * Multipart POSTs of files, and of form fields with files.
 */
public class UploadPic {

	private static final String LINE_END = "\r\n";
	private static final String UPLOAD_FIELD = "file";

	/** Posts the file as the part "file"; the reply body, or "" on failure. */
	public static String uploadFile(Context context, String actionUrl, File file) {
		// The context is not used.
		String reply = postFile(actionUrl, null, Collections.singletonMap(UPLOAD_FIELD, file));
		return reply == null ? "" : reply;
	}

	/** Posts the fields and the files; the reply body, or null on failure. */
	public static String postFile(String url, Map<String, String> params, Map<String, File> files) {
		// A random UUID as the boundary makes a clash with the file bytes very unlikely.
		String boundary = UUID.randomUUID().toString();
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(60000);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			DataOutputStream out = new DataOutputStream(connection.getOutputStream());
			if (params != null) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					out.writeBytes("--" + boundary + LINE_END);
					out.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINE_END);
					out.writeBytes("Content-Type: text/plain; charset=UTF-8" + LINE_END + LINE_END);
					// String.valueOf turns a null value into the text "null" instead of failing.
					out.write(String.valueOf(entry.getValue()).getBytes("UTF-8"));
					out.writeBytes(LINE_END);
				}
			}
			if (files != null) {
				for (Map.Entry<String, File> entry : files.entrySet()) {
					out.writeBytes("--" + boundary + LINE_END);
					// Sent as UTF-8 bytes because writeBytes keeps only the low byte of each char,
					// which would mangle non-ASCII file names.
					out.write(("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\""
							+ entry.getValue().getName() + "\"" + LINE_END).getBytes("UTF-8"));
					out.writeBytes("Content-Type: application/octet-stream" + LINE_END + LINE_END);
					InputStream in = new FileInputStream(entry.getValue());
					try {
						byte[] buffer = new byte[8192];
						for (int n; (n = in.read(buffer)) > 0;) {
							out.write(buffer, 0, n);
						}
					} finally {
						in.close();
					}
					out.writeBytes(LINE_END);
				}
			}
			// The closing delimiter ends with two dashes; it is written even when no field or file
			// was sent.
			out.writeBytes("--" + boundary + "--" + LINE_END);
			out.close();
			// The status is read only after the body is closed, because the request goes out when
			// the reply is first asked for.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0;) {
					body.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			return body.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
