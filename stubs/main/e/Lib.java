// Stand-in for the Java Ogg/Vorbis library: the libogg and libvorbis(enc) functions that its
// classes hand their work on to, from Debian's libvorbisenc2, libvorbis0a and libogg0, through JNA.
// The native structs are opaque blocks of Memory, cleared and ample for them.
package e;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

import java.util.Map;

public interface Lib extends Library {

	Lib C = Native.load("vorbisenc", Lib.class, Map.of(Library.OPTION_STRING_ENCODING, "UTF-8"));

	static Memory struct() {
		Memory m = new Memory(1024);
		m.clear();
		return m;
	}

	int ogg_stream_init(Pointer os, int serialno);
	int ogg_stream_packetin(Pointer os, Pointer op);
	int ogg_stream_pageout(Pointer os, Pointer og);
	int ogg_stream_flush(Pointer os, Pointer og);

	void vorbis_info_init(Pointer vi);
	int vorbis_encode_init_vbr(Pointer vi, NativeLong channels, NativeLong rate, float quality);
	void vorbis_comment_init(Pointer vc);
	void vorbis_comment_add_tag(Pointer vc, String tag, String contents);
	int vorbis_analysis_init(Pointer vd, Pointer vi);
	void vorbis_dsp_clear(Pointer vd);
	int vorbis_block_init(Pointer vd, Pointer vb);
	int vorbis_analysis_headerout(Pointer vd, Pointer vc, Pointer op, Pointer opComm, Pointer opCode);
	Pointer vorbis_analysis_buffer(Pointer vd, int vals);
	int vorbis_analysis_wrote(Pointer vd, int vals);
	int vorbis_analysis_blockout(Pointer vd, Pointer vb);
	int vorbis_analysis(Pointer vb, Pointer op);
	int vorbis_bitrate_addblock(Pointer vb);
	int vorbis_bitrate_flushpacket(Pointer vd, Pointer op);
}
