package com.Garvalix.CoranRadio;

import android.view.View;

final class Radio124442ProgressTimerCallback
    implements Runnable
{

    Radio124442ProgressTimerCallback(Radio124442 radio124442)
    {
        radio = radio124442;
    }

    /**
     * Run by the progress timer while the player is paused: toggles the time view, VISIBLE when
     * unusedFlag is true and INVISIBLE otherwise, keeping its layout space. It does nothing
     * without the view and never reposts itself.
     */
    public final void run()
    {
        boolean nextState = false;
        if(radio.timeCurrentView != null)
        {
            if(radio.unusedFlag)
                radio.timeCurrentView.setVisibility(View.VISIBLE);
            else
                radio.timeCurrentView.setVisibility(View.INVISIBLE);
            if(!radio.unusedFlag)
                nextState = true;
            radio.unusedFlag = nextState;
        }
    }

    private final Radio124442 radio;
}
