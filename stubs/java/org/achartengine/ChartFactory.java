// Stand-in for the achartengine library class of the same name (the library is not available).
package org.achartengine;

import android.content.Context;

import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Builds chart views.
 */
public class ChartFactory {

	public static GraphicalView getBarChartView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer, BarChart.Type type) {
		// No parameter check. achartengine throws IllegalArgumentException when the dataset and
		// renderer series counts differ.
		return new GraphicalView(context, new BarChart(dataset, renderer, type));
	}
}
