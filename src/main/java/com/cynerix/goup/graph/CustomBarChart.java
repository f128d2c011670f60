package com.cynerix.goup.graph;

import java.util.List;

import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * A bar chart that colours each bar of the first series from a list, one colour per bar in order.
 * Bars without a colour in the list keep the series renderer's colour.
 */
public class CustomBarChart extends BarChart {

	private List<Integer> colors;

	public CustomBarChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, BarChart.Type type) {
		super(dataset, renderer, type);
	}

	public void setColors(List<Integer> colors) {
		// The list is kept by reference, not copied, so later changes to it show on the next draw.
		this.colors = colors;
	}

	@Override
	protected int getBarColor(int seriesIndex, int pointIndex) {
		// Only the first series is coloured this way. A null or short list falls back to the
		// renderer colour bar by bar.
		if (seriesIndex == 0 && colors != null && pointIndex < colors.size()) {
			return colors.get(pointIndex);
		}
		return super.getBarColor(seriesIndex, pointIndex);
	}
}
