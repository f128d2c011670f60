// Stand-in for the achartengine library class of the same name (the library is not available).
package org.achartengine.model;

/**
 * A screen point in view pixels.
 */
public class Point {

	private final float x;
	private final float y;

	public Point(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}
}
