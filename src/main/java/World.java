import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
* The actors of the level, the classes' tables and sprite sheets (read from /world.bin) and the camera
*/
public class World
{
public static final int HERO_CLASS = 0;

public static byte[] animationTable;
public static byte[] actorFlags;
public static SpriteSheet[] spriteSheets;

// per level, the records of its actors
public static short[][][] levels;
public static short[][] records;

public static Vector actors = new Vector();
public static Actor[] levelActors;
public static Player hero;

public static int activeCamera = -1;
public static Actor trackedActor;
public static int cameraX, cameraY, cameraFloor, viewOffsetX;

private static Random random = new Random();
private static short[] heroBox = new short[4], spotBox = new short[4];

public static void load()
{
	try
	{
		DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/world.bin"));
		animationTable = new byte[dis.readByte()];
		dis.readFully(animationTable);
		actorFlags = new byte[animationTable.length];
		dis.readFully(actorFlags);
		spriteSheets = new SpriteSheet[dis.readByte()];
		for (int i=0;i<spriteSheets.length;i++)
			spriteSheets[i] = SpriteSheet.load(dis);
		levels = new short[dis.readByte()][][];
		for (int i=0;i<levels.length;i++)
		{
			levels[i] = new short[dis.readByte()][10];
			for (int j=0;j<levels[i].length;j++)
				for (int k=0;k<10;k++)
					levels[i][j][k] = dis.readShort();
		}
	}
	catch(Exception e)
	{
		e.printStackTrace();
	}
}

public static void loadLevel(int levelNum)
{
	actors.removeAllElements();
	Player.effect = null;
	Player.grabbedEntity = null;
	records = levels[levelNum];
	levelActors = new Actor[records.length];
	for (short i=0;i<records.length;i++)
		create(i);
}

public static Actor create(short index)
{
	Actor actor = records[index][0] == HERO_CLASS ? (hero = new Player()) : new Actor();
	actor.record = records[index];
	actor.index = index;
	actor.classId = actor.record[0];
	System.arraycopy(actor.record, 4, actor.actionParams, 0, 3);
	levelActors[index] = actor;
	add(actor);
	return actor;
}

public static void add(Actor actor)
{
	actors.addElement(actor);
	actor.initByClass();
}

public static void update()
{
	// hand the hero the nearest actor on each side that reacts to blows, and the spot he stands on
	hero.fillBoxWorld(1, heroBox);
	for (int i=0;i<actors.size();i++)
	{
		Actor actor = (Actor)actors.elementAt(i);
		if (actor == hero)
			continue;
		if ((actorFlags[actor.classId] & 1) != 0 && actor.hitPoints > 0)
		{
			if (actor.posX < hero.posX)
			{
				if (hero.leftTarget == null || actor.posX > hero.leftTarget.posX)
					hero.leftTarget = actor;
			}
			else if (hero.rightTarget == null || actor.posX < hero.rightTarget.posX)
				hero.rightTarget = actor;
		}
		if (actor.record != null && actor.record[1] != 0 && actor.animationId >= 0)
		{
			actor.fillBoxWorld(1, spotBox);
			if (boxesOverlap(heroBox, spotBox))
			{
				Player.pendingAction = (byte)actor.record[1];
				Player.grabbedEntity = actor;
				hero.actionParams[0] = (short)actor.index;
			}
		}
	}
	hero.keepGrab();
	for (int i=0;i<actors.size();i++)
	{
		Actor actor = (Actor)actors.elementAt(i);
		actor.updateByClass();
		actor.animate();
	}
}

public static void draw(Graphics g)
{
	for (int i=0;i<actors.size();i++)
		((Actor)actors.elementAt(i)).draw(g);
}

// a number in [lo, hi)
public static int randomInt(int lo, int hi)
{
	return lo + random.nextInt(hi - lo);
}

// places the view around the given point, inside the map
public static void setCamera(int x, int y)
{
	cameraX = Math.max(0, Math.min(x - 120, TileMap.mapPixelWidth - 240));
	cameraY = Math.max(0, Math.min(y - 160, TileMap.mapPixelHeight - 320));
}

// boxes are {left, top, right, bottom}
public static boolean boxesOverlap(short[] a, short[] b)
{
	return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
}

public static int distance(int dx, int dy)
{
	return (int)Math.sqrt((double)dx*dx + (double)dy*dy);
}

// keeps a pixel box inside the map, the given margin short of its right and bottom edges
public static void clampBox(short[] box, int marginX, int marginY)
{
	for (int i=0;i<4;i++)
	{
		int max = (i & 1) == 0 ? TileMap.mapPixelWidth - marginX : TileMap.mapPixelHeight - marginY;
		box[i] = (short)Math.max(0, Math.min(box[i], max));
	}
}
}
