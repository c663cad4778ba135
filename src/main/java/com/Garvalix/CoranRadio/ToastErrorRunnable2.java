/*
 * Removes dialog 3 and shows a long toast saying track info could not be got; the info callbacks
 * run it directly.
 */
package com.Garvalix.CoranRadio;

import android.widget.Toast;

final class ToastErrorRunnable2 implements Runnable {
  ToastErrorRunnable2(Radio124492 radio) {
    this.radio = radio;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  final Radio124492 radio;
}
