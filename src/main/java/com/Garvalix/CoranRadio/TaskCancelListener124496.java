/*
 * Cancelling its dialog cancels any running track info task with interruption, clears the task and
 * pendingItem, and removes dialog 3; without a task nothing happens.
 */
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
    if (radio.trackInfoTask != null)
    {
      radio.trackInfoTask.cancel(true);
      radio.trackInfoTask = null;
      radio.pendingItem = null;
      radio.removeDialog(3);
    }
  }
}
