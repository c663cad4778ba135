/*
 * Clears the activity's showingTrackInfo flag whenever the dialog this listener is attached to
 * gets cancelled, however cancelled.
 */
package com.Garvalix.CoranRadio;

import android.content.DialogInterface;

final class CancelFlagListenerAlt implements DialogInterface.OnCancelListener {

  CancelFlagListenerAlt(Radio124493 radio) {
    this.radio = radio;
  }

  @Override
  public final void onCancel(DialogInterface dialog) {
    radio.showingTrackInfo = false;
  }

  final Radio124493 radio;
}
