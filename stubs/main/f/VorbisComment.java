// Stand-in for the Java Vorbis library's comment: a native vorbis_comment (see e.Lib).
package f;

import com.sun.jna.Memory;

import e.Lib;

public class VorbisComment {

	final Memory struct = Lib.struct();

	public VorbisComment() {
		Lib.C.vorbis_comment_init(struct);
	}

	public void addTag(String tag, String contents) {
		Lib.C.vorbis_comment_add_tag(struct, tag, contents);
	}
}
