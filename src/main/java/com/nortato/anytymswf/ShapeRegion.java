/*
 * Holds the settings of one drawn shape, namely a type code, unit, decimal count, line width,
 * color and font size, plus a label starting empty and a list of points.
 */
package com.nortato.anytymswf;

import android.graphics.Point;

import java.util.ArrayList;

public class ShapeRegion{
    public ShapeRegion(int type, String unit, int decimals, int lineWidth, int color, int fontSize)
	{
		this.type = type;
		this.unit = unit;
		this.decimals = decimals;
		this.lineWidth = lineWidth;
		this.color  = color;
		this.fontSize = fontSize;
	}

	public int type = 0;
	public String unit;
	public String label = "";
	public int decimals, lineWidth, color, fontSize;
	public ArrayList<Point> points = new ArrayList<Point>();
}
