/*
 * On dialog cancel, cancels a pending info task, drops its pending track and removes dialog 3;
 * with no task, nothing happens.
 */
package com.Garvalix.CoranRadio;

import android.content.DialogInterface;

final class CancelTaskListener implements DialogInterface.OnCancelListener {
  CancelTaskListener(Radio124492 radio) {
    this.radio = radio;
  }

  @Override
  public final void onCancel(DialogInterface dialog) {
    if (radio.infoTask != null) {
      radio.infoTask.cancel(true);
      radio.infoTask = null;
      radio.pendingTrack = null;
      radio.removeDialog(3);
    }
  }

  final Radio124492 radio;
}
