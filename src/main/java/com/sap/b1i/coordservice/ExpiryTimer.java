package com.sap.b1i.coordservice;

// Timer to find the number of seconds left until the lock should expire.
// If parameter is negative value --> no timer, never expires
// Zero: expires immediately, Positive value: number of seconds until expiry.
class ExpiryTimer {
	private long to;

	ExpiryTimer(int timeout) {
		this(timeout, true);
	}

	ExpiryTimer(long timeout, boolean isSeconds) {
		if (isSeconds)
			timeout *= 1000;
		if (timeout <= 0) {
			to = timeout;
		} else {
			// timeout is set in milliseconds; to is in the same way
			long currT = System.currentTimeMillis();
			to = currT + timeout;
		}
	}

	boolean expired() {
		if (to < 0)
			return false;
		if (to == 0)
			return true;
		long currT = System.currentTimeMillis();
		long diff = to - currT;
		return (diff <= 0);
	}

	long remaining(boolean inSeconds) {
		if (to < 0)
			return -1;
		if (to == 0)
			return 0;
		long currT = System.currentTimeMillis();
		long diff = to - currT;
		if (diff <= 0)
			return 0;
		if (inSeconds)
			return (diff / 1000);
		return diff;
	}

	void sleep(int seconds) {
		try {
			Thread.sleep(seconds * 1000);
		} catch (InterruptedException ex) {
		}
	}

}
