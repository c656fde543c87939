package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves:
 * draws 4444 ARGB pixels as a MIDP 2.0 RGB image, mirrored for FLIP_HORIZONTAL.
 */
public class DirectGraphics
{
	public static final int FLIP_HORIZONTAL = 0x2000;
	public static final int TYPE_USHORT_4444_ARGB = 4444;

	private final Graphics graphics;

	DirectGraphics(Graphics g)
	{
		graphics = g;
	}

	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format)
	{
		int[] rgb = new int[width*height];
		for (int row=0;row<height;row++)
		{
			for (int col=0;col<width;col++)
			{
				int p = pixels[offset + row*scanlength + col];
				// widen each 4-bit channel to 8 bits
				int argb = ((p>>12&15)*0x11)<<24 | ((p>>8&15)*0x11)<<16 | ((p>>4&15)*0x11)<<8 | (p&15)*0x11;
				rgb[row*width + (manipulation == FLIP_HORIZONTAL ? width-1-col : col)] = argb;
			}
		}
		// MicroEmulator's Graphics.drawRGB neither blends alpha nor clips; an RGB image does both
		graphics.drawImage(Image.createRGBImage(rgb, width, height, transparency), x, y, Graphics.TOP|Graphics.LEFT);
	}
}
