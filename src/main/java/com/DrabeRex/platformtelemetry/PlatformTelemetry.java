/*
 * Hooks into the app lifecycle so the platform can be told when the game is loading and when
 * gameplay starts. On API 31 and above, onCreate fetches the GameManager system service into a
 * static field. The two static reporters read that field and, on API 33 and above, send a
 * GameState to it. If onCreate has not run yet, the reporters only log a skip. Every failure is
 * caught and logged, so none reaches the caller.
 */
package com.DrabeRex.platformtelemetry;

import android.app.Activity;
import android.app.Application;
import android.app.GameManager;
import android.app.GameState;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.DrabeRex.androidapplication.HooksInterface;

/**
 * 安卓平台遥测功能。
 *
 * <p>通过 GameManager.setGameState()（Android 13+）上报游戏状态；GameManager 不可用时仅记录日志。
 */
public class PlatformTelemetry implements HooksInterface {
  private static final String TAG = "PlatformTelemetry";
  /**
   * Set only by onCreate and shared with both reporters; it stays null below API 31, when the
   * lookup returns null, or when the lookup throws.
   */
  private static GameManager s_gameManager;

  @Override
  public void onCreate(Application app) {
    // GameManager exists only from API 31; GameState and setGameState only from API 33, which the
    // reporters check.
    if (Build.VERSION.SDK_INT >= 31) {
      // The catch lets app startup continue if the lookup throws.
      try {
        s_gameManager = app.getSystemService(GameManager.class);
        Log.i(TAG, "GameManager: " + (s_gameManager != null ? "OK" : "null"));
      } catch (Exception e) {
        Log.w(TAG, "onCreate failed: " + e.getMessage());
      }
    } else {
      Log.i(TAG, "onCreate: SDK < 31, skipping");
    }
  }

  /**
   * These callbacks are required by the interface and do no work here.
   */
  @Override
  public void onLowMemory() {}

  @Override
  public void onActivityCreated(Activity act, Bundle saved) {}

  @Override
  public void onActivityDestroyed(Activity act) {}

  @Override
  public void onActivityPaused(Activity act) {}

  @Override
  public void onActivityResumed(Activity act) {}

  @Override
  public void onActivitySaveInstanceState(Activity act, Bundle out) {}

  @Override
  public void onActivityStarted(Activity act) {}

  @Override
  public void onActivityStopped(Activity act) {}

  /** 上报加载开始：GameState(isLoading=true, mode=1)。 */
  public static void loadingStarted() {
    // Taken before the check, so the skip, success and failure logs all show the same call time.
    final long t = System.nanoTime();
    // The SDK check is repeated here because these static methods can run before or without
    // onCreate, and because GameState needs API 33.
    if (Build.VERSION.SDK_INT >= 33 && s_gameManager != null) {
      try {
        s_gameManager.setGameState(new GameState(true, 1));
        Log.i(TAG, "loadingStarted applied, nanotime=" + t);
      } catch (Exception e) {
        Log.w(TAG, "loadingStarted failed, nanotime=" + t + ", error=" + e.getMessage());
      }
    } else {
      Log.i(TAG, "loadingStarted skip, nanotime=" + t);
    }
  }

  /** 上报游戏开始：GameState(isLoading=false, mode=2)。 */
  public static void gameplayStarted() {
    // Mirrors loadingStarted; each call sends a new state, so repeated calls are allowed.
    final long t = System.nanoTime();
    if (Build.VERSION.SDK_INT >= 33 && s_gameManager != null) {
      try {
        s_gameManager.setGameState(new GameState(false, 2));
        Log.i(TAG, "gameplayStarted applied, nanotime=" + t);
      } catch (Exception e) {
        Log.w(TAG, "gameplayStarted failed, nanotime=" + t + ", error=" + e.getMessage());
      }
    } else {
      Log.i(TAG, "gameplayStarted skip, nanotime=" + t);
    }
  }
}
