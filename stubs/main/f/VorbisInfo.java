// Stand-in for the Java Vorbis library's info: a native vorbis_info (see e.Lib).
package f;

import com.sun.jna.Memory;

import e.Lib;

public class VorbisInfo {

	final Memory struct = Lib.struct();
	int channels;

	public VorbisInfo() {
		Lib.C.vorbis_info_init(struct);
	}
}
