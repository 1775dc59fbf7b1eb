// Stand-in for the Java Vorbis library's analysis state: a native vorbis_dsp_state (see e.Lib).
// buffer(n) hands out float[channels][n] with writeOffset 0; wrote(n) copies it to libvorbis.
package f;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;

import e.Lib;
import e.OggPacket;

/**
 * Re-init clears the prior native state; buffer needs init first for the channel count; wrote(0)
 * copies nothing yet tells libvorbis input ended.
 */
public class VorbisDspState {

	final Memory struct = Lib.struct();
	private VorbisInfo info;
	private float[][] pcm;

	public int writeOffset = 0;

	public boolean init(VorbisInfo info) {
		if ( this.info != null ) {
			Lib.C.vorbis_dsp_clear(struct);
		}
		this.info = info;
		return Lib.C.vorbis_analysis_init(struct, info.struct) == 0;
	}

	public boolean headerOut(VorbisComment comment, OggPacket header, OggPacket headerComm, OggPacket headerCode) {
		return Lib.C.vorbis_analysis_headerout(struct, comment.struct, header.struct, headerComm.struct, headerCode.struct) == 0;
	}

	public float[][] buffer(int vals) {
		pcm = new float[info.channels][vals];
		return pcm;
	}

	public void wrote(int vals) {
		if ( vals > 0 ) {
			Pointer[] channels = Lib.C.vorbis_analysis_buffer(struct, vals).getPointerArray(0, info.channels);
			for (int i = 0; i < channels.length; i++) {
				channels[i].write(0, pcm[i], 0, vals);
			}
		}
		Lib.C.vorbis_analysis_wrote(struct, vals);
	}

	public boolean flushPacket(OggPacket packet) {
		return Lib.C.vorbis_bitrate_flushpacket(struct, packet.struct) > 0;
	}
}
