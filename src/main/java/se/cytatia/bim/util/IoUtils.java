package se.cytatia.bim.util;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IoUtils {

	public static byte[] convertBase64StringToBytes(String base64) {
		return Base64.decode(base64, Base64.DEFAULT);
	}

	/**
	 * Reads the stream to its end as UTF-8 text. Returns null if reading fails.
	 */
	public static String convertStreamToString(InputStream is) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = is.read(buffer)) != -1) {
				baos.write(buffer, 0, read);
			}
			return baos.toString("UTF-8");
		} catch (IOException e) {
			return null;
		}
	}
}
