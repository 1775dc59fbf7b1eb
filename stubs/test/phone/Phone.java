// Stand-in for the phone's screen: under Robolectric nobody can tap, so this starts GissVorbis as
// Android does (create, start, resume) and takes the steps of -Dphone.steps, split by ';':
//   id=text   types the text into the view with that id     id     clicks that view
//   Ok        presses the showing dialog's button of that text
//   wait N    lets N seconds pass (in real time)             restart  ends the activity and starts it anew
// After the launch and after each step it prints the screen. Not part of the test run:
//   mvn -q test -Dtest=Phone -Dphone.steps="..." [-Dmicrophone=FILE]
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import tv.calmetec.vorbis.GissVorbis;

@RunWith(RobolectricTestRunner.class)
public class Phone {

	private ActivityController<GissVorbis> app = Robolectric.buildActivity(GissVorbis.class).setup();

	@Test
	public void run() throws InterruptedException {
		show("launch");
		for (String step : System.getProperty("phone.steps", "").split(";")) {
			step = step.trim();
			if ( step.isEmpty() ) {
				continue;
			}
			if ( step.startsWith("wait ") ) {
				for (long ms = (long)(Double.parseDouble(step.substring(5)) * 1000); ms > 0; ms -= 100) {
					Thread.sleep(100);
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				}
			} else if ( step.equals("restart") ) {
				app.pause().stop().destroy();
				app = Robolectric.buildActivity(GissVorbis.class).setup();
			} else if ( !act(step) ) {
				System.out.println("no such view or button: " + step);
			}
			shadowOf(Looper.getMainLooper()).idle();
			show(step);
		}
	}

	private boolean act(String step) {
		int eq = step.indexOf('=');
		String name = eq < 0 ? step : step.substring(0, eq);
		int id = app.get().getResources().getIdentifier(name, "id", app.get().getPackageName());
		View view = id == 0 ? null : app.get().findViewById(id);
		if ( view != null && eq >= 0 && view instanceof TextView ) {
			((TextView)view).setText(step.substring(eq + 1));
			return true;
		}
		if ( view != null && eq < 0 ) {
			return view.performClick();
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL }) {
			Button button = dialog == null || !dialog.isShowing() ? null : dialog.getButton(which);
			if ( button != null && button.getText().toString().equals(step) ) {
				return button.performClick();
			}
		}
		return false;
	}

	private void show(String step) {
		System.out.println("== after " + step);
		print(app.get().getWindow().getDecorView());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if ( dialog != null && dialog.isShowing() ) {
			System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
		}
		System.out.println("finished: " + app.get().isFinishing());
	}

	private void print(View view) {
		if ( view instanceof TextView && view.getId() != View.NO_ID && view.isShown() ) {
			System.out.println(view.getResources().getResourceEntryName(view.getId()) + ": " + ((TextView)view).getText());
		}
		if ( view instanceof ViewGroup ) {
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
				print(((ViewGroup)view).getChildAt(i));
			}
		}
	}
}
