package com.Garvalix.CoranRadio;

import android.content.DialogInterface;

final class TaskCancelListener2 implements DialogInterface.OnCancelListener {
    TaskCancelListener2(Radio124493 radio) {
        super();
        this.radio = radio;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // With no loader the cancel does nothing; otherwise the load is stopped, the loader and
        // the pending item cleared and dialog 3 removed.
        if (radio.trackInfoLoader != null) {
            radio.trackInfoLoader.cancel(true);
            radio.trackInfoLoader = null;
            radio.trackInfoItem = null;
            radio.removeDialog(3);
        }
    }

    final Radio124493 radio;
}
