/*
 * Holds one recorded step: a type id fixed at construction, plus low, high and inclusive values
 * that stay 0, 0 and false until their setters run.
 */
package com.nortavel.processor;

/**
 * One recorded step of the process list: the menu id that ran it and, for the parameterized steps
 * (threshold, Canny, blob filter), the values that the Back replay runs it with again.
 */
public class Process {
	private int type;
	/**
	 * Threshold steps store their bounds already clamped to 0–255, as read back after thresh(-5,
	 * 300, …).
	 */
	private int low, high;
	private boolean inclusive;

	public Process(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public void setLow(int low) {
		this.low = low;
	}

	public int getLow() {
		return low;
	}

	public void setHigh(int high) {
		this.high = high;
	}

	public int getHigh() {
		return high;
	}

	public void setInclusive(boolean inclusive) {
		this.inclusive = inclusive;
	}

	public boolean isInclusive() {
		return inclusive;
	}
}
