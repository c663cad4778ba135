package com.Garvalix.CoranRadio;

import android.widget.Toast;

final class TrackInfoErrorToast124496
  implements Runnable
{
  final Radio124496 radio;

  TrackInfoErrorToast124496(Radio124496 paramRadio)
  {
    radio = paramRadio;
  }
  
  @Override
  public final void run()
  {
    radio.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG. No info dialog is shown, and showingTrackInfo is left
    // unchanged.
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
