package com.zennolio.ekonomi.sabyan.el.oum;

import android.widget.Toast;

final class Audio470227$19 implements Runnable {

	final Audio470227 this$0;

	Audio470227$19(Audio470227 audio470227) {
		this$0 = audio470227;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG; dialog 2 is not opened here.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
