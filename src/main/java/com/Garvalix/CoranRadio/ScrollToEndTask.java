package com.Garvalix.CoranRadio;

import android.widget.ScrollView;

// Referenced classes of package com.Garvalix.CoranRadio:
//            Radio124432

final class ScrollToEndTask
    implements Runnable
{

    ScrollToEndTask(Radio124432 radio124432, ScrollView scrollview)
    {
        radio = radio124432;
        scrollView = scrollview;
    }

    /**
     * Scrolls to trackInfoScrollY as read when run, not when posted. The x offset is always 0.
     */
    public final void run()
    {
        scrollView.scrollTo(0, radio.trackInfoScrollY);
    }

    private final Radio124432 radio;
    private final ScrollView scrollView;
}
