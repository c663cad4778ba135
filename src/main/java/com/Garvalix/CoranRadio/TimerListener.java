package com.Garvalix.CoranRadio;

import android.view.View;

final class TimerListener
    implements Runnable
{

    TimerListener(Radio124437 radio124437)
    {
        radio = radio124437;
    }

    /**
     * Run by the progress timer while the player is paused: toggles the time view, VISIBLE when
     * pendingFlag is true and INVISIBLE otherwise, keeping its layout space. It does nothing
     * without the view and never reposts itself.
     */
    public final void run()
    {
        boolean nextState = false;
        if(radio.timeCurrentView != null)
        {
            if(radio.pendingFlag)
                radio.timeCurrentView.setVisibility(View.VISIBLE);
            else
                radio.timeCurrentView.setVisibility(View.INVISIBLE);
            if(!radio.pendingFlag)
                nextState = true;
            radio.pendingFlag = nextState;
        }
    }

    private final Radio124437 radio;
}
