/*
 * Clears the radio's showingTrackInfo flag on any button click, whichever button index arrives;
 * cancel is covered by the cancel listener.
 */
package com.Garvalix.CoranRadio;

import android.content.DialogInterface;

final class DialogClickListener124496
  implements DialogInterface.OnClickListener
{
  final Radio124496 radio;

  DialogClickListener124496(Radio124496 paramRadio)
  {
    radio = paramRadio;
  }
  
  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    radio.showingTrackInfo = false;
  }
}
