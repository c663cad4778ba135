/*
 * Clears the activity's showingTrackInfo flag on any click of a dialog button carrying this
 * listener, whichever button.
 */
package com.Garvalix.CoranRadio;

import android.content.DialogInterface;

final class OkFlagListener implements android.content.DialogInterface.OnClickListener {
  OkFlagListener(Radio124492 radio) {
    this.radio = radio;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    radio.showingTrackInfo = false;
  }

  final Radio124492 radio;
}
