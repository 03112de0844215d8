/*
 * Posted as a Runnable, it closes dialog 3 on the owner and shows a long toast saying the track
 * info could not be fetched.
 */
package com.zennolio.ekonomi.sabyan.el.oum;

import android.widget.Toast;

final class Audio365517ToastRunnable implements Runnable {

    final Audio365517 owner;

    Audio365517ToastRunnable(Audio365517 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
