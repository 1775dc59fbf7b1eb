// Stand-in for the phone's microphone (a device): a Robolectric shadow of android.media.AudioRecord,
// registered for every run in robolectric.properties in place of Robolectric's own, which keeps no
// notification marker and fires no marker event. It keeps the marker that is set; while recording,
// each read posts AudioRecord's own marker event on the main looper for when the samples read so far
// have taken their time at the record's sample rate. Reads give little-endian 16-bit mono samples
// from the file named by -Dmicrophone=FILE, and silence when none is named or past its end.
package phone;

import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(AudioRecord.class)
public class Microphone {

	private static final int NATIVE_EVENT_MARKER = 2;

	@RealObject
	private AudioRecord record;
	private int marker;
	private long startedAt;
	private long framesRead;
	private InputStream input;

	// 40 ms of 16-bit samples, in bytes
	@Implementation
	protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
		return sampleRate * channelCount * 2 / 25;
	}

	@Implementation
	protected int native_start(int syncEvent, int sessionId) throws IOException {
		String file = System.getProperty("microphone");
		input = file == null || file.isEmpty() ? InputStream.nullInputStream()
				: new BufferedInputStream(new FileInputStream(file));
		startedAt = SystemClock.uptimeMillis();
		framesRead = 0;
		return AudioRecord.SUCCESS;
	}

	@Implementation
	protected int native_set_marker_pos(int marker) {
		this.marker = marker;
		return AudioRecord.SUCCESS;
	}

	@Implementation
	protected int native_get_marker_pos() {
		return marker;
	}

	@Implementation
	protected int native_read_in_short_array(short[] data, int offset, int size, boolean blocking) throws IOException {
		for (int i = 0; i < size; i++) {
			int low = input.read(), high = input.read();
			data[offset + i] = high < 0 ? 0 : (short)(high << 8 | low);
		}
		framesRead += size;
		if ( marker > 0 ) {
			new Handler(Looper.getMainLooper()).postAtTime(this::markerReached,
					startedAt + framesRead * 1000 / record.getSampleRate());
		}
		return size;
	}

	private void markerReached() {
		if ( record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING ) {
			ReflectionHelpers.callStaticMethod(AudioRecord.class, "postEventFromNative",
					ClassParameter.from(Object.class, new WeakReference<>(record)),
					ClassParameter.from(int.class, NATIVE_EVENT_MARKER),
					ClassParameter.from(int.class, marker),
					ClassParameter.from(int.class, 0),
					ClassParameter.from(Object.class, null));
		}
	}
}
