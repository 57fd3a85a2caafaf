package com.nortato.anytymswf;

import android.graphics.Point;

import java.util.ArrayList;

public class ShapeRegion{
    public ShapeRegion(int eType, String strName, int x, int y, int w, int h)
	{
		type = eType;
		name = strName;
		this.x = x;
		this.y = y;
		this.width  = w;
		this.height = h;
	}

	public int type = 0;
	public String name;
	public String label = "";
	public int x, y, width, height;
	public ArrayList<Point> points = new ArrayList<Point>();
}
