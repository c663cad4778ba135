package com.Garvalix.CoranRadio;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its runnable periodically on the UI thread; the screens pass one that toggles the time
 * text, so the time blinks while the timer runs. start and stop suspend and continue the ticking
 * and are safe to call twice. startBlinking begins a fresh blink; stopBlinking ends it and, after
 * an odd number of runs, runs the runnable once more so the view ends as it began.
 */
final class ProgressTimer {
	private static final long INTERVAL_MILLISECS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable runnable;
	private boolean running;
	private int runs;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if(running) {
				runs++;
				runnable.run();
				handler.postDelayed(this, INTERVAL_MILLISECS);
			}
		}
	};

	ProgressTimer(Runnable runnable) {
		this.runnable = runnable;
	}

	void start() {
		if(!running) {
			running = true;
			handler.postDelayed(tick, INTERVAL_MILLISECS);
		}
	}

	void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}

	void startBlinking() {
		stop();
		runs = 0;
		start();
	}

	void stopBlinking() {
		stop();
		if(runs % 2 != 0) {
			runnable.run();
		}
		runs = 0;
	}
}
