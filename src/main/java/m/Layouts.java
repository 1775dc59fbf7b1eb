package m;

import tv.calmetec.vorbis.R;

public final class Layouts {
	public static final int serverSettings = R.layout.server_settings;
	public static final int audioSettings = R.layout.audio_settings;
	public static final int streamInfo = R.layout.stream_info;
	public static final int streaming = R.layout.streaming;
}
