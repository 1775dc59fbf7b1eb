// Stand-in for the Java Ogg library's stream: a native ogg_stream_state (see Lib).
package e;

import com.sun.jna.Memory;

public class OggStreamState {

	private final Memory struct = Lib.struct();

	public OggStreamState(int serialno) {
		Lib.C.ogg_stream_init(struct, serialno);
	}

	public void packetIn(OggPacket packet) {
		Lib.C.ogg_stream_packetin(struct, packet.struct);
	}

	public boolean pageOut(OggPage page) {
		return page.copy(Lib.C.ogg_stream_pageout(struct, page.struct));
	}

	public boolean flush(OggPage page) {
		return page.copy(Lib.C.ogg_stream_flush(struct, page.struct));
	}
}
