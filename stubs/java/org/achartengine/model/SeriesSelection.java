// Stand-in for the achartengine library class of the same name (the library is not available).
package org.achartengine.model;

/**
 * The bar found under a touch point: its 0-based index in the series.
 */
public class SeriesSelection {

	private final int pointIndex;

	/**
	 * Only the point index. achartengine's selection also carries the series index and the values.
	 */
	public SeriesSelection(int pointIndex) {
		this.pointIndex = pointIndex;
	}

	public int getPointIndex() {
		return pointIndex;
	}
}
