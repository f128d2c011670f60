// Stand-in for the achartengine library class of the same name (the library is not available).
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import org.achartengine.model.Point;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import java.util.Map;

/**
 * Draws each series of the dataset as bars rising from the bottom of the range (yMin) to the
 * value, with the renderer's margins, grid and the text labels that lie inside the range. Dataset and renderer are read at every
 * draw, so changes to them show on the next repaint. A bar is 1 - barSpacing x-units wide,
 * centred on its x.
 */
public class BarChart {

	public enum Type {
		DEFAULT
	}

	protected final XYMultipleSeriesDataset dataset;
	protected final XYMultipleSeriesRenderer renderer;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * type is ignored. achartengine also has STACKED and HEAPED, which place series differently.
	 */
	public BarChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, Type type) {
		this.dataset = dataset;
		this.renderer = renderer;
	}

	/**
	 * Colour of bar pointIndex of series seriesIndex; by default the series renderer's colour.
	 */
	protected int getBarColor(int seriesIndex, int pointIndex) {
		return renderer.getSeriesRendererAt(seriesIndex).getColor();
	}

	/** The plot area inside the margins of a width x height view. */
	private RectF plotArea(int width, int height) {
		int[] m = renderer.margins;
		return new RectF(m[1], m[0], width - m[3], height - m[2]);
	}

	private float toScreenX(double x, RectF plot) {
		double[] r = renderer.range;
		return r[1] == r[0] ? plot.left : (float) (plot.left + (x - r[0]) * plot.width() / (r[1] - r[0]));
	}

	private float toScreenY(double y, RectF plot) {
		double[] r = renderer.range;
		return r[3] == r[2] ? plot.bottom : (float) (plot.bottom - (y - r[2]) * plot.height() / (r[3] - r[2]));
	}

	public void draw(Canvas canvas, int width, int height) {
		RectF plot = plotArea(width, height);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(renderer.marginsColor);
		canvas.drawRect(0, 0, width, height, paint);
		paint.setColor(renderer.backgroundColor);
		canvas.drawRect(plot, paint);

		paint.setTextSize(renderer.labelsTextSize);
		paint.setTextAlign(renderer.yLabelsAlign);
		double[] r = renderer.range;
		for (Map.Entry<Double, String> label : renderer.yTextLabels.subMap(r[2], true, r[3], true).entrySet()) {
			float y = toScreenY(label.getKey(), plot);
			if (renderer.showGrid) {
				paint.setColor(renderer.gridColor);
				canvas.drawLine(plot.left, y, plot.right, y, paint);
			}
			paint.setColor(renderer.yLabelsColor);
			canvas.drawText(label.getValue(), plot.left - renderer.yLabelsPadding, y + renderer.labelsTextSize / 3, paint);
		}
		paint.setTextAlign(Paint.Align.CENTER);
		for (Map.Entry<Double, String> label : renderer.xTextLabels.subMap(r[0], true, r[1], true).entrySet()) {
			float x = toScreenX(label.getKey(), plot);
			if (renderer.showGrid) {
				paint.setColor(renderer.gridColor);
				canvas.drawLine(x, plot.top, x, plot.bottom, paint);
			}
			paint.setColor(renderer.xLabelsColor);
			canvas.drawText(label.getValue(), x, plot.bottom + renderer.labelsTextSize * 4 / 3, paint);
		}
		paint.setColor(renderer.yAxisColor);
		canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, paint);

		canvas.save();
		canvas.clipRect(plot);
		float halfWidth = (float) ((1 - renderer.barSpacing) / 2);
		int count = Math.min(dataset.getSeriesCount(), renderer.getSeriesRendererCount());
		// Series are drawn over one another at the same x. achartengine's DEFAULT type puts them
		// side by side.
		for (int s = 0; s < count; s++) {
			XYSeries series = dataset.getSeriesAt(s);
			for (int k = 0; k < series.getItemCount(); k++) {
				double x = series.getX(k);
				float top = toScreenY(series.getY(k), plot);
				if (top >= plot.bottom) {
					continue;
				}
				paint.setColor(getBarColor(s, k));
				canvas.drawRect(toScreenX(x - halfWidth, plot), top, toScreenX(x + halfWidth, plot), plot.bottom, paint);
			}
		}
		canvas.restore();
	}

	/**
	 * The bar of series 0 whose slot (x - 0.5 .. x + 0.5) holds the screen point of a width x
	 * height view, or null when the point is outside the plot area or over no bar.
	 */
	public SeriesSelection getSeriesSelection(Point point, int width, int height) {
		RectF plot = plotArea(width, height);
		if (dataset.getSeriesCount() == 0 || !plot.contains(point.getX(), point.getY())) {
			return null;
		}
		XYSeries series = dataset.getSeriesAt(0);
		for (int k = 0; k < series.getItemCount(); k++) {
			double x = series.getX(k);
			if (point.getX() >= toScreenX(x - 0.5, plot) && point.getX() < toScreenX(x + 0.5, plot)) {
				return new SeriesSelection(k);
			}
		}
		return null;
	}
}
