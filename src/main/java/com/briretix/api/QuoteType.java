package com.briretix.api;

/**
 * The type of quote to use
 * 
 */
public enum QuoteType {
	/**
	 * Real-time stream.
	 */
	REALTIME(true, true),
	/**
	 * Delayed stream.
	 */
	DELAYED(true, false),
	/**
	 * Snapshot of last known quote.
	 */
	REALTIME_SNAPSHOT(false, true),

	/**
	 * Same as {@link #REALTIME} but from BATS.
	 */
	BATS(true, true),
	/**
	 * Same as {@link #REALTIME} but from CBOE.
	 */
	CBOE1(true, true);

	/**
	 * Only REALTIME_SNAPSHOT is non-streaming, and only DELAYED is not real-time. BATS and CBOE1
	 * carry the same flags as REALTIME.
	 */
	private boolean streaming;
	private boolean realtime;

	private QuoteType(boolean streaming, boolean realtime) {
		this.streaming = streaming;
		this.realtime = realtime;
	}

	/**
	 * Get whether this is a streaming quote provider.
	 * 
	 * @return True if quotes are streamed, false if this is a snapshot.
	 */
	public boolean isStreaming() {
		return streaming;
	}

	/**
	 * Get whether this is a realtime or delayed quote provider.
	 * 
	 * @return True if real-time quotes are used, false if quotes are delayed
	 */
	public boolean isRealtime() {
		return realtime;
	}
}
