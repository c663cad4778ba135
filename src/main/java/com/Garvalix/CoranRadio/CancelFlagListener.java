/*
 * Clears the activity's showingTrackInfo flag whenever the dialog this listener is attached to
 * gets cancelled.
 */
package com.Garvalix.CoranRadio;

import android.content.DialogInterface;

final class CancelFlagListener implements DialogInterface.OnCancelListener {
  CancelFlagListener(Radio124492 radio) {
    this.radio = radio;
  }

  @Override
  public final void onCancel(DialogInterface dialog) {
    radio.showingTrackInfo = false;
  }

  final Radio124492 radio;
}
