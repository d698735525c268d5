/*
 * Runs the SDK once as a JUnit test under Robolectric. A proxy listener prints every callback it
 * gets and releases a latch when onSdkAuthcation arrives. init then waits up to 30 seconds for
 * that answer, and connect is followed by draining the main Looper so that any toast it posted can
 * be read.
 */
package com.solbevio.bletransfer.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solbevio.bletransfer.BleTransfer;
import com.solbevio.bletransfer.UrlPath;
import com.solbevio.bletransfer.stubs.SdkServer;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * What an app does with the SDK, with Robolectric as its Android host and the server stand-in on
 * the other side: init with an ally_key, then connect to a pen. Run: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() throws Exception {
		// The server starts first so that UrlPath.BASE is listening before init sends its request,
		// and it is stopped in finally so the port is freed even when a step throws.
		SdkServer server = new SdkServer();
		try {
			CountDownLatch authorised = new CountDownLatch(1);
			BleTransfer ble = BleTransfer.getInstance();
			ble.setOnDataCallBackListetner((BleTransfer.OnDataCallListener) Proxy.newProxyInstance(
					BleTransfer.class.getClassLoader(), new Class<?>[] {BleTransfer.OnDataCallListener.class},
					(proxy, method, args) -> {
						System.out.println(method.getName() + " " + Arrays.toString(args));
						if ("onSdkAuthcation".equals(method.getName())) {
							authorised.countDown();
						}
						return null;
					}));

			ble.init(RuntimeEnvironment.getApplication(), "demo-ally-key");
			// A timeout only prints a line, and the run goes on to connect either way.
			if (!authorised.await(30, TimeUnit.SECONDS)) {
				System.out.println("no answer from " + UrlPath.sdkAuthcation);
			}

			ble.connect("00:11:22:33:44:55");
			// Runs what connect posted to the main Looper, such as a toast, before the toast text
			// is read.
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		} finally {
			server.stop();
		}
	}
}
