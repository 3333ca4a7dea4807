/*
 * Stand-in for the device's "game" system service, which Robolectric does not publish. It is no
 * real game service: registered before PlatformTelemetry.onCreate, it lets GameManager be found and
 * records each GameState that GameManager.setGameState hands to it, in order.
 */
package com.DrabeRex.stubs;

import android.app.GameState;
import android.app.IGameManagerService;
import android.content.Context;

import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class GameServiceStandIn {
	public final List<GameState> states = new CopyOnWriteArrayList<>();

	public static GameServiceStandIn register() {
		GameServiceStandIn standIn = new GameServiceStandIn();
		IGameManagerService service = (IGameManagerService) Proxy.newProxyInstance(
				IGameManagerService.class.getClassLoader(), new Class<?>[] {IGameManagerService.class},
				(proxy, method, args) -> {
					if (method.getName().equals("setGameState")) {
						standIn.states.add((GameState) args[1]);
						return null;
					}
					throw new UnsupportedOperationException(method.getName());
				});
		ShadowServiceManager.addBinderService(Context.GAME_SERVICE, IGameManagerService.class, service);
		return standIn;
	}
}
