import javax.microedition.lcdui.Graphics;

/**
* A thing in the level: its position, motion, action, boxes and flags.
* Positions and speeds are in pixels << 8; the position is the middle of the feet.
*/
public class Actor
{
// the top two bits of a flag mask only choose the group: status (1) or running state (01)
public static final int FACES_LEFT = 0x80000001;
/**
 * State bit 0x08000000. animate sets it when the last frame has run its time, and setAction clears
 * it. A looping action sets it again on every pass.
 */
public static final int PLAYED = 0x48000000;
public static final int AIRBORNE = 0x44000000;

/**
 * Gravity adds 0.375 px/frame to the fall speed each frame. The limit is tested before the add, so
 * velY can reach 2047 + 96 = 2143.
 */
public static final int GRAVITY = 96;
public static final int MAX_FALL = 8 << 8;

public int posX, posY, velX, velY, accelX, accelY;
public int statusFlags, stateFlags;
public int classId, animationId = -1, actionId;
public short actionState;
public int frameIndex, frameCounter, stateTimer, subState, prevSubState, waitTimer;
public short hitPoints;
public int pendingDamage, targetId;
public boolean reversed;
public short[] hitBox = new short[4], boxA = new short[4], boxB = new short[4];
public short[] actionParams = new short[10];
public int ledgeY, ledgeX;
public Actor helperActor, linkedActor;

// the level record (class, hero sub-state offered, flags, hit points, three parameters,
// first action, x, y) and its index, or null and -1 for a spawned actor
public short[] record;
public int index = -1;

public void initByClass()
{
	if (record != null)
	{
		statusFlags = getStoredValue(2);
		hitPoints = (short)getStoredValue(3);
		actionId = getStoredValue(7);
		posX = getStoredValue(8) << 8;
		posY = getStoredValue(9) << 8;
	}
	animationId = World.animationTable[classId];
	if (animationId < 0)
		return;
	// Bytes 0-3 are the body box (left, top, right, bottom) and bytes 4-7 the blow box. Both are
	// stored for an actor facing right.
	byte[] box = World.spriteSheets[animationId].boxes;
	for (int i=0;i<4;i++)
		hitBox[i] = box[i];
	if (hasFlag(FACES_LEFT))
		mirror(hitBox);
	setAction(actionId);
}

// plays the current action; a finished one that does not loop leads back to the first action,
// or out of the world for an actor with a wait timer
public void updateByClass()
{
	frameCounter++;
	// PLAYED stays set until the next setAction. A non-looping action is therefore left on the
	// first frame after it ends.
	if (hasFlag(PLAYED) && !World.spriteSheets[animationId].loops(actionId))
	{
		if (waitTimer > 0)
			removeFromWorld(false);
		else
			setAction(record != null ? getStoredValue(7) : 0);
	}
}

// the animation step: an airborne action keeps gravity on; moves to the next frame when the
// current one has been shown long enough
public void animate()
{
	if (animationId < 0)
		return;
	SpriteSheet sheet = World.spriteSheets[animationId];
	if (sheet.airborne(actionId))
		setFlag(AIRBORNE);
	if (frameCounter < sheet.duration(actionId, frameIndex))
		return;
	frameCounter = 0;
	if (frameIndex + 1 < sheet.frameCount(actionId))
		frameIndex++;
	else
	{
		setFlag(PLAYED);
		if (sheet.loops(actionId))
			frameIndex = 0;
	}
}

public void draw(Graphics g)
{
	if (animationId < 0)
		return;
	World.spriteSheets[animationId].drawFrame(g, actionId, frameIndex,
		(posX >> 8) - World.cameraX, (posY >> 8) - World.cameraY, hasFlag(FACES_LEFT));
}

public void setSubState(int newState)
{
	prevSubState = subState;
	subState = newState;
	stateTimer = 0;
}

// starts an action and the speed its data gives, x in the facing direction, with no acceleration
public void setAction(int action)
{
	// actionState is kept equal so Player.updateByClass sees no pending change. PLAYED is cleared
	// so the old action's end is not read as the new one's.
	actionId = action;
	actionState = (short)action;
	frameIndex = 0;
	frameCounter = 0;
	accelX = accelY = 0;
	clearFlag(PLAYED);
	if (animationId < 0)
		return;
	SpriteSheet sheet = World.spriteSheets[animationId];
	velX = facingDirection()*sheet.speedX(action);
	velY = sheet.speedY(action);
}

public void setActionWithOffset(int action, short dx, short dy)
{
	setAction(action);
	nudge(facingDirection()*dx, dy);
}

public int getStoredValue(int key)
{
	return record[key];
}

public boolean hasFlag(int mask)
{
	// Only bits 0-29 are tested or stored in either word. The group bits never reach statusFlags
	// or stateFlags.
	return ((mask < 0 ? statusFlags : stateFlags) & mask & 0x3fffffff) != 0;
}

public void setFlag(int mask)
{
	if (mask < 0)
		statusFlags |= mask & 0x3fffffff;
	else
		stateFlags |= mask & 0x3fffffff;
}

public void clearFlag(int mask)
{
	if (mask < 0)
		statusFlags &= ~(mask & 0x3fffffff);
	else
		stateFlags &= ~(mask & 0x3fffffff);
}

public int facingDirection()
{
	return hasFlag(FACES_LEFT) ? -1 : 1;
}

private static void mirror(short[] box)
{
	// Left becomes minus right, and right becomes minus left. Example: (-5, -20, 7, 0) becomes
	// (-7, -20, 5, 0).
	short left = box[0];
	box[0] = (short)-box[2];
	box[2] = (short)-left;
}

// turns round
public void mirrorBox()
{
	// hitBox is kept mirrored for the current facing, so the flag and the box change together
	// here.
	statusFlags ^= FACES_LEFT & 0x3fffffff;
	mirror(hitBox);
}

public void faceTowards(Actor other)
{
	if ((other.posX < posX) != hasFlag(FACES_LEFT))
		mirrorBox();
}

// whether the other actor is in front
public boolean isApproaching(Actor other)
{
	return (other.posX > posX) != hasFlag(FACES_LEFT);
}

// kind 1: the body box, 2: the blow box; relative to the position
public void copyBox(int kind, short[] out)
{
	if (kind == 1)
	{
		System.arraycopy(hitBox, 0, out, 0, 4);
		return;
	}
	byte[] box = World.spriteSheets[animationId].boxes;
	for (int i=0;i<4;i++)
		out[i] = box[4+i];
	if (hasFlag(FACES_LEFT))
		mirror(out);
}

// the same box in world pixels
public void fillBoxWorld(int kind, short[] out)
{
	copyBox(kind, out);
	out[0] += posX >> 8;
	out[2] += posX >> 8;
	out[1] += posY >> 8;
	out[3] += posY >> 8;
}

// 8: the front edge of the body, 9: the back edge
public int getBoxValue(short edge)
{
	return hitBox[(edge == 8) == hasFlag(FACES_LEFT) ? 0 : 2];
}

// puts the feet on the top of the tile row they are in
public void snapToTile()
{
	int tileHeight = TileMap.tileHeight;
	// Rounds the pixel y up to a multiple of the tile height. With height 16, 37 becomes 48 and 48
	// stays.
	posY = ((posY >> 8) + tileHeight - 1)/tileHeight*tileHeight << 8;
}

// pushes the body out of a solid tile: up out of the ground, sideways out of a wall
public void resolveTileCollision(boolean horizontal, boolean vertical)
{
	// Tests one pixel above the feet. On terrain 1 the feet go to the top of that tile; with
	// height 16, y 40 becomes 39/16*16 = 32.
	if (vertical && TileMap.getTerrainAtPixel(posX, posY - 256) == 1)
		posY = ((posY >> 8) - 1)/TileMap.tileHeight*TileMap.tileHeight << 8;
	if (horizontal)
	{
		// hitBox[1] << 7 is half the top offset in pixels << 8, so the test row is halfway up the
		// body.
		int y = posY + (hitBox[1] << 7);
		int left = posX + (hitBox[0] << 8), right = posX + (hitBox[2] << 8), tileWidth = TileMap.tileWidth << 8;
		// The left edge moves to the next tile boundary. With width 16 and the edge at 100 px, it
		// moves 16 - 4 = 12 px to 112. The right edge ends one pixel before the wall tile.
		if (TileMap.getTerrainAtPixel(left, y) == 1)
			posX += tileWidth - left % tileWidth;
		else if (TileMap.getTerrainAtPixel(right, y) == 1)
			posX -= right % tileWidth + 256;
	}
}

public boolean isSolidTile(int terrain)
{
	return terrain == 1 || (terrain >= 8 && terrain <= 13);
}

public void stepPhysics()
{
	// Position moves by the old speed before acceleration and gravity are added, so new
	// acceleration shows one frame later.
	posX += velX;
	posY += velY;
	velX += accelX;
	velY += accelY;
	if (hasFlag(AIRBORNE) && velY < MAX_FALL)
		velY += GRAVITY;
}

public void stopMotion()
{
	velX = velY = accelX = accelY = 0;
	clearFlag(AIRBORNE);
}

public void nudge(int dx, int dy)
{
	posX += dx << 8;
	posY += dy << 8;
}

public boolean onHitBy(Actor attacker, int damage)
{
	// The result says whether damage was positive, even when the actor has just been removed.
	hitPoints -= damage;
	if (hitPoints <= 0)
	{
		hitPoints = 0;
		removeFromWorld(false);
	}
	return damage > 0;
}

// holds the current frame for longer
public void reduceCooldown(int interval)
{
	frameCounter -= interval;
}

public void setWaitTimer(int frames)
{
	waitTimer = frames;
}

// the new actor faces as this one does, or the other way when flip is set
public Actor spawnActor(int classId, int action, int x, int y, boolean flip)
{
	Actor actor = new Actor();
	actor.classId = classId;
	actor.actionId = action;
	actor.posX = x;
	actor.posY = y;
	if (hasFlag(FACES_LEFT) != flip)
		actor.statusFlags = FACES_LEFT & 0x3fffffff;
	World.add(actor);
	return actor;
}

public void attachChild(int classId)
{
	if (linkedActor == null)
		linkedActor = spawnActor(classId, 0, posX, posY, false);
}

// every caller passes false: the flag has no use here
public void removeFromWorld(boolean unused)
{
	// Clearing the level slot makes getActorByIndex return null. Clearing Player.effect lets a new
	// hit effect be spawned.
	World.actors.removeElement(this);
	if (index >= 0)
		World.levelActors[index] = null;
	if (Player.effect == this)
		Player.effect = null;
}

public Actor getActorByIndex(short index)
{
	return World.levelActors[index];
}

public Actor getOrCreateActor(short index)
{
	Actor actor = World.levelActors[index];
	return actor != null ? actor : World.create(index);
}
}
