/*
 * Fetches a URL's text with a blocking read and checks whether an active network is connected.
 */
package ru.dalvibex.ref.enkuen.free;

import android.content.Context;
import android.net.ConnectivityManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class NetworkUtils {
	public static String fetchUrl(String url) {
		try {
			URLConnection urlConnection = new URL(url).openConnection();
			// Six seconds each for connecting and reading; a stall ends in the empty-string
			// fallback.
			urlConnection.setConnectTimeout(6000);
			urlConnection.setReadTimeout(6000);
			urlConnection.connect();

			InputStream inputStream = urlConnection.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

			String line = "";
			StringBuilder sb = new StringBuilder();
			while ((line = reader.readLine()) != null) {
				// readLine drops line breaks, so a body "a\nb" comes back as "ab".
				sb.append(line);
			}
			inputStream.close();

			return sb.toString();

		} catch (Exception e) {
			// A failure and an empty body look the same to callers.
			return "";
		}
	}

	public boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The null test comes first, so the later calls never run when there is no active network.
		return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable()
				&& cm.getActiveNetworkInfo().isConnected();
	}

}
