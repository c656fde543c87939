/*
 * Runs the game screen: the constructor loads the world data, and startGame restores the level and
 * the hero's position from the "save" record store when it can, then starts a thread that ticks
 * and repaints about every 50 ms. tick, paint and startLevel are synchronized on the canvas, so a
 * frame's update and its painting never interleave. In a state other than PLAYING the world stands
 * still while stateTimer counts down, then the level is loaded again, the next one after
 * LEVEL_COMPLETE. Key events keep a bit mask of the keys held in KeyInput.emptyKey and queue each
 * change of it.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
* The game screen: the frame loop, the keys, painting, and the level's states
*/
public class GameCanvas extends Canvas implements Runnable
{
public static final int PLAYING = 0, GAME_OVER = 12, LEVEL_COMPLETE = 13;

public static int lastKeyCode;

// DirectGraphics manipulation for each value of a tile's second byte in the sprite params
public static int[] manipulations = {0, DirectGraphics.FLIP_HORIZONTAL};

public static boolean predecodeFrames = false;
public static boolean doubleDamage = false;
/**
 * Set elsewhere; tick saves at the end of the frame and clears it.
 */
public static boolean pendingSave = false;
/**
 * paint rebuilds the hit points text only while this is set; startLevel sets it.
 */
public static boolean needsRepaint = true;

public static Graphics graphics;

public static int state, stateTimer, level;

private static String hud = "";
/**
 * Makes the next paint redraw the whole map view after a level load; paint clears it.
 */
private boolean redrawMap;
private Thread thread;

public GameCanvas(CMIDlet midlet)
{
	setFullScreenMode(true);
	World.load();
}

public void startGame()
{
	// A second call leaves the running loop alone.
	if (thread != null)
		return;
	try
	{
		// With false, opening throws when no store exists, which lands in the catch. Record 1
		// holds the level byte, then the hero's x and y.
		RecordStore store = RecordStore.openRecordStore("save", false);
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		level = dis.readByte();
		// The level must load first: loadLevel makes a new hero, which would otherwise lose the
		// restored position.
		startLevel();
		World.hero.posX = dis.readInt();
		World.hero.posY = dis.readInt();
	}
	catch(Exception e)
	{
		// no quick save: level 0 from its beginning
		startLevel();
	}
	thread = new Thread(this);
	thread.start();
}

public static void changeState(int newState)
{
	state = newState;
	// 40 frames of about 50 ms: the banner shows for some two seconds.
	stateTimer = 40;
}

public synchronized void startLevel()
{
	// A mapWidth of 0 means no map is loaded yet, so there is nothing to unload.
	if (TileMap.mapWidth != 0)
		TileMap.unload();
	TileMap.loadMap(level);
	TileMap.createBuffers();
	KeyInput.reset();
	World.loadLevel(level);
	World.hero.updateCamera();
	state = PLAYING;
	redrawMap = true;
	needsRepaint = true;
}

public void run()
{
	while (true)
	{
		long start = System.currentTimeMillis();
		tick();
		repaint();
		serviceRepaints();
		try
		{
			// Aims at 50 ms a frame: a 30 ms tick sleeps 20 ms; a 70 ms tick still sleeps 1 ms.
			Thread.sleep(Math.max(1, 50 - (System.currentTimeMillis() - start)));
		}
		catch(InterruptedException e)
		{
			// Interrupting the thread is the only way out of the loop.
			return;
		}
	}
}

// one frame: the keys, then the world, or the state being shown
public synchronized void tick()
{
	KeyInput.update();
	if (state == PLAYING)
		World.update();
	else if (--stateTimer == 0)
	{
		// Wraps to level 0 after the last; GAME_OVER reloads the same level.
		if (state == LEVEL_COMPLETE)
			level = (level + 1) % World.levels.length;
		startLevel();
	}
	if (pendingSave)
		save();
}

// keeps the level number and the hero's position for the next start
public static void save()
{
	// Cleared first, so a save that fails is not tried again every frame.
	pendingSave = false;
	try
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bytes);
		dos.writeByte(level);
		dos.writeInt(World.hero.posX);
		dos.writeInt(World.hero.posY);
		byte[] data = bytes.toByteArray();
		RecordStore store = RecordStore.openRecordStore("save", true);
		// The first save adds record 1 of a new store; later ones overwrite it.
		if (store.getNumRecords() == 0)
			store.addRecord(data, 0, data.length);
		else
			store.setRecord(1, data, 0, data.length);
		store.closeRecordStore();
	}
	catch(Exception e)
	{
		e.printStackTrace();
	}
}

protected synchronized void paint(Graphics g)
{
	graphics = g;
	TileMap.updateViewport(World.cameraX, World.cameraY, redrawMap);
	redrawMap = false;
	TileMap.render(g, World.cameraX, World.cameraY);
	// Actors and the text draw over the whole 240x320 screen, whatever clip the map left.
	g.setClip(0, 0, 240, 320);
	World.draw(g);
	if (needsRepaint)
	{
		hud = "HP " + World.hero.hitPoints;
		needsRepaint = false;
	}
	g.setColor(0x000000);
	g.fillRect(0, 0, 60, 16);
	g.setColor(0xffffff);
	g.drawString(hud, 2, 1, Graphics.TOP|Graphics.LEFT);
	if (state != PLAYING)
	{
		g.setColor(0x000000);
		g.fillRect(50, 146, 140, 24);
		g.setColor(0xffffff);
		g.drawString(state == GAME_OVER ? "GAME OVER" : "LEVEL COMPLETE", 120, 150, Graphics.TOP|Graphics.HCENTER);
	}
}

protected void keyPressed(int keyCode)
{
	lastKeyCode = keyCode;
	// A press adds its key's bit, and a release removes it.
	KeyInput.emptyKey |= KeyInput.keyCodeToMask(keyCode);
	KeyInput.queueKey(KeyInput.emptyKey);
}

protected void keyReleased(int keyCode)
{
	KeyInput.emptyKey &= ~KeyInput.keyCodeToMask(keyCode);
	KeyInput.queueKey(KeyInput.emptyKey);
}
}
