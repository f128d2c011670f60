// Stand-in for the achartengine library class of the same name (the library is not available).
package org.achartengine.renderer;

import android.graphics.Color;

/**
 * How one series is drawn: its bar colour (and a line width, kept but unused by bars).
 */
public class XYSeriesRenderer {

	private int color = Color.BLUE;
	private float lineWidth = 1;

	public XYSeriesRenderer() {
	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getColor() {
		return color;
	}

	public void setLineWidth(float lineWidth) {
		this.lineWidth = lineWidth;
	}
}
