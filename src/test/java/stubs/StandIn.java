package stubs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Test helpers around the stand-in server. */
public final class StandIn {

	public static StubServer start() throws Exception {
		// Serves files from stubs/img and uses the trust store named by the
		// javax.net.ssl.trustStore system property. Without that property, Path.of gets null and
		// throws NullPointerException.
		return new StubServer(Path.of("stubs", "img"), Path.of(System.getProperty("javax.net.ssl.trustStore"))).start();
	}

	public static void connectNetwork() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected Wi-Fi network becomes the active one in the shadow ConnectivityManager.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Runs the main looper until the condition holds, for work done on other threads. */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls every 20 ms for up to 10 s of real time, then asserts once more. The assertion has
		// no message, so a failure does not say which condition was awaited.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}
}
