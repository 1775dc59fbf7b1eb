package m;

import android.util.Base64;

public final class Base64Encoder {

	// the caller ends the Authorization header line with this text, so it ends with CRLF
	public static String encode(String text) {
		return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP) + "\r\n";
	}
}
