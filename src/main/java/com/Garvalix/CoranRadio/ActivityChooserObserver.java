/*
 * Each callback runs the DataSetObserver default first, then passes the same notification on
 * through chooserView.b, which is read at call time rather than when the observer is built.
 */
package com.Garvalix.CoranRadio;

import android.database.DataSetObserver;

// Forwards data set changes to the adapter of the chooser view.
final class ActivityChooserObserver extends DataSetObserver {

    /**
     * Both callbacks dereference this without a null check.
     */
    private final ActivityChooserView chooserView;

    ActivityChooserObserver(ActivityChooserView chooserView) {
        super();
        this.chooserView = chooserView;
    }

    @Override
    public void onChanged() {
        super.onChanged();
        chooserView.b.notifyDataSetChanged();
    }

    @Override
    public void onInvalidated() {
        super.onInvalidated();
        chooserView.b.notifyDataSetInvalidated();
    }
}
