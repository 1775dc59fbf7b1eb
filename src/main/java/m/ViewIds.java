package m;

import tv.calmetec.vorbis.R;

public final class ViewIds {
	public static final int serverEdit = R.id.serverEdit;
	public static final int portEdit = R.id.portEdit;
	public static final int mountpointEdit = R.id.mountpointEdit;
	public static final int passwordEdit = R.id.passwordEdit;
	public static final int bitrateEdit = R.id.bitrateEdit;
	public static final int channelsEdit = R.id.channelsEdit;
	public static final int sampleRateEdit = R.id.sampleRateEdit;
	public static final int nameEdit = R.id.nameEdit;
	public static final int descriptionEdit = R.id.descriptionEdit;
	public static final int genreEdit = R.id.genreEdit;
	public static final int urlEdit = R.id.urlEdit;
	public static final int serverButton = R.id.serverButton;
	public static final int audioButton = R.id.audioButton;
	public static final int infoButton = R.id.infoButton;
	public static final int streamButton = R.id.streamButton;
	public static final int stopButton = R.id.stopButton;
	public static final int streamLayout = R.id.streamLayout;
	public static final int streamStatusText = R.id.streamStatusText;
	public static final int timeText = R.id.timeText;
	public static final int streamUrlText = R.id.streamUrlText;
	public static final int statusText1 = R.id.statusText1;
	public static final int statusText2 = R.id.statusText2;
}
