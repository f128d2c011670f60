// Stand-in for the achartengine library class of the same name (the library is not available).
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Chart-wide drawing settings plus one XYSeriesRenderer per series. The chart reads these fields
 * at every draw; settings for features the stand-in does not draw (titles, legend, zoom, pan,
 * automatic labels, scrolling) are only kept.
 */
public class XYMultipleSeriesRenderer {

	private final List<XYSeriesRenderer> seriesRenderers = new ArrayList<XYSeriesRenderer>();
	/** {top, left, bottom, right} in pixels. */
	public int[] margins = { 20, 30, 10, 20 };
	public int marginsColor = Color.TRANSPARENT;
	public int backgroundColor = Color.TRANSPARENT;
	/** {xMin, xMax, yMin, yMax}. */
	public double[] range = { 0, 1, 0, 1 };
	public double barSpacing = 0;
	public boolean showGrid = false;
	public int gridColor = Color.GRAY;
	public int yAxisColor = Color.GRAY;
	public float labelsTextSize = 10;
	public Paint.Align yLabelsAlign = Paint.Align.CENTER;
	public float yLabelsPadding = 0;
	public int yLabelsColor = Color.LTGRAY;
	public int xLabelsColor = Color.LTGRAY;
	public final TreeMap<Double, String> xTextLabels = new TreeMap<Double, String>();
	public final TreeMap<Double, String> yTextLabels = new TreeMap<Double, String>();
	private String chartTitle = "", xTitle = "", yTitle = "";
	private int xLabels = 5, yLabels = 5;
	private boolean xZoom = true, yZoom = true, xPan = true, yPan = true;
	private boolean showLegend = true, inScroll = false;

	public void addSeriesRenderer(XYSeriesRenderer renderer) {
		seriesRenderers.add(renderer);
	}

	public int getSeriesRendererCount() {
		return seriesRenderers.size();
	}

	public XYSeriesRenderer getSeriesRendererAt(int index) {
		return seriesRenderers.get(index);
	}

	public void setMargins(int[] margins) {
		this.margins = margins;
	}

	public void setMarginsColor(int color) {
		marginsColor = color;
	}

	public void setBackgroundColor(int color) {
		backgroundColor = color;
	}

	public void setRange(double[] range) {
		// This stub keeps the caller's array itself, so later writes to that array change the
		// range; achartengine instead copies the four values into its x and y axis limits.
		this.range = range;
	}

	public void setBarSpacing(double spacing) {
		barSpacing = spacing;
	}

	public void setShowGrid(boolean showGrid) {
		this.showGrid = showGrid;
	}

	public void setGridColor(int color) {
		gridColor = color;
	}

	public void setYAxisColor(int color) {
		yAxisColor = color;
	}

	public void setLabelsTextSize(float size) {
		labelsTextSize = size;
	}

	public void setYLabelsAlign(Paint.Align align) {
		yLabelsAlign = align;
	}

	public void setYLabelsPadding(float padding) {
		yLabelsPadding = padding;
	}

	/** Only scale 0 exists in these charts. */
	public void setYLabelsColor(int scale, int color) {
		// The scale argument is ignored in this stub, so any scale sets the single colour;
		// achartengine keeps a separate y-label colour for each scale.
		yLabelsColor = color;
	}

	public void setXLabelsColor(int color) {
		xLabelsColor = color;
	}

	public void addXTextLabel(double x, String text) {
		xTextLabels.put(x, text);
	}

	public void clearXTextLabels() {
		xTextLabels.clear();
	}

	public void addYTextLabel(double y, String text) {
		yTextLabels.put(y, text);
	}

	public void setChartTitle(String title) {
		chartTitle = title;
	}

	public void setXTitle(String title) {
		xTitle = title;
	}

	public void setYTitle(String title) {
		yTitle = title;
	}

	public void setXLabels(int count) {
		xLabels = count;
	}

	public void setYLabels(int count) {
		yLabels = count;
	}

	public void setZoomEnabled(boolean x, boolean y) {
		xZoom = x;
		yZoom = y;
	}

	public void setPanEnabled(boolean x, boolean y) {
		xPan = x;
		yPan = y;
	}

	public void setShowLegend(boolean showLegend) {
		this.showLegend = showLegend;
	}

	public void setInScroll(boolean inScroll) {
		this.inScroll = inScroll;
	}
}
