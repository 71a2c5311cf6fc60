package com.norbefen.djdangdut;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents: each call gives a code not given before in this run. */
public final class IdGenerator {
	// Seeded from the clock, so codes of a previous run's still pending intents are unlikely to recur.
	private static final AtomicInteger nextId = new AtomicInteger((int) (System.currentTimeMillis() & 0x3FFFFFFF));

	public static int next() {
		return nextId.getAndIncrement();
	}
}
