/*
 * Uploads one local file to a url as a single multipart/form-data part and reports success as a
 * boolean without throwing. The body is written by hand: an opening boundary line, a part header
 * for the field "uploadedfile" with the file's name, the raw bytes copied in 4096-byte chunks,
 * then the closing boundary.
 */
package com.talbetro.httpman;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one file to a url as a multipart/form-data POST.
 */
public class HttpUpload {

	/**
	 * The header gives this boundary bare, while each boundary line in the body prefixes it with
	 * "--".
	 */
	private static final String BOUNDARY = "*****HttpUpload*****";

	/**
	 * Returns true when the server answered 200; errors are only logged.
	 */
	public static boolean doFileUpload(String path, String url) {
		boolean res = false;
		File file = new File(path);
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
			// setDoOutput and the headers must be set before this call, which opens the request
			// body.
			DataOutputStream out = new DataOutputStream(c.getOutputStream());
			out.writeBytes("--" + BOUNDARY + "\r\n");
			out.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\"" + file.getName() + "\"\r\n\r\n");
			InputStream in = new FileInputStream(file);
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			out.writeBytes("\r\n--" + BOUNDARY + "--\r\n");
			out.close();
			// getResponseCode sends the finished request and reads the status.
			res = (c.getResponseCode() == HttpURLConnection.HTTP_OK);
			// For an error status this throws an IOException, which is caught below while res
			// already holds false.
			c.getInputStream().close();
		} catch (IOException e) {
			Log.d("HttpUpload", "doFileUpload: " + e.getMessage());
		}
		Log.d("HttpUpload", "doFileUpload " + path + " -> " + url + " ok:" + res);
		return res;
	}

}
