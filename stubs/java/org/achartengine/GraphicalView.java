// Stand-in for the achartengine library class of the same name (the library is not available).
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import org.achartengine.chart.BarChart;
import org.achartengine.model.Point;
import org.achartengine.model.SeriesSelection;

/**
 * A view that draws its chart over its whole area.
 */
public class GraphicalView extends View {

	private final BarChart chart;

	public GraphicalView(Context context, BarChart chart) {
		super(context);
		this.chart = chart;
	}

	/** Redraws the chart from the current dataset and renderer. */
	public void repaint() {
		// UI thread only. achartengine's repaint posts the invalidate through a handler.
		invalidate();
	}

	/** The bar of series 0 under a point in this view's pixels, or null. */
	public SeriesSelection getCurrentSeriesAndPoint(Point screenPoint) {
		return chart.getSeriesSelection(screenPoint, getWidth(), getHeight());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		chart.draw(canvas, getWidth(), getHeight());
	}
}
