// Stand-in for the Java Ogg library's packet: a native ogg_packet (see Lib).
package e;

import com.sun.jna.Memory;

public class OggPacket {

	public final Memory struct = Lib.struct();
}
