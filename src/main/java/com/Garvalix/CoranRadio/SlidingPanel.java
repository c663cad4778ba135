/*
 * A LinearLayout panel that reads its animation duration from XML attributes and loads a fade
 * animation at construction. It keeps an open flag and defines a SavedState parcel that can carry
 * the open state as an int.
 */
package com.Garvalix.CoranRadio;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

	private boolean isOpen = false;
	private int animationDuration = 300;
	/**
	 * Loaded once in the constructor and kept for reuse.
	 */
	private Animation animation = null;
	
	/**
	 * The listener keeps a reference to this panel.
	 */
	Animation.AnimationListener animationListener = new PanelAnimationListener(this);
	
	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		
		// Index 0 is the first attribute in R.styleable.SlidingPanel; the duration falls back to
		// 300 ms when it is unset. Values must be read before recycle.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		animationDuration = a.getInt(0, 300);
		a.recycle();
		
		animation = AnimationUtils.loadAnimation(context, R.anim.fade);

		String message = "SlidingPanel construct isOpen: " + isOpen;
	}
	
    /**
     * The superclass state is written before openState, so the Parcel constructor must read them
     * in the same order.
     */
    static class SavedState extends BaseSavedState {
        int openState;

        private SavedState(Parcel in) {
            super(in);
            openState = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(openState);
        }

        /**
         * Android locates a Parcelable's factory through this static field named CREATOR.
         */
        public static final Parcelable.Creator CREATOR
                = new Parcelable.Creator() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
