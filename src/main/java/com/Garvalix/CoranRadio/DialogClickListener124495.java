/*
 * Any button click, whatever index paramInt carries, clears the radio's showingTrackInfo flag;
 * cancelling is handled by the cancel listener.
 */
package com.Garvalix.CoranRadio;

import android.content.DialogInterface;

final class DialogClickListener124495
  implements DialogInterface.OnClickListener
{
  final Radio124495 radio;

  DialogClickListener124495(Radio124495 paramRadio)
  {
    radio = paramRadio;
  }
  
  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    radio.showingTrackInfo = false;
  }
}
