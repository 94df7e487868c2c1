/*
 * Base for Robolectric tests that run the app against a local stub server. Before each test the
 * shared server is started if needed, and its port is published in the smarthome.server system
 * property. After each test, background threads are joined and each listed class's mInstance is
 * nulled. The helpers build server state through ApiClient and raw HTTP, drive the UI through the
 * main looper, and stand in for the media recorder and a media provider.
 */
package com.talrato.smarthome;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.ListFragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.talrato.smarthome.app.AppConfig;
import com.talrato.smarthome.app.AppContext;
import com.talrato.smarthome.app.AppCoreData;
import com.talrato.smarthome.app.AppDownload;
import com.talrato.smarthome.app.AppLogin;
import com.talrato.smarthome.app.AppRemote;
import com.talrato.smarthome.app.AppSystem;
import com.talrato.smarthome.app.AppUpgrade;
import com.talrato.smarthome.app.api.ApiClient;
import com.talrato.smarthome.app.bean.Circle;
import com.talrato.smarthome.app.bean.Timeline;
import com.talrato.smarthome.app.bean.TimelineComment;
import com.talrato.smarthome.app.bean.User;
import com.talrato.smarthome.dialog.OptionSelectDialog;
import com.talrato.smarthome.provider.MyAppContentHelper;
import com.talrato.smarthome.tools.DebugUtils;
import com.talrato.smarthome.ui.MainActivity;
import com.talrato.smarthome.ui.TimelineFragment;
import com.talrato.smarthome.ui.UsercenterFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubserver.StubServer;

/**
 * What every job test needs: the stub server on a free port with the app pointed at it, external
 * storage mounted with the debug log on it, and the app's singletons made anew for the next test's
 * AppContext.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestSupport {

	/**
	 * Static, so it is shared across tests; startServer creates it lazily, and it is stopped only
	 * where a test does so itself, as AppLauncher does.
	 */
	protected static StubServer server;
	/**
	 * The Robolectric application of the current test, reassigned before each test.
	 */
	protected AppContext app;

	@Before
	public void startServer() throws Exception {
		if (server == null) {
			// Port 0 asks for any free port; getPort is read back below.
			server = StubServer.start(0);
		}
		// Set before every test, even when the server is reused, so the property always holds the
		// current port.
		System.setProperty("smarthome.server", "http://127.0.0.1:" + server.getPort());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The debug log stream is kept in a static field: this test's process opens it anew on its storage.
		Field log = DebugUtils.class.getDeclaredField("mDebugFileOutputStreamInstance");
		log.setAccessible(true);
		log.set(null, null);
		app = (AppContext) RuntimeEnvironment.getApplication();
	}

	@After
	public void forgetSingletons() throws Exception {
		// The app's requests end with their test, or their writes would reach the next test's store.
		settle();
		// Each class must declare a static field named mInstance, or getDeclaredField throws
		// NoSuchFieldException and teardown fails.
		Class<?>[] singletons = {AppConfig.class, AppRemote.class, AppSystem.class, AppLogin.class,
				AppCoreData.class, AppDownload.class, AppUpgrade.class, TimelineFragment.class, UsercenterFragment.class};
		for (Class<?> c : singletons) {
			Field f = c.getDeclaredField("mInstance");
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	/** Waits for the app's requests, which run on plain threads ("Thread-n"), to end. */
	protected static void settle() throws InterruptedException {
		// Only live threads are listed, and any thread named Thread-n is joined, whatever started
		// it. Each join waits at most 15 s, so a stuck thread delays teardown rather than failing
		// it.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith("Thread-")) {
				t.join(15000);
			}
		}
	}

	/** Runs the main looper until the condition holds: the app's requests run on their own threads. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The limit is 15 s overall. The condition is checked after each idle, so waitFor(() ->
		// true) idles the looper once and returns, which is how other helpers use it.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			// The short sleep gives background threads time to post their results before the next
			// idle.
			Thread.sleep(20);
		}
	}

	/** A new account on the server, stored as the app's login, as the login dialog leaves it. */
	protected User loggedIn(String account) throws Exception {
		// The register result is ignored; only login supplies the user.
		ApiClient.register(app, account, "pw");
		User user = ApiClient.login(app, account, "pw");
		app.mLogin.mUser = user;
		app.mLogin.saveLoginInfo();
		return user;
	}

	/** A new circle of the logged-in user, made current, as the create-circle dialog leaves it. */
	protected Circle inCircle(String name) throws Exception {
		// Needs loggedIn first, since the creator's uid comes from the stored login; every circle
		// made here has the password cpw, which member relies on.
		Circle circle = ApiClient.createCircle(app, name, "cpw", app.mLogin.getUid());
		app.mLogin.mCircle = circle;
		app.mLogin.saveCircleInfo();
		return circle;
	}

	/** Another member of the circle: a new account that joins it with the circle's password. */
	protected User member(String account, Circle circle) throws Exception {
		User user = ApiClient.register(app, account, "pw");
		// Joins by the circle's name and the fixed password cpw that inCircle used.
		ApiClient.addtoCircle(app, circle.name, "cpw", user.uid);
		return user;
	}

	/** An entry another member (or device, by its type) posts to the circle on the server; gives its sid. */
	protected String post(User who, Circle circle, String type, String text) throws Exception {
		Timeline entry = new Timeline();
		entry.uid = who.uid;
		entry.cid = circle.cid;
		entry.utype = type;
		entry.value = text;
		return ApiClient.insertTimelineInfo(app, entry).sid;
	}

	/** A comment another member makes on the server to the entry with this sid; gives its sid. */
	protected String comment(User who, Circle circle, String sid, String text) throws Exception {
		TimelineComment c = new TimelineComment();
		c.uid = who.uid;
		c.cid = circle.cid;
		c.timelineSid = sid;
		c.text = text;
		return ApiClient.insertTimelineCommentInfo(app, c).sid;
	}

	/** The circle's entries in this device's store, none as an empty list. */
	protected ArrayList<Timeline> local(Circle circle) {
		ArrayList<Timeline> rows = MyAppContentHelper.queryTimeline(app, circle.cid, 0, 0, 0);
		return rows == null ? new ArrayList<Timeline>() : rows;
	}

	/** A device registers itself with the server as a device does: its type, serial and online flag. */
	protected static User registerDevice(String type, String sn, int online) throws Exception {
		// Posts a form body straight to the register path, with the serial used as both the
		// account and sn.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort()
				+ "/apiv032/auth/register/").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("account=" + URLEncoder.encode(sn, "UTF-8") + "&password=pw&type=" + type + "&sn="
					+ URLEncoder.encode(sn, "UTF-8") + "&online=" + online).getBytes("UTF-8"));
		}
		User device = User.parse(c.getInputStream());
		// A nonzero error code fails the test here, before the device is used.
		assertEquals(0, device.errorCode);
		return device;
	}

	/** The file as the stub server serves it, or null. */
	protected static byte[] onServer(String path) {
		try (InputStream in = new URL("http://127.0.0.1:" + server.getPort() + "/" + path).openStream()) {
			return in.readAllBytes();
		} catch (IOException e) {
			// Any IO failure, such as a missing file on the server, returns null, so callers can
			// assert that a file is absent.
			return null;
		}
	}

	/** A finger's tap on the view as the touch system gives it; the click it makes runs from the looper. */
	protected static void tap(View view) {
		// Both events sit at the view's own (0, 0), inside its bounds, so DOWN then UP reads as a
		// press and release; the idle then runs the click the view posts.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses and lets go of the back key on the activity; gives whether the app was told it was destroyed. */
	protected boolean backDestroys(Activity activity) {
		boolean[] destroyed = {false};
		Application.ActivityLifecycleCallbacks watch = new Application.ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity a, Bundle state) {
			}

			public void onActivityStarted(Activity a) {
			}

			public void onActivityResumed(Activity a) {
			}

			public void onActivityPaused(Activity a) {
			}

			public void onActivityStopped(Activity a) {
			}

			public void onActivitySaveInstanceState(Activity a, Bundle state) {
			}

			public void onActivityDestroyed(Activity a) {
				// Only the destruction of this activity counts, and |= keeps a true once it is
				// set.
				destroyed[0] |= a == activity;
			}
		};
		// Registered only around the two key events; a destroy that happens after the unregister
		// is not seen.
		app.registerActivityLifecycleCallbacks(watch);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		app.unregisterActivityLifecycleCallbacks(watch);
		return destroyed[0];
	}

	/** Waits until the latest toast says this. */
	protected static void toast(String text) throws InterruptedException {
		// Waits at most 15 s, and only the latest toast is compared, so an earlier toast with this
		// text does not count.
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Taps the second tab (the member page) of the started timeline; gives its list. */
	protected static ListView openMembers(MainActivity activity) throws InterruptedException {
		waitFor(() -> true);
		// The indicator's first child is taken to hold one child per tab, so index 1 is the second
		// tab.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.indicator)).getChildAt(0);
		tabs.getChildAt(1).performClick();
		// Reads the list from the fragment's singleton, which forgetSingletons clears between
		// tests.
		return TimelineFragment.getInstance().mTimelineMemberListView;
	}

	/** The member page that holds the list, with its refresh and add buttons. */
	protected static View page(ListView list) {
		// The list's direct parent is taken as the page.
		return (View) list.getParent();
	}

	/** Left menu item 1, as a user taps it; gives the user center's view once its buttons are on. */
	protected static View openUserCenter(MainActivity activity) throws Exception {
		waitFor(() -> true);
		// The menu's own adapter builds the row view passed to performItemClick, as a real tap
		// would supply it.
		ListView menu = ((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.menu_frame)).getListView();
		menu.performItemClick(menu.getAdapter().getView(1, null, menu), 1, 1);
		// The fragment swap and the enabled button are both checked on each looper pass; the view
		// is then read again from the fragment manager.
		waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof UsercenterFragment
				&& activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView()
						.findViewById(R.id.usercenter_create_circle).isEnabled());
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
	}

	/** The texts of the user center's circle rows, each followed by ';'. */
	protected static String rows(View view) {
		LinearLayout list = view.findViewById(R.id.usercenter_circle_list);
		StringBuilder sb = new StringBuilder();
		// A hidden list gives an empty string, whatever children it still holds; rows A and B give
		// "A;B;".
		for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getChildCount(); i++) {
			sb.append(((Button) list.getChildAt(i).findViewById(R.id.usercenter_circle_item)).getText()).append(';');
		}
		return sb.toString();
	}

	/** Taps the option with this label in the option dialog that shows it. */
	protected static void choose(Activity activity, String label) throws InterruptedException {
		// One-element arrays carry the list and the index found inside the lambda out to the click
		// below.
		ListView[] options = new ListView[1];
		int[] at = new int[1];
		waitFor(() -> {
			// Newest first, so if two dialogs show the label, the newest one is used.
			for (OptionSelectDialog d : shown(activity, OptionSelectDialog.class)) {
				options[0] = (ListView) d.getView().findViewById(R.id.single_select_list);
				// at[0] is left at the matching index when the lambda returns true.
				for (at[0] = 0; at[0] < options[0].getAdapter().getCount(); at[0]++) {
					if (label.equals(options[0].getAdapter().getItem(at[0]))) {
						return true;
					}
				}
			}
			return false;
		});
		// The adapter's own row view is passed, and the position and id are both the index.
		options[0].performItemClick(options[0].getAdapter().getView(at[0], null, options[0]), at[0], at[0]);
		waitFor(() -> true);
	}

	/** The dialogs of this class on screen, newest first. */
	protected static <T extends DialogFragment> List<T> shown(Activity activity, Class<T> cls) {
		List<T> found = new ArrayList<>();
		// Uses the framework fragment manager, so only android.app dialogs are seen here.
		for (Fragment f : activity.getFragmentManager().getFragments()) {
			// A dialog counts only while it is added, not being removed, and has a view, which
			// leaves out dialogs that are already being dismissed.
			if (cls.isInstance(f) && f.isAdded() && !f.isRemoving() && f.getView() != null) {
				// Inserting at the front reverses the manager's order.
				found.add(0, cls.cast(f));
			}
		}
		return found;
	}

	/** The shown view with this id whose tag passes the test, once the screen has it. */
	protected static View find(MainActivity activity, int id, Predicate<Object> tag) throws InterruptedException {
		View[] found = new View[1];
		// The assignment inside the condition keeps the match, so the tree is not searched a
		// second time.
		waitFor(() -> (found[0] = find(activity.getWindow().getDecorView(), id, tag)) != null);
		return found[0];
	}

	private static View find(View v, int id, Predicate<Object> tag) {
		// Searches depth-first in pre-order: a matching parent wins over its children, and the
		// first match in child order is returned.
		if (v.getId() == id && v.isShown() && tag.test(v.getTag())) {
			return v;
		}
		// The instanceof test in the loop condition ends the loop at once for views that are not
		// groups.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), id, tag);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Every media player made from now on, as its shadow. */
	protected static List<ShadowMediaPlayer> players() {
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Replaces any earlier create listener, so only the list from the latest call fills up.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		return players;
	}

	/** Waits until one of these players has started playing this file. */
	protected static void waitForPlaying(List<ShadowMediaPlayer> players, File file) throws InterruptedException {
		// Both sides are data sources built the same way, so a player counts only if it was given
		// exactly this path.
		waitFor(() -> players.stream().anyMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED
				&& DataSource.toDataSource(file.getPath()).equals(p.getDataSource())));
	}

	/** What a camera, a crop or a gallery writes: a red w x h JPEG at the uri it was given. */
	protected static File writePicture(Uri uri, int w, int h) throws Exception {
		// Only the uri's path is used, so the uri must be a file uri.
		File file = new File(uri.getPath());
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Written as a JPEG at quality 90, overwriting any file already at that path.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/** Microphone and camera: a stopped recording leaves 1 s of AMR-NB, or 3 s of MP4, at its path, known to the player. */
	@Implements(MediaRecorder.class)
	public static class Recorder extends ShadowMediaRecorder {
		/** Set where a device's media service has failed the recording: stop then fails. */
		public boolean failed;
		/**
		 * Tracks whether setVideoSource has run since the recorder was made or last reset.
		 */
		private boolean videoSourceSet;

		/** As on a device, a reset forgets the camera and the video source that the recorder was given. */
		@Implementation
		protected void reset() {
			super.reset();
			// Because the camera is forgotten too, a reused recorder must be given its camera
			// again.
			setCamera(null);
			videoSourceSet = false;
		}

		@Implementation
		protected void setVideoSource(int source) {
			// as on a device, the video source is set once
			if (videoSourceSet) {
				throw new IllegalStateException("video source has already been set");
			}
			videoSourceSet = true;
			super.setVideoSource(source);
		}

		@Implementation
		protected void stop() {
			// as on a device, only a recording recorder stops
			if (getState() != STATE_RECORDING) {
				throw new IllegalStateException("stop in state " + getState());
			}
			if (failed) {
				// Checked after the state check, so an out-of-state stop is still reported first;
				// a failed stop writes no file.
				throw new RuntimeException("stop failed.");
			}
			super.stop();
			// Video is taken to mean the CAMERA source; any other source, or none, gives audio.
			boolean video = getVideoSource() == MediaRecorder.VideoSource.CAMERA;
			// For video: a 24-byte header box, an 8-byte mdat header and 4096 zero bytes. For
			// audio: the 6-byte header plus 50 frames of 32 bytes.
			ByteBuffer file = ByteBuffer.allocate(video ? 24 + 8 + 4096 : 6 + 50 * 32);
			if (video) {
				// Each size field counts its own header, so 24 covers the whole first box and 8 +
				// 4096 covers the mdat box with its payload.
				file.putInt(24).put("ftypisom".getBytes()).putInt(512).put("isommp41".getBytes());
				file.putInt(8 + 4096).put("mdat".getBytes());
			} else {
				file.put("#!AMR\n".getBytes());
				for (int frame = 0; frame < 50; frame++) {
					// Absolute puts leave the position alone; each frame's first byte is set and
					// the other 31 stay zero.
					file.put(6 + frame * 32, (byte) 0x3C);
				}
			}
			try {
				// The whole array is written, so any byte not set above is a zero.
				Files.write(Paths.get(getOutputPath()), file.array());
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			// Registers the duration, 3000 or 1000 ms, for this path, so a player given the path
			// reports that length.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(getOutputPath()), new ShadowMediaPlayer.MediaInfo(video ? 3000 : 1000, 0));
		}
	}

	/** The media store or another app's pictures: scans a camera's file uri; each image uri names path in DATA. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Static and set by the test; every query answers with it, whatever the uri.
		 */
		public static String path;

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// Returns a file uri for the path in arg under EXTRA_STREAM; the method name and the
			// extras are ignored.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// A one-row cursor with only the DATA column, regardless of the projection or
			// selection asked for.
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			cursor.addRow(new Object[] {path});
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
