/*
 * Runnable that blinks the current-time view. Each run shows or hides the view according to
 * blinkState and then flips blinkState, so successive runs alternate between visible and
 * invisible.
 */
package com.Garvalix.CoranRadio;

import android.view.View;

// Referenced classes of package com.Garvalix.CoranRadio:
//            Radio124432

final class ProgressListener
    implements Runnable
{

    ProgressListener(Radio124432 radio124432)
    {
        radio = radio124432;
    }

    public final void run()
    {
        boolean nextState = false;
        // With no time view, blinkState is left unchanged.
        if(radio.timeCurrentView != null)
        {
            if(radio.blinkState)
                radio.timeCurrentView.setVisibility(View.VISIBLE);
            else
                radio.timeCurrentView.setVisibility(View.INVISIBLE);
            if(!radio.blinkState)
                nextState = true;
            radio.blinkState = nextState;
        }
    }

    private final Radio124432 radio;
}
