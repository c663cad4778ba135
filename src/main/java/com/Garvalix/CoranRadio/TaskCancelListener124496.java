package com.Garvalix.CoranRadio;

import android.content.DialogInterface;

final class TaskCancelListener124496
  implements DialogInterface.OnCancelListener
{
  final Radio124496 radio;

  TaskCancelListener124496(Radio124496 paramRadio)
  {
    radio = paramRadio;
  }
  
  @Override
  public final void onCancel(DialogInterface paramDialogInterface)
  {
    // With no task, nothing is done and dialog 3 is not removed here.
    if (radio.infoTask != null)
    {
      // Passing true lets AsyncTask interrupt the worker thread if it is already running.
      radio.infoTask.cancel(true);
      Radio124496.access$5000(radio);
      Radio124496.access$4200(radio);
      radio.removeDialog(3);
    }
  }
}
