package com.DrabeRex.androidapplication;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

// A hook that the application hands its own and its activities' lifecycle events to
public interface HooksInterface {
	void onCreate(Application app);

	void onLowMemory();

	void onActivityCreated(Activity act, Bundle saved);

	void onActivityDestroyed(Activity act);

	void onActivityPaused(Activity act);

	void onActivityResumed(Activity act);

	void onActivitySaveInstanceState(Activity act, Bundle out);

	void onActivityStarted(Activity act);

	void onActivityStopped(Activity act);
}
