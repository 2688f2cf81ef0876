package com.soltazo.fathysafe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Records local broadcasts of the given actions, as a host's receiver gets them. */
class BroadcastRecorder extends BroadcastReceiver {
	private final List<Intent> received = new ArrayList<>();

	BroadcastRecorder(String... actions) {
		IntentFilter filter = new IntentFilter();
		for(String action : actions)
			filter.addAction(action);
		// Broadcasts sent with the default category match only if the filter lists it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		received.add(intent);
	}
	/** Delivers what is pending, then hands back the last broadcast of that action, or null. */
	Intent last(String action) {
		// LocalBroadcastManager delivers through the main looper, so pending broadcasts arrive
		// only when that looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		// Searched newest first, so a repeated action yields its latest broadcast.
		for(int i = received.size() - 1; i >= 0; i--)
			if(action.equals(received.get(i).getAction()))
				return received.get(i);
		return null;
	}
	void close() {
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(this);
	}
}
