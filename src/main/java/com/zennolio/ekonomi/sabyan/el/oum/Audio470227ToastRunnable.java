/*
 * Removes Audio470227's dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.zennolio.ekonomi.sabyan.el.oum;

import android.widget.Toast;

final class Audio470227ToastRunnable implements Runnable {

	final Audio470227 owner;

	Audio470227ToastRunnable(Audio470227 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Dialog 2 is not opened here.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
