package com.Garvalix.CoranRadio;

import android.widget.ScrollView;

// Referenced classes of package com.Garvalix.CoranRadio:
//            Radio124430

final class Radio124430ScrollRunnable
    implements Runnable
{

    Radio124430ScrollRunnable(Radio124430 radio124430, ScrollView scrollview)
    {
        radio = radio124430;
        scrollView = scrollview;
    }

    /**
     * Reads trackInfoScrollY when run, not when posted. The x offset is always 0.
     */
    public final void run()
    {
        scrollView.scrollTo(0, radio.trackInfoScrollY);
    }

    private final Radio124430 radio;
    private final ScrollView scrollView;
}
