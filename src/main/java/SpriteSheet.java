import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
* The frames, boxes and action data of one class of actor, read from /world.bin
*/
public class SpriteSheet
{
public TileSet tiles;

// body box, then blow box: left, top, right, bottom relative to the position, facing right
public byte[] boxes = new byte[8];

// per action: speed x, speed y (1/16 pixel), flags (1 loops, 2 airborne), then six bytes a frame:
// tile, duration, damage (0 = no blow), push, interval, reaction column
private byte[][] actions;

public static SpriteSheet load(DataInputStream dis) throws Exception
{
	SpriteSheet sheet = new SpriteSheet();
	sheet.tiles = TileSet.load(dis);
	dis.readFully(sheet.boxes);
	sheet.actions = new byte[dis.readByte()][];
	for (int i=0;i<sheet.actions.length;i++)
	{
		byte[] head = new byte[4];
		dis.readFully(head);
		sheet.actions[i] = new byte[3 + head[3]*6];
		System.arraycopy(head, 0, sheet.actions[i], 0, 3);
		dis.readFully(sheet.actions[i], 3, head[3]*6);
	}
	return sheet;
}

public int speedX(int action) { return actions[action][0]<<4; }
public int speedY(int action) { return actions[action][1]<<4; }
public boolean loops(int action) { return (actions[action][2] & 1) != 0; }
public boolean airborne(int action) { return (actions[action][2] & 2) != 0; }
public int frameCount(int action) { return (actions[action].length - 3)/6; }

private int value(int action, int frame, int field)
{
	return actions[action][3 + frame*6 + field];
}

public int duration(int action, int frame) { return value(action, frame, 1); }
public boolean hasBlow(int action, int frame) { return value(action, frame, 2) != 0; }
public int frameDamage(int action, int frame) { return value(action, frame, 2); }
public int framePush(int action, int frame) { return value(action, frame, 3); }
public int frameInterval(int action, int frame) { return value(action, frame, 4); }
public int frameReaction(int action, int frame) { return value(action, frame, 5); }

// x, y: the actor's position on screen, the middle of its feet
public void drawFrame(Graphics g, int action, int frame, int x, int y, boolean flip)
{
	int tile = value(action, frame, 0);
	tiles.draw(g, tile, x - tiles.getFrameWidth(tile)/2, y - tiles.getFrameHeight(tile), Graphics.TOP|Graphics.LEFT, flip ? 1 : 0);
}
}
