package com.cynerix.goup.model;

/**
 * Walk and run stride lengths of a user, in centimetres.
 */
public class Calibration {

	/**
	 * Both fields are public and mutable; no range is checked, so zero or negative passes.
	 */
	public int walkStride;
	public int runStride;

	public Calibration(int walkStride, int runStride) {
		this.walkStride = walkStride;
		this.runStride = runStride;
	}
}
