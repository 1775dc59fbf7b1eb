// Stand-in for the Java Ogg library's page: a native ogg_page (see Lib), copied out to Java arrays.
package e;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

public class OggPage {

	final Memory struct = Lib.struct();

	public byte[] header;
	public int headerLength;
	public byte[] body;
	public int bodyLength;

	// ogg_page is { unsigned char *header; long header_len; unsigned char *body; long body_len; }
	boolean copy(int result) {
		if ( result == 0 ) {
			return false;
		}
		int p = Native.POINTER_SIZE, l = Native.LONG_SIZE;
		headerLength = (int)struct.getNativeLong(p).longValue();
		header = struct.getPointer(0).getByteArray(0, headerLength);
		bodyLength = (int)struct.getNativeLong(2 * p + l).longValue();
		Pointer b = struct.getPointer(p + l);
		body = bodyLength == 0 ? new byte[0] : b.getByteArray(0, bodyLength);
		return true;
	}
}
