package com.meldelia.am;

import android.widget.Toast;

final class Audio426337$19 implements Runnable {
    final Audio426337 owner;

    Audio426337$19(Audio426337 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG. Dialog 3 is closed first.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
