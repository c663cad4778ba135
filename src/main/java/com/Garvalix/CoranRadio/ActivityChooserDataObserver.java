/*
 * Forwards data set changes to the chooser view: after the base onChanged, it calls
 * ActivityChooserView.access$2800 with the view given at construction.
 */
package com.Garvalix.CoranRadio;

import android.database.DataSetObserver;

final class ActivityChooserDataObserver extends DataSetObserver
{
  final ActivityChooserView chooserView;

  ActivityChooserDataObserver(ActivityChooserView paramActivityChooserView)
  {
    chooserView = paramActivityChooserView;
  }
  
  @Override
  public final void onChanged()
  {
    super.onChanged();
    ActivityChooserView.access$2800(chooserView);
  }
}
