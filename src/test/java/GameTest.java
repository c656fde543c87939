/*
 * Plays levels through the game's own methods rather than its thread: start loads a level and
 * ticks once, press and hold send key events around ticks, and the tests check the hero, World,
 * TileMap and painted pixels. The InHost runner boots MicroEmulator's headless host once, with an
 * empty MIDlet, and loads the test class through the host's MIDlet class loader, so the game's
 * classes run against the emulated MIDP. JUnit's methods are then invoked by name on that one
 * instance. The canvas and the game's statics are shared between tests; each test begins with
 * start, which reloads a level and clears the debug switches.
 */
import static org.junit.Assert.*;

import java.lang.reflect.InvocationTargetException;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;

/**
* Plays the game frame by frame in MicroEmulator's headless host, through its keys
*/
@RunWith(GameTest.InHost.class)
public class GameTest
{
	/** Brings up the host's phone; the game's canvas is made by the tests. */
	public static class Host extends MIDlet
	{
		/**
		 * The host needs a MIDlet to start; it does nothing, as the tests make their own canvas.
		 */
		protected void startApp() {}
		protected void pauseApp() {}
		protected void destroyApp(boolean unconditional) {}
	}

	/** Runs each test on an instance loaded by the host's MIDlet class loader, where the game's classes run. */
	public static class InHost extends BlockJUnit4ClassRunner
	{
		/**
		 * Static, so the host boots once per JVM and every test shares its loader and instance.
		 */
		static ClassLoader host;
		static Object tests;

		public InHost(Class<?> tests) throws InitializationError
		{
			super(tests);
		}

		protected Object createTest() throws Exception
		{
			if (host == null)
			{
				// the game's and the tests' classes; JUnit and the host stay with the system class loader
				String classes = System.getProperty("java.class.path").replaceAll("[^" + java.io.File.pathSeparator + "]*\\.jar", "");
				// Jars are stripped from the class path given to the host:
				// "classes:lib/junit.jar:test-classes" becomes "classes::test-classes", leaving
				// only the directories.
				org.microemu.app.Headless.main(new String[] {"--quiet", "--appclasspath", classes, "GameTest$Host"});
				host = org.microemu.app.util.MIDletResourceLoader.classLoader;
			}
			// one instance for all: the tests keep no state of their own
			if (tests == null)
				tests = host.loadClass(getTestClass().getName()).newInstance();
			return tests;
		}

		protected Statement methodInvoker(final FrameworkMethod method, final Object test)
		{
			return new Statement()
			{
				public void evaluate() throws Throwable
				{
					try
					{
						// The method is looked up again on the host-loaded class, because a Method
						// of the system-loaded GameTest cannot be invoked on an instance of a
						// different class of the same name.
						test.getClass().getMethod(method.getName()).invoke(test);
					}
					catch(InvocationTargetException e)
					{
						// Unwrapped, so a failed assertion reports as itself and not as a
						// reflection error.
						throw e.getCause();
					}
				}
			};
		}
	}

	/**
	 * The key codes passed to keyPressed; the trace tests pass '0' and '1' as chars.
	 */
	static final int UP = -1, LEFT = -3, RIGHT = -4, FIRE = -5;

	static GameCanvas game;

	static void start(int level)
	{
		// One canvas for all tests, so the world data is read only once.
		if (game == null)
			game = new GameCanvas(null);
		// Clears debug switches that an earlier test may have left set.
		Trace.traceOn = Trace.showIndices = Trace.suspended = false;
		GameCanvas.level = level;
		game.startLevel();
		// One tick after the load, so the first frame has run before any assertion.
		frames(1);
	}

	static void frames(int count)
	{
		for (int i=0;i<count;i++)
			game.tick();
	}

	static void press(int keyCode)
	{
		game.keyPressed(keyCode);
		// Both events come before the tick: a tap.
		game.keyReleased(keyCode);
		frames(1);
	}

	static void hold(int keyCode, int count)
	{
		game.keyPressed(keyCode);
		// The key is down for count ticks, then one more tick follows the release.
		frames(count);
		game.keyReleased(keyCode);
		frames(1);
	}

	// runs frames until the hero stands (sub-state 0), at most count
	static void untilStanding(int count)
	{
		// Stops early once he stands, then fails if he still is not standing after count frames.
		for (int i=0;i<count && hero().subState != 0;i++)
			frames(1);
		assertEquals(0, hero().subState);
	}

	static Player hero() { return World.hero; }
	static int x() { return hero().posX >> 8; }
	static int y() { return hero().posY >> 8; }

	static void put(int x, int y)
	{
		hero().posX = x << 8;
		hero().posY = y << 8;
		// One tick, so the world and the camera react to the move; the view test relies on this.
		frames(1);
	}

	static int[] paint()
	{
		// An off-screen image of the 240x320 size that paint clips to.
		javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(240, 320);
		game.paint(screen.getGraphics());
		int[] rgb = new int[240*320];
		screen.getRGB(rgb, 0, 240, 0, 0, 240, 320);
		return rgb;
	}

	static int pixel(int[] rgb, int worldX, int worldY)
	{
		// World to screen: with both camera values at 0, world (40, 300) is index 300*240 + 40 =
		// 72040; the mask drops alpha.
		return rgb[(worldY - World.cameraY)*240 + worldX - World.cameraX] & 0xffffff;
	}

	@Test
	public void levelStartsWithBothLayersTheHeroOnTheFloorAndHisHitPoints() throws Exception
	{
		start(0);
		assertEquals(72, TileMap.mapWidth);
		assertEquals(40, x());
		assertEquals(320, y());
		assertEquals(50, hero().hitPoints);
		int[] rgb = paint();
		assertEquals(0x99ddff, pixel(rgb, 100, 250));   // sky, layer 0
		assertEquals(0x885522, pixel(rgb, 100, 330));   // ground, layer 0
		assertEquals(0x22bb22, pixel(rgb, 100, 321));   // grass, layer 1
		assertEquals(0x2244cc, pixel(rgb, 40, 300));    // the hero
		assertEquals(0x000000, rgb[240*8 + 50] & 0xffffff);  // behind the hit points
		TileMap.wrapEnabled = false;   // layer 0 drawn tile by tile, with no off-screen buffer
		rgb = paint();
		TileMap.wrapEnabled = true;
		assertEquals(0x885522, pixel(rgb, 20, 340));
		// a tile set of two palettes of two colours, with one frame of one pixel of colour 1
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
		out.write(new byte[] {1, 4, 2, 0, 4});   // frames, palette bits, palettes, colours
		out.writeLong(0xff000000ff111111L);
		out.writeLong(0xff000000ff222222L);
		out.write(new byte[] {0, 1, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 1});   // one frame of 1x1, its data's offsets, its data
		// The asserts expect the one-pixel frame once in each palette's colour 1, as 4444 shorts:
		// 0xff111111 becomes 0xf111, and 0xff222222 becomes 0xf222.
		short[][] frames = TileSet.load(new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray()))).cacheFrames(false);
		assertEquals((short)0xf111, frames[0][0]);
		assertEquals((short)0xf222, frames[1][0]);
	}

	@Test
	public void aTapBetweenTwoFramesIsNotLost()
	{
		start(0);
		game.keyPressed(FIRE);
		game.keyReleased(FIRE);
		frames(1);
		assertEquals(2, hero().subState);
	}

	@Test
	public void rightWalksAndReleaseStopsLeftTurnsRoundThenWalks()
	{
		start(0);
		hold(RIGHT, 10);
		// Ten frames of walking take him from 40 to 60, and five more idle frames leave him there.
		assertEquals(60, x());
		assertEquals(0, hero().subState);
		frames(5);
		assertEquals(60, x());
		// A tap the other way only turns him.
		press(LEFT);
		assertEquals(-1, hero().facingDirection());
		assertEquals(60, x());
		hold(LEFT, 5);
		assertTrue(x() < 60);
	}

	@Test
	public void upJumpsAndHeLandsOnTheFloor()
	{
		start(0);
		press(UP);
		int top = y();
		// y grows downwards, so top keeps the highest point of the jump.
		for (int i=0;i<60 && hero().subState != 0;i++)
		{
			frames(1);
			top = Math.min(top, y());
		}
		assertEquals(0, hero().subState);
		assertEquals(320, y());
		assertTrue(top < 280);
	}

	@Test
	public void aWallStopsHimAndAJumpAtALedgeClimbsOntoIt()
	{
		start(0);
		hold(RIGHT, 100);
		// The wall stops the walk at x 199.
		assertEquals(199, x());
		press(UP);
		for (int i=0;i<20 && hero().subState != 16;i++)
			frames(1);
		assertEquals(16, hero().subState);
		untilStanding(40);
		assertEquals(272, y());
		assertTrue(x() > 208);
	}

	@Test
	public void offALedgeHeFallsAndLandsThenASlopeCarriesHimUpAndDown()
	{
		start(0);
		// Walks off the ledge at 272; after 12 frames he is falling (sub-state 6) and lands on the
		// floor at 320.
		put(240, 272);
		game.keyPressed(RIGHT);
		frames(12);
		assertEquals(6, hero().subState);
		frames(20);
		assertEquals(320, y());
		int lowest = 0, highest = 999;
		while (x() < 420)
		{
			frames(1);
			highest = Math.min(highest, y());
		}
		// The slope's highest point is 304; past x 430 he is lower again.
		assertEquals(304, highest);
		while (x() < 430)
			frames(1);
		game.keyReleased(RIGHT);
		assertTrue(y() > 304);
	}

	@Test
	public void theViewFollowsTheHeroAndStaysInsideTheMap()
	{
		start(0);
		assertEquals(0, World.cameraX);
		hold(RIGHT, 100);
		assertTrue(x() - World.cameraX > 0 && x() - World.cameraX < 240);
		put(1100, 320);
		// At the right end the camera stops at mapPixelWidth - 240, as setCamera clamps it.
		assertEquals(TileMap.mapPixelWidth - 240, World.cameraX);
		assertTrue(World.cameraY + 320 <= TileMap.mapPixelHeight);
	}

	@Test
	public void aBlowHitsTheEnemyBesideHimAndNothingInTheAir()
	{
		start(0);
		Actor enemy = World.levelActors[1];
		// From the start position the enemy is out of reach and keeps its 30 hit points.
		press(FIRE);
		untilStanding(30);
		assertEquals(30, enemy.hitPoints);
		// From x 92 the blow reaches: 5 damage, the enemy is pushed past x 120 and turns to face
		// the hero.
		put(92, 320);
		press(FIRE);
		frames(6);
		assertEquals(25, enemy.hitPoints);
		assertTrue(enemy.actionId == 1 || enemy.actionId == 0);
		assertTrue(enemy.posX >> 8 > 120);
		assertEquals(-1, enemy.facingDirection());
	}

	@Test
	public void aFullComboCompletesTheLevelAndTheNextOneStarts()
	{
		start(0);
		put(92, 320);
		// At most 12 blows, so a failing combo cannot loop forever.
		for (int i=0;i<12 && GameCanvas.state == GameCanvas.PLAYING;i++)
		{
			press(FIRE);
			frames(4);
		}
		assertEquals(GameCanvas.LEVEL_COMPLETE, GameCanvas.state);
		// The 40 frames of changeState's timer, then level 1 loads (30 tiles wide).
		frames(40);
		assertEquals(GameCanvas.PLAYING, GameCanvas.state);
		assertEquals(1, GameCanvas.level);
		assertEquals(30, TileMap.mapWidth);
		// Completing level 1 gives level 0: the modulo in tick wraps past the last level.
		GameCanvas.changeState(GameCanvas.LEVEL_COMPLETE);
		frames(40);
		assertEquals(0, GameCanvas.level);
	}

	@Test
	public void anEnemyWithNoHitPointsLeftIsGone()
	{
		start(0);
		Actor enemy = World.levelActors[1];
		for (int i=0;i<20 && World.actors.contains(enemy);i++)
		{
			// The enemy is pushed by each blow, so the hero is put 28 px to its left every round.
			put(enemy.posX/256 - 28, 320);
			press(FIRE);
			untilStanding(30);
		}
		assertFalse(World.actors.contains(enemy));
		// removeFromWorld also empties the enemy's slot among the level's actors.
		assertNull(World.levelActors[1]);
	}

	@Test
	public void onTheHazardHeDiesAndTheLevelStartsAgain()
	{
		start(0);
		// Walking on the hazard leaves 0 hit points and action 15; after GAME_OVER the same level
		// reloads with a fresh hero.
		put(440, 320);
		hold(RIGHT, 20);
		assertEquals(0, hero().hitPoints);
		assertEquals(15, hero().actionId);
		for (int i=0;i<80 && GameCanvas.state != GameCanvas.GAME_OVER;i++)
			frames(1);
		assertEquals(GameCanvas.GAME_OVER, GameCanvas.state);
		frames(40);
		assertEquals(GameCanvas.PLAYING, GameCanvas.state);
		assertEquals(50, hero().hitPoints);
		assertEquals(40, x());
	}

	static void releaseOnTheRight(int anchorX)
	{
		// Waits for the swing to reach action 25 more than 20 px right of the anchor, then taps
		// fire to let go.
		frames(12);
		while (!(hero().actionId == 25 && x() > anchorX + 20))
			frames(1);
		press(FIRE);
	}

	@Test
	public void fireUnderAnAnchorSwingsAndLettingGoFliesOnToTheNext()
	{
		start(0);
		put(524, 320);
		press(FIRE);
		// Sub-state 18 swings from the anchor at record 3; letting go near it takes him to the one
		// at record 4.
		assertEquals(18, hero().subState);
		assertSame(World.levelActors[3], Player.targetEntity);
		releaseOnTheRight(536);
		assertEquals(18, hero().subState);
		assertSame(World.levelActors[4], Player.targetEntity);
		releaseOnTheRight(640);
		// After the last anchor he is in sub-state 4, the one UP gives, and lands beyond x 720.
		assertEquals(4, hero().subState);
		untilStanding(60);
		assertEquals(320, y());
		assertTrue(x() > 720);
	}

	@Test
	public void heClimbsOntoTheCrateWalksOnItAndOffIt()
	{
		start(0);
		put(780, 320);
		press(FIRE);
		// Climbing (21) ends on the crate (19) with his feet at 297.
		assertEquals(21, hero().subState);
		frames(20);
		assertEquals(19, hero().subState);
		assertEquals(297, y());
		hold(RIGHT, 30);
		untilStanding(30);
		assertEquals(320, y());
		put(780, 320);
		press(FIRE);
		frames(20);
		press(UP);
		assertEquals(4, hero().subState);
	}

	@Test
	public void inTheSwimZoneTheArrowsMoveHimAndHeComesOutAtItsEdge()
	{
		start(0);
		put(855, 320);
		press(FIRE);
		assertEquals(24, hero().subState);
		frames(12);
		hold(UP, 10);
		assertTrue(y() < 300);
		hold(RIGHT, 30);
		untilStanding(30);
		assertTrue(x() >= 960);
	}

	@Test
	public void atTheSlideSpotHeSlidesWhileForwardIsHeldAndUpJumpsOut()
	{
		start(0);
		put(1010, 320);
		// Fire held as forward is pressed: sliding (7) at 4 pixels a frame while right stays held.
		game.keyPressed(FIRE);
		frames(1);
		game.keyPressed(RIGHT);
		game.keyReleased(FIRE);
		frames(5);
		assertEquals(7, hero().subState);
		assertEquals(4 << 8, hero().velX);
		game.keyReleased(RIGHT);
		frames(1);
		assertEquals(0, hero().subState);
		put(1010, 320);
		game.keyPressed(FIRE);
		frames(1);
		game.keyPressed(RIGHT);
		frames(2);
		press(UP);
		game.keyReleased(RIGHT);
		assertEquals(4, hero().subState);
	}

	@Test
	public void withTraceOnKey0FliesThroughWallsAndDropsHimBack()
	{
		start(0);
		// With trace on, key '0' gives sub-state 15: 13 frames of right reach x 232, past the wall
		// that stops walking at 199.
		Trace.traceOn = true;
		press('0');
		assertEquals(15, hero().subState);
		hold(RIGHT, 13);
		assertEquals(232, x());
		assertTrue(World.cameraX > 0);
		hold(UP, 4);
		press('0');
		untilStanding(60);
		assertEquals(272, y());
	}

	@Test
	public void aQuickSaveIsWhereTheNextStartPutsTheHero() throws Exception
	{
		start(0);
		Trace.traceOn = true;
		put(300, 304);
		// Key '1' asks for a save; the same tick writes it and clears the flag.
		press('1');
		assertFalse(GameCanvas.pendingSave);
		// A new canvas's start reads the record; a second startGame keeps the same thread, and an
		// interrupt ends its loop.
		GameCanvas next = new GameCanvas(null);
		next.startGame();
		java.lang.reflect.Field loop = GameCanvas.class.getDeclaredField("thread");
		loop.setAccessible(true);
		Thread thread = (Thread)loop.get(next);
		next.startGame();
		assertSame(thread, loop.get(next));
		thread.interrupt();
		thread.join();
		assertEquals(300, x());
		assertEquals(304, y());
		// Deleted, so later runs start with no save.
		javax.microedition.rms.RecordStore.deleteRecordStore("save");
	}

	@Test
	public void theDebugViewsDrawTheTerrainCodes()
	{
		start(0);
		put(400, 310);
		Trace.showIndices = true;
		TileMap.updateViewport(World.cameraX, World.cameraY, true);
		int[] square = new int[1];
		// The pixel 4,4 inside tile column 27, row 20, at 16 px a tile, taken modulo the buffer's
		// size since the buffer wraps.
		TileMap.buffer.getRGB(square, 0, 1, (27*16 + 4) % TileMap.bufferWidth, (20*16 + 4) % TileMap.bufferHeight, 1, 1);   // hazard
		assertEquals(0xff0000, square[0] & 0xffffff);
		Trace.showIndices = false;
		Trace.suspended = true;
		int[] rgb = paint();
		assertEquals(0x9f9f9f, pixel(rgb, 100, 250));
		assertEquals(0xaa0000, pixel(rgb, 100, 330));
	}
}
