package com.briberix.playmugoiki;

import android.widget.Toast;

final class Audio607989$19 implements Runnable {

    final Audio607989 owner;


    Audio607989$19(final Audio607989 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a long toast; track info fields are left as they were.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
