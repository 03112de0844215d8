/*
 * Gives Audio365252 the unable_to_get_track_info message instead of opening track info dialog 2 as
 * Audio365252UpdateRunnable does.
 */
package com.zennolio.ekonomi.sabyan.el.oum;

import android.widget.Toast;

final class Audio365252ToastRunnable implements Runnable {

	private final Audio365252 activity;

	Audio365252ToastRunnable(Audio365252 audio) {
		this.activity = audio;
	}

	@Override
	public void run() {
		this.activity.removeDialog(3);
		// Dismisses dialog 3 and shows a long toast.
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
