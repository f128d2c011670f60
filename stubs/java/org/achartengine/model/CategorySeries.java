// Stand-in for the achartengine library class of the same name (the library is not available).
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A titled list of values, one per category; value k becomes the point at x = k + 1.
 */
public class CategorySeries {

	private final String title;
	private final List<Double> values = new ArrayList<Double>();

	public CategorySeries(String title) {
		this.title = title;
	}

	public void add(double value) {
		values.add(value);
	}

	/**
	 * Returns a new XYSeries holding value k at x = k + 1.
	 */
	public XYSeries toXYSeries() {
		XYSeries series = new XYSeries(title);
		for (int k = 0; k < values.size(); k++) {
			series.add(k + 1, values.get(k));
		}
		return series;
	}
}
