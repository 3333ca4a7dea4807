/*
 * Tests the wrapper's guard before the ad-quality SDK and its startup, using Robolectric's
 * captured log as the only evidence. A missing key or user must stop init before the SDK logs
 * anything. A full call must reach the SDK with the key and test mode.
 */
package com.draberex.adquality;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdQualityWrapperTest {
	private static final String SDK_TAG = "IronSource AdQuality";

	// The messages logged under tags that start with tag
	private static List<String> logs(String tag) {
		return ShadowLog.getLogs().stream().filter(item -> item.tag.startsWith(tag)).map(item -> item.msg)
				.collect(Collectors.toList());
	}

	@Test
	public void initReachesTheSdkOnlyWithKeyAndUser() throws InterruptedException {
		AdQualityWrapper wrapper = new AdQualityWrapper(Robolectric.buildActivity(Activity.class).setup().get());
		wrapper.init(null, "user", true);
		wrapper.init("key", null, true);
		assertTrue(logs(SDK_TAG).isEmpty());
		// Each of the two incomplete calls must log one "skipped" message.
		assertEquals(2, logs("AdQualityWrapper").stream().filter(msg -> msg.contains("skipped")).count());

		wrapper.init("test-key", "user", true);
		// The SDK starts asynchronously, so the main looper is idled every 50 ms, for up to 20
		// seconds, until the wrapper logs its start result.
		long deadline = System.currentTimeMillis() + 20_000;
		while (logs("AdQualityWrapper").stream().noneMatch(msg -> msg.startsWith("AdQuality SDK initial"))
				&& System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(logs(SDK_TAG).toString(), logs(SDK_TAG).stream().anyMatch(msg -> msg.contains("test-key")));
		// The third init argument, true, must show in the SDK's log as testMode=true.
		assertTrue(logs(SDK_TAG).stream().anyMatch(msg -> msg.contains("testMode=true")));
		assertTrue(logs("AdQualityWrapper").stream().anyMatch(msg -> msg.startsWith("AdQuality SDK initial")));
	}
}
