package com.DrabeRex.platformtelemetry;

import android.app.GameState;
import android.os.Build;

import com.DrabeRex.stubs.GameServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlatformTelemetryTest {
	@Test
	public void loadingThenGameplayStatesReachTheGameService() {
		GameServiceStandIn gameService = GameServiceStandIn.register();
		new PlatformTelemetry().onCreate(RuntimeEnvironment.getApplication());
		PlatformTelemetry.loadingStarted();
		PlatformTelemetry.gameplayStarted();

		List<GameState> states = gameService.states;
		assertEquals(2, states.size());
		// loadingStarted is sent as loading with mode 1. gameplayStarted is sent as not loading
		// with mode 2.
		assertEquals(true, states.get(0).isLoading());
		assertEquals(1, states.get(0).getMode());
		assertEquals(false, states.get(1).isLoading());
		assertEquals(2, states.get(1).getMode());
	}

	@Test
	public void statesAreSkippedBelowApi33WhereGameStateIsMissing() {
		GameServiceStandIn gameService = GameServiceStandIn.register();
		int sdk = Build.VERSION.SDK_INT;
		// Level 32 is forced only around onCreate and the two calls. The finally block restores
		// the real value, so later tests see their own level.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
		try {
			new PlatformTelemetry().onCreate(RuntimeEnvironment.getApplication());
			PlatformTelemetry.loadingStarted();
			PlatformTelemetry.gameplayStarted();
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		assertTrue(gameService.states.isEmpty());
	}
}
