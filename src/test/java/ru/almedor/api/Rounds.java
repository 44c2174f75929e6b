package ru.almedor.api;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import device.BeaconDevice;

/**
 * Runs the stand-in's scan rounds while the library hands its results on from its own threads.
 */
final class Rounds {

	/** How long the library's threads get after a round. */
	private static final long SETTLE_MS = 400;

	private Rounds() {
	}

	/** Runs rounds until the check holds, at most max of them. */
	static void until(BeaconDevice device, int max, BooleanSupplier check) {
		for (int i = 0; i < max; i++) {
			device.round();
			if (settles(check)) {
				return;
			}
		}
		fail("not reached within " + max + " rounds");
	}

	/** Runs rounds, each followed by the settling time. */
	static void run(BeaconDevice device, int rounds) {
		for (int i = 0; i < rounds; i++) {
			device.round();
			settles(() -> false);
		}
	}

	static boolean settles(BooleanSupplier check) {
		long end = System.currentTimeMillis() + SETTLE_MS;
		while (System.currentTimeMillis() < end) {
			if (check.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		return check.getAsBoolean();
	}
}
