package com.cynerix.goup.graph;

import org.achartengine.renderer.XYSeriesRenderer;

public class CustomSeriesRenderer extends XYSeriesRenderer{
	private static final long serialVersionUID = 1L;
	private int[] colors;
	
	/**
	 * Returns the color stored at that index in colors; position must lie within the array.
	 */
	public int getColor(int position){
		return this.colors[position];
	}
}
