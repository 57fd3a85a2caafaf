/*
 * Holds one photo's file path and whether the grid currently has it selected.
 */
package com.nortato.anytymswf;

public class PhotoItem
{
	public String path;
	public boolean selected = false;
}
