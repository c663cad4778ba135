/*
 * On each global layout, when chooserView.c() is true, the result of f() is dismissed if the view
 * is not shown; otherwise it is shown and a, if set, gets subUiVisibilityChanged(true).
 */
package com.Garvalix.CoranRadio;

import android.view.ViewTreeObserver;

final class ChooserLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    ChooserLayoutListener(ActivityChooserView chooserView) {
        super();
        this.chooserView = chooserView;
    }

    @Override
    public void onGlobalLayout() {
        if (this.chooserView.c()) {
            if (!this.chooserView.isShown()) {
                this.chooserView.f().dismiss();
            } else {
                this.chooserView.f().show();
                if (this.chooserView.a != null) {
                    this.chooserView.a.subUiVisibilityChanged(true);
                }
            }
        }
    }

    final ActivityChooserView chooserView;
}
