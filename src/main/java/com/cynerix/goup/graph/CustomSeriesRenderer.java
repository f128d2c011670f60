package com.cynerix.goup.graph;

import org.achartengine.renderer.XYSeriesRenderer;

public class CustomSeriesRenderer extends XYSeriesRenderer{
	private static final long serialVersionUID = 1L;
	private int[] colors;
	
	public void setColors(int[] colors){
		this.colors = colors;
	}
	
	/**
	 * Returns the color stored at that index in colors, whose position must lie within the array;
	 * with no colors set, the series colour.
	 */
	public int getColor(int position){
		return this.colors == null ? getColor() : this.colors[position];
	}
}
