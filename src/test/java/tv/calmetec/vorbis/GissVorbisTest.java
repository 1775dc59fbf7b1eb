package tv.calmetec.vorbis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioRecord;
import android.os.Looper;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GissVorbisTest {

	// the Icecast that .ci/run starts (stubs/icecast)
	private static final String ICECAST_PORT = "8000";

	private ActivityController<GissVorbis> app = Robolectric.buildActivity(GissVorbis.class).setup();

	private String text(int id) {
		return ((TextView)app.get().findViewById(id)).getText().toString();
	}

	private void type(int id, String text) {
		((TextView)app.get().findViewById(id)).setText(text);
	}

	private void click(int id) {
		app.get().findViewById(id).performClick();
	}

	private void restart() {
		app.pause().stop().destroy();
		app = Robolectric.buildActivity(GissVorbis.class).setup();
	}

	private void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void launchRestoresSettingsVibratesAndAsksForPermissions() {
		Application context = RuntimeEnvironment.getApplication();
		app.pause().stop().destroy();
		context.getSharedPreferences("gissvorbis", Context.MODE_PRIVATE).edit().putString("giss_server", "saved.example").commit();
		app = Robolectric.buildActivity(GissVorbis.class).setup();

		assertEquals("saved.example", text(R.id.serverEdit));
		assertEquals("8000", text(R.id.portEdit));
		assertEquals("android.ogg", text(R.id.mountpointEdit));
		assertEquals("changeme", text(R.id.passwordEdit));
		assertEquals(1000, shadowOf(app.get().vibrator).getMilliseconds());
		PermissionsRequest request = shadowOf(app.get()).getLastRequestedPermission();
		assertEquals(126, request.requestCode);
		assertArrayEquals(new String[] { Manifest.permission.RECORD_AUDIO, Manifest.permission.VIBRATE,
				Manifest.permission.INTERNET }, request.requestedPermissions);

		shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.VIBRATE,
				Manifest.permission.INTERNET);
		restart();
		assertNull(shadowOf(app.get()).getLastRequestedPermission());
	}

	@Test
	public void serverSettingsAreSavedAsTypedAndShownAgain() {
		type(R.id.serverEdit, "radio.test");
		type(R.id.portEdit, "8123");
		type(R.id.mountpointEdit, "live.ogg");
		type(R.id.passwordEdit, "secret");
		restart();

		assertEquals("radio.test", text(R.id.serverEdit));
		assertEquals("8123", text(R.id.portEdit));
		assertEquals("live.ogg", text(R.id.mountpointEdit));
		assertEquals("secret", text(R.id.passwordEdit));
	}

	@Test
	public void aPortThatIsNotANumberLeavesThePort() {
		type(R.id.portEdit, "9000");
		type(R.id.portEdit, "90x");
		restart();

		assertEquals("9000", text(R.id.portEdit));
	}

	@Test
	public void audioSettingsAreSavedAsTypedAndShownAgain() {
		click(R.id.audioButton);
		assertEquals("64", text(R.id.bitrateEdit));
		type(R.id.bitrateEdit, "96");
		type(R.id.channelsEdit, "2");
		type(R.id.sampleRateEdit, "44100");
		restart();
		click(R.id.audioButton);

		assertEquals("96", text(R.id.bitrateEdit));
		assertEquals("2", text(R.id.channelsEdit));
		assertEquals("44100", text(R.id.sampleRateEdit));
	}

	@Test
	public void streamInfoIsSavedAsTypedAndShownAgain() {
		click(R.id.infoButton);
		assertEquals("Free media", text(R.id.genreEdit));
		type(R.id.nameEdit, "Tone");
		type(R.id.descriptionEdit, "A test tone");
		type(R.id.genreEdit, "Sine");
		type(R.id.urlEdit, "http://tone.test");
		restart();
		click(R.id.infoButton);

		assertEquals("Tone", text(R.id.nameEdit));
		assertEquals("A test tone", text(R.id.descriptionEdit));
		assertEquals("Sine", text(R.id.genreEdit));
		assertEquals("http://tone.test", text(R.id.urlEdit));
		click(R.id.serverButton);
		assertEquals("8000", text(R.id.portEdit));
	}

	@Test
	public void pauseSavesTheSettings() {
		Context context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences("gissvorbis", Context.MODE_PRIVATE).edit().clear().commit();
		app.pause();

		assertEquals("stream.example", context.getSharedPreferences("gissvorbis", Context.MODE_PRIVATE).getString("giss_server", null));
	}

	@Test
	public void updateRefreshesTheStatusLines() {
		app.get().setContentView(R.layout.streaming);
		app.get().update(null, null);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Color.RED, ((TextView)app.get().findViewById(R.id.statusText1)).getCurrentTextColor());
		assertEquals(Color.RED, ((TextView)app.get().findViewById(R.id.statusText2)).getCurrentTextColor());
	}

	private void streamTo(String port, String password, String mount) {
		type(R.id.serverEdit, "127.0.0.1");
		type(R.id.portEdit, port);
		type(R.id.passwordEdit, password);
		type(R.id.mountpointEdit, mount);
		click(R.id.streamButton);
	}

	private static Socket listen(String mount) throws Exception {
		Socket listener = new Socket("127.0.0.1", Integer.parseInt(ICECAST_PORT));
		listener.getOutputStream().write(("GET /" + mount + " HTTP/1.0\r\n\r\n").getBytes());
		listener.setSoTimeout(1000);
		return listener;
	}

	// what the listener has received until the stream pauses for a second
	private static String received(Socket listener) throws Exception {
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		try (listener) {
			InputStream in = listener.getInputStream();
			for (int n; (n = in.read()) >= 0; ) {
				received.write(n);
			}
		} catch (SocketTimeoutException e) {
			// the stream goes on
		}
		return received.toString(StandardCharsets.ISO_8859_1);
	}

	// Ogg pages with a granule position, that is pages of audio
	private static int audioPages(String stream) {
		int pages = 0;
		for (int at = stream.indexOf("OggS"); at >= 0; at = stream.indexOf("OggS", at + 1)) {
			long granule = 0;
			for (int i = 7; i >= 0; i--) {
				granule = granule << 8 | stream.charAt(at + 6 + i);
			}
			pages += granule > 0 ? 1 : 0;
		}
		return pages;
	}

	@Test
	public void streamSendsTheToneAsOggVorbisToIcecastAndStopEndsIt() throws Exception {
		File tone = File.createTempFile("tone", ".raw");
		tone.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(tone)) {
			for (int i = 0; i < 22050 * 20; i++) {
				short sample = (short)(16000 * Math.sin(2 * Math.PI * 440 * i / 22050));
				out.write(new byte[] { (byte)sample, (byte)(sample >> 8) });
			}
		}
		System.setProperty("microphone", tone.getPath());
		click(R.id.infoButton);
		type(R.id.nameEdit, "Test tone");
		type(R.id.genreEdit, "Sine");
		click(R.id.serverButton);
		streamTo(ICECAST_PORT, "changeme", "tone.ogg");

		assertEquals("Streaming", text(R.id.streamStatusText));
		assertEquals("http://127.0.0.1:8000/tone.ogg", text(R.id.streamUrlText));
		Socket listener = listen("tone.ogg");
		Thread.sleep(1100);
		idle(15);
		String stream = received(listener);
		System.clearProperty("microphone");
		// the encoder gets the tone's samples as they are, from -1 to 1 around 0
		float[] pcm = ReflectionHelpers.<float[][]>getField(app.get(), "pcmBuffer")[0];
		float min = 1, max = -1;
		for (float sample : pcm) {
			min = Math.min(min, sample);
			max = Math.max(max, sample);
		}
		assertEquals(16000 / 32768f, max, 0.01f);
		assertEquals(-16000 / 32768f, min, 0.01f);

		assertTrue(stream, stream.startsWith("HTTP/1.0 200"));
		assertTrue(stream.contains("OggS\u0000\u0002") && stream.contains("\u0001vorbis"));
		assertTrue(stream.contains("TITLE=Test tone") && stream.contains("GENRE=Sine"));
		assertTrue(audioPages(stream) >= 2);
		assertTrue(text(R.id.timeText).matches("\\d\\d:\\d\\d:\\d\\d"));
		assertNotEquals("00:00:00", text(R.id.timeText));

		click(R.id.stopButton);
		assertEquals("127.0.0.1", text(R.id.serverEdit));
		Thread.sleep(500);
		assertTrue(received(listen("tone.ogg")).startsWith("HTTP/1.0 404"));

		click(R.id.streamButton);
		assertEquals("Streaming", text(R.id.streamStatusText));
		AudioRecord recorder = ReflectionHelpers.getField(app.get(), "recorder");
		app.pause().stop().destroy();
		assertEquals(AudioRecord.RECORDSTATE_STOPPED, recorder.getRecordingState());
	}

	@Test
	public void noServerThereShowsConnectionError() throws Exception {
		int port;
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		streamTo(Integer.toString(port), "changeme", "none.ogg");

		assertEquals("Connection error", text(R.id.streamStatusText));
		assertEquals("00:00:00", text(R.id.timeText));
		assertEquals("Back", text(R.id.stopButton));
		click(R.id.stopButton);
		assertEquals(Integer.toString(port), text(R.id.portEdit));
	}

	@Test
	public void aRefusedLoginShowsTheServersAnswerAndOkEndsTheApp() {
		streamTo(ICECAST_PORT, "wrong", "refused.ogg");

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("The application will now exit.", shadowOf(dialog).getTitle());
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Reason : server answered : HTTP/1.0 401"));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertTrue(app.get().isFinishing());
	}

	@Test
	public void losingTheServerWhileStreamingStopsTheStream() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			new Thread(() -> {
				try {
					Socket source = server.accept();
					BufferedReader in = new BufferedReader(new InputStreamReader(source.getInputStream()));
					while (!in.readLine().isEmpty()) { }
					source.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
					Thread.sleep(500);
					source.close();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}).start();
			streamTo(Integer.toString(server.getLocalPort()), "changeme", "lost.ogg");
			assertEquals("Streaming", text(R.id.streamStatusText));
			Thread.sleep(1000);
			idle(30);
		}
		click(R.id.stopButton);
		assertEquals("127.0.0.1", text(R.id.serverEdit));
	}
}
