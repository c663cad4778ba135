/*
 * Cancelling the dialog this is attached to clears the radio's showingTrackInfo flag, the same as
 * a button click does.
 */
package com.Garvalix.CoranRadio;

import android.content.DialogInterface;

final class DialogCancelListener124496
  implements DialogInterface.OnCancelListener
{
  final Radio124496 radio;

  DialogCancelListener124496(Radio124496 paramRadio)
  {
    radio = paramRadio;
  }
  
  @Override
  public final void onCancel(DialogInterface paramDialogInterface)
  {
    radio.showingTrackInfo = false;
  }
}
