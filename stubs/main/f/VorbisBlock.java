// Stand-in for the Java Vorbis library's block: a native vorbis_block (see e.Lib).
package f;

import com.sun.jna.Memory;

import e.Lib;
import e.OggPacket;

public class VorbisBlock {

	private final Memory struct = Lib.struct();

	public VorbisBlock(VorbisDspState dspState) {
		Lib.C.vorbis_block_init(dspState.struct, struct);
	}

	public boolean blockOut(VorbisDspState dspState) {
		return Lib.C.vorbis_analysis_blockout(dspState.struct, struct) == 1;
	}

	public void analysis(OggPacket packet) {
		Lib.C.vorbis_analysis(struct, packet == null ? null : packet.struct);
	}

	public void addBlock() {
		Lib.C.vorbis_bitrate_addblock(struct);
	}
}
