package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves:
 * hands out a DirectGraphics that draws through MIDP 2.0 Graphics.
 */
public class DirectUtils
{
	public static DirectGraphics getDirectGraphics(Graphics g)
	{
		return new DirectGraphics(g);
	}
}
