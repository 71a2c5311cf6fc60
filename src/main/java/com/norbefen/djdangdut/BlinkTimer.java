package com.norbefen.djdangdut;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second between start() and stop(), e.g. to blink a view. */
public class BlinkTimer {
	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	private final Runnable repeater = new Runnable() {
		@Override
		public void run() {
			if( running ) {
				tick.run();
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		}
	};

	public BlinkTimer(Runnable tick) {
		this.tick = tick;
	}

	/** Starts ticking; a timer that already runs goes on as it was. */
	public void start() {
		if( !running ) {
			running = true;
			handler.postDelayed(repeater, INTERVAL_MILLIS);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(repeater);
	}
}
