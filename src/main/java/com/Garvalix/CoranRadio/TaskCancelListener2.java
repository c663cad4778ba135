package com.Garvalix.CoranRadio;

import android.content.DialogInterface;

final class TaskCancelListener2 implements DialogInterface.OnCancelListener {
    TaskCancelListener2(Radio124493 radio) {
        super();
        this.radio = radio;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // With no loader the cancel does nothing; otherwise the load is stopped, buttons
        // refreshed, info cleared and dialog 3 removed.
        if (radio.trackInfoLoader != null) {
            radio.trackInfoLoader.cancel(true);
            Radio124493.refreshPlaybackButtons(radio);
            Radio124493.clearTrackInfo(radio);
            radio.removeDialog(3);
        }
    }

    final Radio124493 radio;
}
