package com.ralberen.laptopmod.net;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Per-player token bucket for client-to-server OS traffic. Buckets are dropped when the player logs out.
 */
@EventBusSubscriber(modid = "laptopmod")
public final class RateLimit {

	public static final double PER_SECOND = 40;
	public static final double BURST = 80; // 2s at the refill rate

	private static final class Bucket {
		/**
		 * A new bucket starts full, allowing an immediate burst of 80.
		 */
		double tokens = BURST;
		long last = System.nanoTime();
	}

	/**
	 * Plain HashMap. OsPayload calls allow inside enqueueWork, on the server thread.
	 */
	private static final Map<UUID, Bucket> BUCKETS = new HashMap<>();

	private RateLimit() {
	}

	public static boolean allow(UUID player) {
		return take(BUCKETS.computeIfAbsent(player, k -> new Bucket()), System.nanoTime());
	}

	/** Refills by elapsed time, then spends one token if one is available; the clock is passed in. */
	static boolean take(Bucket b, long now) {
		// Refill example: 0.5 s elapsed adds 20 tokens, capped at 80.
		b.tokens = Math.min(BURST, b.tokens + (now - b.last) / 1e9 * PER_SECOND);
		b.last = now;
		// A denial spends nothing.
		if (b.tokens < 1) return false;
		b.tokens -= 1;
		return true;
	}

	/** Drive one fresh bucket through a script: a burst of requests, a wait, then more requests. */
	public static boolean[] simulate(int requests, long waitNanos, int afterWait) {
		Bucket b = new Bucket();
		long t = b.last;
		boolean[] out = new boolean[requests + afterWait];
		for (int i = 0; i < requests; i++) out[i] = take(b, t);
		t += waitNanos;
		for (int i = 0; i < afterWait; i++) out[requests + i] = take(b, t);
		return out;
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		BUCKETS.remove(event.getEntity().getUUID());
	}
}
