/*
 * The launch intent builds the first activity. Each further intent recorded on the first
 * activity's shadow builds another, until none is queued. Every decor view is then drawn onto one
 * bitmap the size of the first window, with later windows measured to their content, centred, and
 * drawn over an optional dim layer. The server is stopped in a finally block, whatever fails.
 */
package com.talrato.smarthome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (./run): Robolectric hosts the app as Android would. It launches the manifest's launcher
 * activity against the stub server, builds each activity that the start opens, and for every
 * window on screen prints its texts; the windows, stacked, go to one PNG in target/screens.
 * Not a test: surefire's default includes leave it out.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher extends JobTestSupport {

	@Test
	public void start() throws Exception {
		try {
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			List<Activity> windows = new ArrayList<>();
			// Each activity that the one on top starts opens over it.
			for (Intent next = launch; next != null; next = shadowOf(windows.get(0)).getNextStartedActivity()) {
				windows.add(Robolectric.buildActivity(activityClass(next), next).setup().get());
				// Idles the main looper once, so work posted during setup runs before the next
				// intent is read.
				waitFor(() -> true);
			}
			View main = windows.get(0).getWindow().getDecorView();
			int w = main.getWidth(), h = main.getHeight();
			Bitmap screen = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(screen);
			for (Activity a : windows) {
				View decor = a.getWindow().getDecorView();
				WindowManager.LayoutParams lp = a.getWindow().getAttributes();
				System.out.println("== " + a.getClass().getSimpleName());
				printTexts(decor);
				// The first activity fills the canvas as laid out; later ones are drawn over it as
				// floating windows.
				if (a != windows.get(0)) {
					if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
						// A dimAmount of 0.6 gives an alpha of 153 over everything drawn so far.
						canvas.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
					}
					// A floating window: as large as its content, centred.
					decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST),
							View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
					decor.layout(0, 0, decor.getMeasuredWidth(), decor.getMeasuredHeight());
				}
				canvas.save();
				// Centres each decor; for the full-size first window the offset is (0, 0).
				canvas.translate((w - decor.getWidth()) / 2f, (h - decor.getHeight()) / 2f);
				decor.draw(canvas);
				canvas.restore();
			}
			File dir = new File(System.getProperty("build.dir", "target"), "screens");
			dir.mkdirs();
			File png = new File(dir, "start.png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				screen.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("== screen: " + png.getAbsolutePath());
		} finally {
			// Stops the shared server and clears the field, so a later startServer starts a new
			// one.
			server.stop();
			server = null;
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
		// Needs an explicit component on the intent, since its class name picks the activity to
		// build.
		return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
	}

	private static void printTexts(View v) {
		// Skips views that are hidden or clipped off screen, and with them their whole subtree.
		if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) {
			return;
		}
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			if (t.getText().length() > 0) {
				System.out.println(t.getText().toString().replace('\n', ' '));
			} else if (t.getHint() != null) {
				System.out.println("[" + t.getHint() + "]");
			}
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				printTexts(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
