package com.talrato.smarthome;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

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
import com.talrato.smarthome.app.bean.User;
import com.talrato.smarthome.tools.DebugUtils;
import com.talrato.smarthome.ui.TimelineFragment;
import com.talrato.smarthome.ui.UsercenterFragment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.StubServer;

/**
 * What every job test needs: the stub server on a free port with the app pointed at it, external
 * storage mounted with the debug log on it, and the app's singletons made anew for the next test's
 * AppContext.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestSupport {

	protected static StubServer server;
	protected AppContext app;

	@Before
	public void startServer() throws Exception {
		if (server == null) {
			server = StubServer.start(0);
		}
		System.setProperty("smarthome.server", "127.0.0.1:" + server.getPort());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The debug log stream is kept in a static field: this test's process opens it anew on its storage.
		Field log = DebugUtils.class.getDeclaredField("mDebugFileOutputStreamInstance");
		log.setAccessible(true);
		log.set(null, null);
		app = (AppContext) RuntimeEnvironment.getApplication();
	}

	@After
	public void forgetSingletons() throws Exception {
		// The app's requests run on plain threads ("Thread-n"): they end with their test, or their
		// writes would reach the next test's store.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith("Thread-")) {
				t.join(15000);
			}
		}
		Class<?>[] singletons = {AppConfig.class, AppRemote.class, AppSystem.class, AppLogin.class,
				AppCoreData.class, AppDownload.class, AppUpgrade.class, TimelineFragment.class, UsercenterFragment.class};
		for (Class<?> c : singletons) {
			Field f = c.getDeclaredField("mInstance");
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	/** Runs the main looper until the condition holds: the app's requests run on their own threads. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			Thread.sleep(20);
		}
	}

	/** A new account on the server, stored as the app's login, as the login dialog leaves it. */
	protected User loggedIn(String account) throws Exception {
		ApiClient.register(app, account, "pw");
		User user = ApiClient.login(app, account, "pw");
		app.mLogin.mUser = user;
		app.mLogin.saveLoginInfo();
		return user;
	}

	/** A new circle of the logged-in user, made current, as the create-circle dialog leaves it. */
	protected Circle inCircle(String name) throws Exception {
		Circle circle = ApiClient.createCircle(app, name, "cpw", app.mLogin.getUid());
		app.mLogin.mCircle = circle;
		app.mLogin.saveCircleInfo();
		return circle;
	}
}
