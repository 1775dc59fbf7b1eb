// Stand-in for the Java Vorbis library's encoder set-up: libvorbisenc's VBR mode (see e.Lib).
package f;

import com.sun.jna.NativeLong;

import e.Lib;

public class VorbisEncoder {

	public boolean initVbr(VorbisInfo info, int channels, int rate, float quality) {
		info.channels = channels;
		return Lib.C.vorbis_encode_init_vbr(info.struct, new NativeLong(channels), new NativeLong(rate), quality) == 0;
	}
}
