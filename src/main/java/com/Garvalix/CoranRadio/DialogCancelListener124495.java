/*
 * Clears the radio's showingTrackInfo flag when the dialog this listens to is cancelled, matching
 * what the click listener does.
 */
package com.Garvalix.CoranRadio;

import android.content.DialogInterface;

final class DialogCancelListener124495
  implements DialogInterface.OnCancelListener
{
  final Radio124495 radio;

  DialogCancelListener124495(Radio124495 paramRadio)
  {
    radio = paramRadio;
  }
  
  @Override
  public final void onCancel(DialogInterface paramDialogInterface)
  {
    radio.showingTrackInfo = false;
  }
}
