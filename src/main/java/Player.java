/*
 * Drives the player-controlled actor each frame. updateByClass reads key input and runs the
 * handler for the current sub-state through tickState. It then applies any changed action, moves
 * the actor against the tile map in moveAndCollide, and repositions the camera. Sub-states are
 * entered through setSubState, which picks the opening action and camera default; most handlers
 * advance their action once the animation reports PLAYED. Positions and velocities are fixed-point
 * with 8 fractional bits, so v << 8 turns pixels into position units. The rope-swing geometry, the
 * combo state and the grabbed entity are static, so every Player instance shares them.
 */
import javax.microedition.lcdui.Graphics;

public class Player extends Actor {

    public static int savedSpeedX;
    public static int savedSpeedY;
    public static boolean facingLeft;
    /**
     * Read by idleState, rideState and attackState when key 16384 is pressed: 18 means a target is
     * looked up through actionParams[0], and any other non-zero value is passed straight to
     * setSubState. It is reset to 0 near the end of every updateByClass.
     */
    public static byte pendingAction;
    /**
     * Candidate targets on each side, consulted by interactWith (left first) and chosen by facing
     * in updateInteraction. Both are set to null at the end of every updateByClass, so they only
     * hold for the frame in which they were filled.
     */
    public Actor leftTarget;
    public Actor rightTarget;
    /**
     * Static actor the player stands on or holds; keepGrab drops it once the two body boxes stop
     * overlapping, and climbState and rideState clear it when the player steps off.
     */
    public static Actor grabbedEntity;
    /**
     * World coordinates of the throw target's box corner, recorded by throwState and consumed by
     * draw in sub-state 17, which draws one line and zeroes both; a zero in either skips the line.
     */
    public static int hitX;
    public static int hitY;
    public static Actor targetEntity;
    public static boolean turned;
    /**
     * Rope phase: 1 on entering sub-state 18, counted up to 3 by swingState where the rope length
     * is fixed, 4 while swinging and 5 after letting go.
     */
    public static byte phase;
    /**
     * Swing pivot in position units, taken from targetEntity; draw refreshes it from the target
     * while the rope is shown.
     */
    public static int anchorX;
    public static int anchorY;
    /**
     * Swing arc parameters: swingRange is the full horizontal width, arcHeight the vertical dip,
     * and arcStep and swingStep index easeTable and swingTable.
     */
    public static int swingRange;
    public static int arcHeight;
    public static int arcX;
    public static int arcY;
    public static int arcStep;
    public static int swingStep;
    public static int stateTimer2;
    /**
     * Frames during which hits from other attackers are ignored; onHitBy sets it to 8 on damage
     * and updateByClass counts it down once per frame.
     */
    public static int hitCooldown;
    public static int jumpHold;
    public static int airTime;
    /**
     * Shared hit-effect actor; createHitEffect only spawns one while this is null.
     */
    public static Actor effect = null;
    public static byte fallTimer;
    public int pressCount = 0;
    public int comboTimer;
    /**
     * Key code per combo sequence (row) and step (column); updateButtons reads column buttonStep,
     * which startCombo sets to 1, so column 0 is never polled there.
     */
    public static final int[][] buttonCodes = {{16384,16384,16384,16384},{16384,16384,16384,16384},{16384,2,1}};
    public static final int buttonCount = buttonCodes.length;
    /**
     * Bit i set means combo sequence i can still continue; -1 from startCombo enables every row.
     */
    public static int pendingButtons;
    public static byte buttonStep;
    public static int chosenButton;
    /**
     * Action id for each step of combo sequences 0 and 1; column 0 holds 17 and 27, the opening
     * actions setSubState(2) picks, and tryPressButton reads the column at buttonStep.
     */
    public static final short[][] buttonStates = {
        {17, 18, 20, 21},
        {27, 28, 29, 31}
    };
    /**
     * Target classes with their own row in hitReactions; a class not listed falls back to row 0,
     * and the column comes from the sprite frame's reaction slot.
     */
    public static byte[] reactingClasses = {31,28,11,34};
    public static byte[][] hitReactions = {{0,1,0,2},{0,1,0,2},{0,1,0,2},{7,8,7,9}};
    /**
     * Frame index of the last frame that dealt a blow, so cooldown, reaction and interval are
     * applied once per frame; strikeState resets it to -1 when the strike animation ends.
     */
    public static int lastHit = -1;
    /**
     * Camera request for one frame: low byte is the vertical offset, second byte the horizontal
     * offset, high bits select modes; updateCamera clears it after every use.
     */
    public int cameraFlags;
    /**
     * Fallback offsets used when cameraFlags leaves a byte zero. 1548 is 0x060C (vertical 12,
     * horizontal 6) and 2056 is 0x0808 (8 and 8, no offset), as updateCamera traces.
     */
    public int cameraDefault;
    public static boolean cameraLocked = false;
    /**
     * Horizontal swing curve in 32nds of swingRange over 16 steps: 0 at one end, 32 at the other
     * end on step 8, and 16 (the centre) on steps 4 and 12.
     */
    public static int[] easeTable = {0,1,4,9,16,23,28,31,32,31,28,23,16,9,4,1};
    /**
     * Vertical swing curve in 32nds of arcHeight over 8 steps, peaking on step 4; stepping it
     * alongside easeTable gives two dips per easeTable cycle, at the two centre crossings.
     */
    public static int[] swingTable = {0,2,8,18,32,18,8,2};

    /**
     * Loads stored values 2, 7, 8 and 9 (flags, action, pixel x and y) and resets the jump, air
     * and hit timers. It starts the player idle with 50 hit points and spawns a class-32 helper at
     * the same spot.
     */
    public void initByClass() {
        jumpHold = 0;
        airTime = 0;
        hitCooldown = 0;
        statusFlags = getStoredValue(2);
        posX = getStoredValue(8) << 8;
        posY = getStoredValue(9) << 8;
        animationId = World.animationTable[classId];
        actionId = getStoredValue(7);
        // animationId and actionId are set before the superclass init so that it sees the player's
        // own animation and action.
        super.initByClass();
        waitTimer = 30;
        snapToTile();
        hitPoints = 50;
        setSubState(0);
        helperActor = spawnActor(32,0,posX,posY,false);
    }
    /**
     * Enters a sub-state. It clears the last key code, picks the camera default and resets
     * stateTimer2 to 8, then chooses the opening action for the new state; states without a case
     * keep the current action.
     */
    public void setSubState(int newState) {
        KeyInput.lastCode = 0;
        // Swimming (24) centres the camera; every other state uses the forward-and-up default.
        if(newState != 24)
        cameraDefault = 1548;
        else
        cameraDefault = 2056;
        if(helperActor != null)
        helperActor.hitPoints = 1;
        clearFlag(-2147483584);
        super.setSubState(newState);
        stateTimer2 = 8;
        switch(newState) {
        case 0:
            actionState = 0;
            setAction(actionState);
            break;
        case 1:
            actionState = 1;
            setAction(actionState);
            break;
        case 2:
            // Action 32 is set by idleState just before it enters this state, so the random combo
            // choice is skipped and that action is kept.
            if(actionId == 32) break;
            // Coin toss between combo sequence 0 (opening action 17, startCombo bit 1) and
            // sequence 1 (opening action 27, bit 2).
            if(World.randomInt(0,100) < 50) {
                actionState = 17;
                setAction(actionState);
                startCombo(1);
            } else {
                actionState = 27;
                setAction(actionState);
                startCombo(2);
            }
            break;
        case 4:
            facingLeft = hasFlag(FACES_LEFT);
            savedSpeedX = velX;
            savedSpeedY = accelX;
            actionState = 2;
            setAction(actionState);
            // Lifts the player 4 pixels so the jump does not begin inside the floor.
            posY -= 4 << 8;
            break;
        case 5:
            actionState = 7;
            setAction(actionState);
            break;
        case 6:
            reversed = true;
            actionState = 11;
            setAction(actionState);
            break;
        case 7:
            actionState = 6;
            setAction(actionState);
            break;
        case 16:
            actionState = 8;
            setAction(actionState);
            stopMotion();
            // Hangs the player from the ledge corner recorded by tryGrabLedge. The top of body box
            // 1 goes to ledgeY, and the box edge used for x is chosen by facing.
            copyBox(1,boxB);
            posY = ledgeY - (boxB[1] << 8);
            if(hasFlag(FACES_LEFT))
            posX = ledgeX - (boxB[0] << 8);
            else
            posX = ledgeX - (boxB[2] << 8);
            break;
        case 18:
            // Pins the rope anchor to the target's current position, which swingState and draw
            // rely on.
            anchorX = targetEntity.posX;
            anchorY = targetEntity.posY;
            targetEntity.setAction(1);
            phase = 1;
            actionState = 22;
            setAction(actionState);
            break;
        case 19:
            clearFlag(AIRBORNE);
            if(grabbedEntity != null) {
                // Stands the player relative to the grabbed entity's box 1 value plus 2 pixels and
                // stops vertical motion.
                posY = grabbedEntity.posY + (grabbedEntity.hitBox[1] + 2 << 8);
                accelY = 0;
                velY = 0;
                setActionWithOffset(0,(short)2,(short)-1);
            }
            if(grabbedEntity != null && grabbedEntity.classId == 10)
            break;
            setActionWithOffset(0,(short)2,(short)-1);
            break;
        case 21:
            actionState = 8;
            setAction(actionState);
            break;
        case 24:
            actionState = 54;
            setAction(actionState);
            break;
        }
    }
    /**
     * Per-frame update; later steps depend on this order. actionState is seeded before the
     * handlers so they can change it, the new action is applied before movement, and the frame's
     * targets and pendingAction are discarded last.
     */
    public void updateByClass() {
    if(hitCooldown > 0)
    hitCooldown--;
    if(Trace.traceOn) {
        if(KeyInput.isPressed(32)) {
            GameCanvas.pendingSave = true;
        }
        if(KeyInput.isPressed(16)) {
            hitPoints = 50;
            // Debug toggle between the free-move state 15 and airborne, with hit points refilled.
            setSubState(subState == 15 ? 6 : 15);
            clearFlag(AIRBORNE);
        }
        // In free-move mode only one axis moves per frame, with priority right, left, up, down, at
        // 0x1000 (16 pixels) per frame, and physics and collision are skipped.
        if(subState == 15) {
            // debug free movement
            if(KeyInput.isHeld(8))
            posX += 0x1000;
            else
            if(KeyInput.isHeld(4))
            posX -= 0x1000;
            else
            if(KeyInput.isHeld(1))
            posY -= 0x1000;
            else
            if(KeyInput.isHeld(2))
            posY += 0x1000;
            updateCamera();
            return;
        }
    }
    // While a camera sequence is active, the player freezes whenever the tracked actor's stored
    // value 16398 is 0 or 3.
    if(World.activeCamera >= 0 && (World.trackedActor.getStoredValue(16398) == 0 || World.trackedActor.getStoredValue(16398) == 3))
    return;
    // Kill line below the camera: 320 pixels plus three tile heights, e.g. 368 with 16-pixel
    // tiles.
    int bottomEdge = 40*8 + (TileMap.tileHeight * 3);

    // Falling past the kill line, or scrolling off the left edge below, drains all remaining hit
    // points. Passing the player as attacker lets the damage through any hit cooldown.
    if((World.activeCamera >= 0 || (cameraFlags & 0x80000000) != 0) && (posY >> 8) > World.cameraY + bottomEdge && hitPoints > 0) {
        onHitBy(this,hitPoints);
    }
    if((World.activeCamera >= 0 || (cameraFlags & 0x60000000) != 0) && (posX >> 8) < World.cameraX - (TileMap.tileHeight * 3) && hitPoints > 0) {
        onHitBy(this,hitPoints);
    }
    // Handlers that only assign actionState, such as attackState, rely on this seed and on the
    // comparison below for their action to take effect.
    actionState = (short)actionId;
    updateButtons();
    tickState();
    if(actionState != actionId)
    setAction(actionState);
    // Collision runs only while moving, but stepPhysics runs every frame, so acceleration can
    // build speed from rest.
    if(velX != 0 || velY != 0)
    moveAndCollide();
    stepPhysics();
    pendingAction = 0;
    updateCamera();
    leftTarget = null;
    rightTarget = null;
    }
    /**
     * Returns whether the grab still holds, using body boxes (index 1) of both actors, and forgets
     * the grabbed entity as soon as they separate.
     */
    public boolean keepGrab() {
        if(grabbedEntity != null) {
            fillBoxWorld(1,boxA);
            grabbedEntity.fillBoxWorld(1,boxB);
            if(!World.boxesOverlap(boxA,boxB)) {
                grabbedEntity = null;
                return false;
            }
            return true;
        } else {
        return false;
    }
    }
    /**
     * Picks box value 8 or 9 for each actor depending on whether it is approaching the other, then
     * measures with edgeDistance.
     */
    public int distanceTo(Actor other) {
        short edge = isApproaching(other) ? (short)8 : (short)9;
        short otherEdge = other.isApproaching(this) ? (short)8 : (short)9;
        return edgeDistance(edge,other,otherEdge);
    }
    public int edgeDistance(short edge,Actor other,short otherEdge) {
        // Result is the other actor's x shifted by the difference of the two chosen box values in
        // pixels, so it is a position, not a plain gap.
        return other.posX + (other.getBoxValue(otherEdge) - getBoxValue(edge) << 8);
    }
    /**
     * Dispatches on subState; states without a case (such as 13 and 15) do nothing here, though
     * movement and camera still run in updateByClass.
     */
    public void tickState() {
        if(subState == 0)
        clearFlag(AIRBORNE);
        stateTimer++;
        frameCounter++;
        switch(subState) {
        case 0:
            idleState();
            break;
        case 1:
            walkState();
            break;
        case 2:
            strikeState();
            break;
        case 4:
            jumpState();
            break;
        case 5:
            // Sub-state 5 just waits for its animation to end and then returns to idle.
            if(hasFlag(PLAYED)) {
                setSubState(0);
                break;
            }
            break;
        case 6:
            airborneState();
            break;
        case 7:
            slideState();
            break;
        case 8:
            hurtState();
            break;
        case 12:
            attackState();
            break;
        case 16:
            ledgeState();
            break;
        case 17:
            throwState();
            break;
        case 18:
            swingState();
            break;
        case 19:
            rideState();
            break;
        case 20:
            releaseGrab();
            break;
        case 21:
            climbState();
            break;
        case 23:
            fallState();
            break;
        case 24:
            swimState();
            break;
        }
    }
    /**
     * Idle input has priority: forward key walks, backward key turns in place, jump key jumps,
     * action key interacts or strikes.
     */
    public void idleState() {
        // buttonFor(true) is the key in the facing direction, so facing left it is key 4 and
        // facing right key 8.
        if(KeyInput.isPressed(buttonFor(true)) || KeyInput.isHeld(buttonFor(true))) {
            setSubState(1);
            return;
    } else
        if(KeyInput.isPressed(buttonFor(false)) || KeyInput.isHeld(buttonFor(false))) {
            mirrorBox();
            return;
    } else
        if((KeyInput.isPressed(1 | opposingButtonFor(true)))) {
            setSubState(4);
            return;
    } else
        if(KeyInput.isPressed(16384)) {
            if(pendingAction != 0) {
                if(pendingAction == 18) {
                    // A pending rope or throw target is found by the index in actionParams[0].
                    // Class 8 with action 3 or lower is swung on, class 8 with action 4 or class
                    // 24 with action 3 is thrown, and class 24 with action 0 is struck with action
                    // 32. A target matching none of these leaves the player idle.
                    targetEntity = getActorByIndex(actionParams[0]);
                    if(targetEntity != null) {
                        if(targetEntity.classId == 8 && targetEntity.actionId <= 3)
                            setSubState(18);
                        else
                        if(targetEntity.classId == 8 && targetEntity.actionId == 4)
                            setSubState(17);
                        else
                        if(targetEntity.classId == 24 && targetEntity.actionId == 3)
                            setSubState(17);
                        else
                        if(targetEntity.classId == 24 && targetEntity.actionId == 0) {
                            actionState = 32;
                            setAction(actionState);
                            setSubState(2);
                        }
                    } else
                        setSubState(2);
                    } else
                        setSubState(pendingAction);
                    } else
                        setSubState(2);
                    }
    }
    public void walkState() {
        if((KeyInput.isPressed(opposingButtonFor(true)))) {
            setSubState(4);
            return;
    } else
        if(!KeyInput.isHeld(buttonFor(true))) {
            setSubState(0);
            return;
        }
    }
    public void releaseGrab() {
        // Key 12 covers both direction keys 4 and 8; releasing them or pressing backward lets go,
        // restoring the grabbed actor's action from its actionParams[0] and stopping it.
        if(!KeyInput.isHeld(12) || KeyInput.isHeld(buttonFor(false))) {
            if(grabbedEntity != null) {
                grabbedEntity.setAction(grabbedEntity.actionParams[0]);
                grabbedEntity.velX = grabbedEntity.accelX = 0;
            }
            setSubState(0);
        }
    }
    public void climbState() {
        int scanX;
        // Climb sequence: action 8 plays out, 9 switches to the airborne action 10, and 10 checks
        // the feet row for solid ground.
        switch(actionId) {
        case 8:
            if(hasFlag(PLAYED)) {
                actionState = 9;
                setAction(actionState);
            }
            break;
        case 9:
            setFlag(AIRBORNE);
            actionState = 10;
            setAction(actionState);
            break;
        case 10:
            // Scans the feet row from the left box edge to the right in steps of one tile width.
            int feetY = posY + (hitBox[1] << 8);
            for(scanX = posX + (hitBox[0] << 8); scanX < posX + (hitBox[2] << 8); scanX += TileMap.tileWidth << 8) {
            if(isSolidTile(TileMap.getTerrainAtPixel(scanX,feetY))) {
                // On solid ground the player is placed just beside the grabbed entity on the side
                // it faces (4 pixels clear), the grab is dropped and the player becomes airborne.
                if(facingDirection() == -1)
                posX = grabbedEntity.posX + (grabbedEntity.hitBox[2] - hitBox[0] + 4 << 8);
                else
                posX = grabbedEntity.posX + (grabbedEntity.hitBox[0] - hitBox[2] - 4 << 8);
                posY = grabbedEntity.posY;
                grabbedEntity = null;
                setSubState(6);
                snapToTile();
                accelX = 0; velX = 0;
                break;
            }
            }
            if(hasFlag(PLAYED)) {
                setActionWithOffset(0,(short)2,(short)-1);
                setSubState(19);
            }
            break;
    }
    }
    public void rideState() {
        // Riding rules in priority order: losing the carrier drops to airborne, a running action
        // 17 keeps hitting with 5 damage, direction keys walk or turn, key 97 jumps off, and the
        // action key interacts or strikes.
        if(grabbedEntity == null && actionId != 12 && actionId != 15 && subState != 24)
        setSubState(6);
        else
        if(actionId == 17 && !hasFlag(PLAYED))
        interactWith(5);
        else
        if(KeyInput.isHeld(12)) {
            // Forward walks on the carrier, backward turns, and with neither the carrier's
            // horizontal speed is added to the player's.
            if(KeyInput.isPressed(buttonFor(true)) || KeyInput.isHeld(buttonFor(true))) {
                actionState = 1;
                if(actionState != actionId)
                setAction(actionState);
            } else
            if(KeyInput.isPressed(buttonFor(false)) || KeyInput.isHeld(buttonFor(false)))
            mirrorBox(); else
            if(grabbedEntity != null)
            velX += grabbedEntity.velX;
            } else
        if(KeyInput.isPressed(97)) {
            setSubState(4);
            grabbedEntity = null;
        } else
        if(KeyInput.isPressed(16384)) {
            // Same target rules as idleState except class 24 with action 0, which is not handled
            // here.
            if(pendingAction != 0) {
                if(pendingAction == 18) {
                    targetEntity = getActorByIndex(actionParams[0]);
                    if(targetEntity != null) {
                        if(targetEntity.classId == 8 && targetEntity.actionId <= 3)
                        setSubState(18); else
                        if(targetEntity.classId == 8 && targetEntity.actionId == 4)
                        setSubState(17); else
                        if(targetEntity.classId == 24 && targetEntity.actionId == 3)
                        setSubState(17);
                    } else
                    setSubState(2);
                } else
                setSubState(pendingAction);
            } else {
                // With no pending action the player strikes while keeping pace with the carrier.
                actionState = 17;
                setAction(actionState);
                if(grabbedEntity != null)
                velX = grabbedEntity.velX;
            }
        } else
        if(actionId == 12) {
        // Action 12 returns to standing once its animation ends.
        if(hasFlag(PLAYED)) {
            actionState = 0;
            setAction(actionState);
            if(grabbedEntity != null)
            velX = grabbedEntity.velX;
        }
        } else {
        // Otherwise the player stands and takes the carrier's speed each frame.
        actionState = 0;
        setAction(actionState);
        velX = grabbedEntity.velX;
    }
    }
    public void slideState() {
        if((KeyInput.isPressed(1 | opposingButtonFor(true)))) {
            setSubState(4);
            return;
    } else
        if(!KeyInput.isHeld(buttonFor(true))) {
            setSubState(0);
            return;
    }
    // At 10 pixels per frame or more the slide speed is reset to exactly 10 pixels, with the sign
    // opposite facingDirection().
    if(Math.abs(velX) >= 10 << 8) {
        velX = facingDirection() == -1 ? 10 << 8 : -(10 << 8);
    }
    }
    public void swimState() {
        switch(actionId) {
        case 52:
            // Left and right thrust at 128 units (half a pixel per frame per frame); holding the
            // backward key also turns and clears the bits of mask 1107296256. Without input, drag
            // of a sixteenth of the speed applies above 1 pixel per frame, e.g. velX 1024 gives
            // accelX -64.
            if(KeyInput.isHeld(4) /* LEFT */) {
                if(KeyInput.isHeld(buttonFor(false))) {
                    mirrorBox();
                    clearFlag(1107296256);
                }
                accelX = -128;
            } else
            if(KeyInput.isHeld(8) /* RIGHT */) {
                if(KeyInput.isHeld(buttonFor(false))) {
                    mirrorBox();
                    clearFlag(1107296256);
                }
                accelX = 128;
            } else
            if(velX < -256 || velX > 256)
            accelX = -velX >> 4;
            // Horizontal and vertical swim speeds are each clamped to 8 pixels per frame.
            if(velX > 8 << 8)
            velX = 8 << 8;
            if(velX < -(8 << 8))
            velX = -(8 << 8);
            // Up and down thrust at 128 units. Otherwise drag applies above 2 pixels per frame,
            // and below that the player sinks at 128.
            if(KeyInput.isHeld(1) /* UP */)
            accelY = -128; else
            if(KeyInput.isHeld(2) /* DOWN */)
            accelY = 128; else
            if(velY < -512 || velY > 512)
            accelY = -velY >> 4; else
            accelY = 128;
            if(velY > 8 << 8)
            velY = 8 << 8;
            if(velY < -(8 << 8))
            velY = -(8 << 8);
            break;
        case 53:
            if(hasFlag(PLAYED)) {
                actionState = 52;
                setAction(actionState);
            }
            break;
        case 54:
            if(hasFlag(PLAYED)) {
                // Action 54 is the dive-in action set by setSubState(24); once it ends the linked
                // actor is removed and regular swimming (52) starts.
                if(linkedActor != null) {
                    linkedActor.removeFromWorld(false);
                    linkedActor = null;
                }
                actionState = 52;
                setAction(actionState);
            }
            break;
        // Action 55 is set by moveAndCollide when terrain 2 is touched while swimming; its end
        // returns to idle.
        case 55:
            if(hasFlag(PLAYED))
            setSubState(0);
            break;
    }
    }
    /**
     * Spawns a class-12 effect actor once while effect is null: variant 1 for action 21, variant 2
     * for action 17.
     */
    public void createHitEffect() {
        if(actionId == 21) {
            if(effect == null) {
                // hitBox[1] << 7 is half that value in position units, so the effect appears half
                // the box offset from the origin.
                effect = spawnActor(12,1,posX,posY + (hitBox[1] << 7),false);
                effect.setWaitTimer(99);
            }
        } else if(actionId == 17) {
            if(effect == null) {
                fillBoxWorld(2,boxA);
                // (a + b) << 7 is the midpoint of a and b in position units, centring the effect
                // on attack box 2.
                effect = spawnActor(12,2,boxA[0] + boxA[2] << 7,boxA[1] + boxA[3] << 7,false);
                effect.setWaitTimer(99);
            }
        }
    }
    /**
     * Opens a 10-frame window for the combo sequences whose bits are in comboFlags, polling from
     * step 1.
     */
    public void startCombo(int comboFlags) {
        pendingButtons = 0;
        comboTimer = 10;
        chosenButton = -1;
        if(comboFlags == -1)
        pendingButtons = -1; else
        pendingButtons |= comboFlags;
        buttonStep = 1;
    }
    /**
     * While the window is open, takes the first enabled sequence whose key for the current step is
     * pressed. It drops the other enabled sequences whose key for that step is not also pressed,
     * then stops polling by setting comboTimer to -1.
     */
    public void updateButtons() {
        if(comboTimer <= 0)
        return;
        comboTimer--;
        // Example: with pendingButtons 1 and buttonStep 1, pressing key 16384 selects sequence 0.
        for(int i = 0; i < buttonCount; i++) {
            if((pendingButtons & (1 << i)) != 0) {
                if(KeyInput.isPressed(buttonCodes[i][buttonStep])) {
                    chosenButton = i;
                    // drop every other pending sequence whose button is not pressed too
                    for(int index = 0; index < buttonCount; index++) {
                        if(i != index && (pendingButtons & (1 << index)) != 0) {
                            if(!KeyInput.isPressed(buttonCodes[index][buttonStep]))
                            pendingButtons &= ~(1 << index);
                        }
                    }
                    comboTimer = -1;
                    return;
                }
            }
        }
    }
    /**
     * Continues a combo only if a key was chosen and the hit flag 1073872896 set by
     * updateInteraction is present, so the next step needs a landed blow.
     */
    public boolean tryPressButton() {
        if(chosenButton < 0)
        return false;
        if(hasFlag(1073872896)) {
        // Example: sequence 0 at step 1 plays action 18, reopens the window and moves to step 2.
        actionState = buttonStates[chosenButton][buttonStep];
        setAction(actionState);
        comboTimer = 10;
        buttonStep++;
        // Past the last column the sequence's bit is cleared, ending it.
        if(buttonStep >= buttonStates[chosenButton].length)
        pendingButtons &= ~(1 << chosenButton);
        chosenButton = -1;
        return true;
        } else
        return false;
    }
    /**
     * Applies the blow of the current sprite frame to the target on the facing side: damage, push
     * along facing, cooldown interval and reaction slot all come from the sprite sheet.
     */
    private void updateInteraction() {
        Actor target;
        int damage;
        int delta;
        int interval;
        int reactionSlot;
        target = (hasFlag(FACES_LEFT) ? leftTarget : rightTarget);
        if(animationId < 0 || target == null) {
        return;
    } else {
        SpriteSheet sprites = World.spriteSheets[animationId];
        if(sprites.hasBlow(actionId,frameIndex)) {
            damage = sprites.frameDamage(actionId,frameIndex);
            delta = facingDirection() * sprites.framePush(actionId,frameIndex);
            interval = sprites.frameInterval(actionId,frameIndex);
            reactionSlot = sprites.frameReaction(actionId,frameIndex);
            // A frame that already registered (lastHit) keeps counting as a hit without dealing
            // damage again.
            if(lastHit == frameIndex || interactWith(damage)) {
                // Class 34 only counts as hit in its sub-states 4 and 5; any other class counts
                // whenever damage landed.
                if((target.classId == 34 && (target.subState == 4 || target.subState == 5)))
                setFlag(1073872896); else
                if(target.classId != 34)
                setFlag(1073872896);
            }
            // The attacker is pushed every frame of a connected blow, but its cooldown is reduced
            // only once per frame.
            if(hasFlag(1073872896)) {
            nudge(delta,0);
            if(lastHit != frameIndex)
            reduceCooldown(interval);
            if(target != null && target.hitPoints > 0) {
                // Only target classes with bit 1 in World.actorFlags react. The reaction action,
                // cooldown reduction and turn toward the player happen once per frame, while the
                // push repeats every update.
                if(0 != (1 & World.actorFlags[target.classId])) {
                    if(lastHit != frameIndex) {
                    int classIndex = 0;
                    for(int index = 0; index < reactingClasses.length; index++)
                    if(target.classId == reactingClasses[index]) {
                        classIndex = index;
                        break;
                    }
                    target.setAction(hitReactions[classIndex][reactionSlot]);
                    target.reduceCooldown(interval);
                    target.faceTowards(this);
                    }
                    target.nudge(delta,0);
                }
            }
            lastHit = frameIndex;
            }
        }
        }
    }
    /**
     * When the strike animation ends the combo is tried. Without it the player drops to airborne
     * if not on a solid tile, else idles. Either way the hit flag and lastHit are cleared for the
     * next blow.
     */
    public void strikeState() {
        if(hasFlag(PLAYED)) {
            if(!tryPressButton()) {
                if(!isSolidTile(TileMap.getTerrainAtPixel(posX,posY)) && subState != 19)
                setSubState(6);
                else
                setSubState(0);
            }
            clearFlag(1073872896);
            lastHit = -1;
            // Ending action 21 or 31 completes the level.
            if(actionId == 21 || actionId == 31)
            GameCanvas.changeState(GameCanvas.LEVEL_COMPLETE);
        }
        updateInteraction();
    }
    /**
     * Removes the actor from the world and counts fallTimer down.
     */
    public void fallState() {
        removeFromWorld(false);
        fallTimer--;
    }
    public void airborneState() {}
    /**
     * Throws the actor referenced by actionParams[0] if it is one of the listed class and action
     * pairs and the player is approaching it.
     */
    public void throwState() {
        Actor actor = getOrCreateActor(actionParams[0]);
        if((actor != null && (actor.classId == 6 && actor.actionId == 12 ||
        actor.classId == 23 && actor.actionId == 12 ||
        actor.classId == 24 && actor.actionId == 3 ||
        actor.classId == 8 && actor.actionId == 4)) &&
        isApproaching(actor)) {
            actionState = 26;
            if(actionState != actionId)
            setAction(actionState);
            // The attack box corner is stored so draw can show a line to the target.
            actor.fillBoxWorld(2,boxA);
            hitX = boxA[0];
            hitY = boxA[1];
            // When the throw animation ends the linked actor is removed and the target is
            // launched: classes 6 and 23 with action 13, class 8 with action 5, each made
            // airborne. Class 24 instead enters its sub-state 2 with action 5.
            if(hasFlag(PLAYED))
            if(actor.classId == 6 ||
            actor.classId == 22 ||
            actor.classId == 23) {
                linkedActor.removeFromWorld(false);
                linkedActor = null;
                actor.setAction(13);
                actor.setFlag(AIRBORNE);
            } else
            if(actor.classId == 8) {
                linkedActor.removeFromWorld(false);
                linkedActor = null;
                actor.setAction(5);
                actor.setFlag(AIRBORNE);
            } else
            if(actor.classId == 24) {
                linkedActor.removeFromWorld(false);
                linkedActor = null;
                actor.setSubState(2);
                actor.setAction(5);
            }
        }
        // After the animation, throwing class 24 returns to the previous sub-state; anything else
        // returns to idle.
        if(hasFlag(PLAYED))
        if(actor != null && actor.classId == 24)
        setSubState(prevSubState);
        else
        setSubState(0);
    }
    /**
     * Rope swing in three stages: action 22 plays the throw and then switches to 25, the rope is
     * tightened once, then the player follows the arc until released.
     */
    public void swingState() {
        if(actionId == 22) {
            if(hasFlag(PLAYED)) {
                actionState = 25;
                setAction(actionState);
            }
    } else {
        // phase climbs by one per frame from 1, so the arc is set up on the frame it reaches 3 and
        // swinging starts at 4.
        if(phase < 3) {
            phase++;
            if(phase == 3) {
                // pull the player onto the rope length before the swing starts
                int y = posY - (25 << 8);
            // Blends x and the hand point (25 pixels above posY) with the anchor using weights
            // factor/256 and (256 - factor)/256. factor is (60 << 16) over World.distance from the
            // hand to the anchor, so a larger distance gives a smaller factor and a stronger pull.
            int factor = (60 << 16) / World.distance(anchorX - posX,anchorY - y);
            posX = (posX * factor + anchorX * (0x100 - factor)) >> 8;
            y = (y * factor + anchorY * (0x100 - factor)) >> 8;
            posY = y + (25 << 8);
            arcX = posX;
            arcY = posY;
            // The arc is twice the horizontal offset from the anchor and centred on it. When the
            // player is right of the anchor the range is made positive and the swing starts at
            // step 8, where easeTable is 32, so the first frame lands on the current x.
            swingRange = anchorX - posX << 1;
            if(swingRange < 0) {
                swingRange = -swingRange;
                arcX -= swingRange;
                arcStep = 8;
            } else
            arcStep = 0;
            // Dip is half the gap between the hand and 60 pixels below the anchor.
            arcHeight = anchorY + (60 << 8) - y >> 1;
            swingStep = 0;
            phase = 4;
            turned = false;
            }
    } else
        if(phase != 5) {
        // Keys 16387 (16384, 2 and 1 combined) let go anywhere. Key 32 while left of the target or
        // 64 while right also lets go, except at the bottom (action 24).
        if(KeyInput.isPressed(16387) ||
        (actionId != 24 && ((KeyInput.isPressed(32) && posX < targetEntity.posX) ||
        (KeyInput.isPressed(64) && posX > targetEntity.posX)))) {
        targetId = -1;
        // Letting go at the bottom simply falls; elsewhere the rope chain is followed to the next
        // target.
        if(actionId == 24)
        setSubState(6);
        else {
        aimAt(targetEntity);
        // If the chain has a next target and action 25 is showing, a new swing starts on it;
        // setSubState(18) takes the new anchor from targetEntity.
        if(targetEntity != null && actionId == 25) {
            setAction(23);
            setSubState(18);
            return;
        } else
        if(actionId == 23) {
            // Letting go during action 23 flips facing before the jump.
            if(facingDirection() == -1)
            clearFlag(FACES_LEFT); else
            setFlag(FACES_LEFT);
        }
        setSubState(4);
        actionState = 3;
        setAction(actionState);
        phase = 5;
        }
    } else {
        // The first time the swing reaches its centre (step 4), it switches to a fixed arc 120
        // pixels wide with a 5-pixel dip, centred under the anchor.
        if(!turned && arcStep == 4) {
            arcX = anchorX - (60 << 8);
            arcY = (anchorY + (50 << 8)) + (25 << 8);
            swingRange = (120 << 8);
            arcHeight = 5 << 8;
            turned = true;
        }
        if(swingRange != 0 || arcHeight != 0) {
        arcX = anchorX - (swingRange >> 1);
        arcY = (anchorY + (60 << 8)) + (25 << 8) - arcHeight;
        // Example: range 120 pixels at step 8 puts x at anchorX + 60 pixels; at step 4 or 12,
        // easeTable is 16 and x equals anchorX.
        posX = arcX + ((swingRange * easeTable[arcStep]) >> 5);
        posY = arcY + ((arcHeight * swingTable[swingStep]) >> 5);
        // Both steps wrap independently; 16 and 8 entries keep the lowest point (swingTable 32) on
        // the centre crossings.
        if(++arcStep >= easeTable.length)
        arcStep = 0;
        if(++swingStep >= swingTable.length)
        swingStep = 0;
        }
        // Horizontal offset from the anchor in pixels; within 30 pixels the bottom action 24 is
        // shown, otherwise 23 or 25 depending on side and facing.
        int distance = (posX - anchorX) >> 8;
        if(Math.abs(distance) < 30) {
            actionState = 24;
            setAction(actionState);
            targetId = -1;
        } else
        if(distance > 0) {
            if(hasFlag(FACES_LEFT)) {
                actionState = 23;
                setAction(actionState);
                targetId = -1;
            } else {
                actionState = 25;
                setAction(actionState);
                attachChild(9);
            }
    } else
        if(hasFlag(FACES_LEFT)) {
            actionState = 25;
            setAction(actionState);
            attachChild(9);
        } else {
        actionState = 23;
        setAction(actionState);
        targetId = -1;
        }
        }
    }
        // Every swinging frame hits overlapping targets with 1000 damage.
        interactWith(1000);
    }

    }
    /**
     * Moves the rope target to the actor indexed by target.actionParams[0]; -1 ends the chain and
     * leaves targetEntity null.
     */
    private void aimAt(Actor target) {
        short id = target.actionParams[0];
        if(id == -1) {
        targetEntity = null;
        return;
    }
    targetEntity = getActorByIndex(id);
    }
    /**
     * Jump-attack actions; most branches only assign actionState, which updateByClass applies
     * after tickState.
     */
    public void attackState() {
        switch(actionId) {
        case 33:
            if(hasFlag(PLAYED))
            actionState = 34;
            break;
        case 34:
            if(hasFlag(PLAYED)) {
                // After action 34, the player falls with action 4 and reversed set.
                actionState = 4;
                reversed = true;
            }
            break;
        case 35:
        case 38:
        case 45:
            // During actions 35, 38 and 45 the action key can start a swing on a pending rope
            // target.
            if(KeyInput.isPressed(16384)) {
                if(pendingAction == 18) {
                    targetEntity = getOrCreateActor(actionParams[0]);
                    if(targetEntity != null) {
                        actionState = 1;
                        setAction(actionState);
                        setSubState(18);
                    }
                }
        } else {
        // Once rising stops (velY >= 0) the falling action 38 takes over.
        if(velY >= 0) {
            setFlag(AIRBORNE);
            actionState = 38;
        }
        // Right turns to face right and moves 3 pixels per frame when actionParams[2] is positive;
        // left moves under the same condition but does not turn.
        if(KeyInput.isHeld(8) /* RIGHT */) {
            if(hasFlag(FACES_LEFT))
            mirrorBox();
            if(actionParams[2] > 0)velX = 3 << 8;
        } else
        if(KeyInput.isHeld(4) /* LEFT */ && actionParams[2] > 0)velX = -(3 << 8);
    }
        break;
        case 36:
        case 37:
        case 39:
            if(velY >= 0)
            actionState = 38;
        break;
        case 40:
            if(hasFlag(PLAYED)) {
                setFlag(AIRBORNE);
                // Action 40 hands over to the action stored in actionParams[9].
                actionState = actionParams[9];
                setAction(actionState);
            }
            break;
    }
    }
    /**
     * Ledge climb: actions 8, 9 and 10 play in turn with motion stopped. When 10 ends the player
     * stands on the ledge 12 pixels inward from the corner and idles.
     */
    public void ledgeState() {
        switch(actionId) {
        case 8:
            if(hasFlag(PLAYED)) {
                actionState = 9;
                setAction(actionState);
                stopMotion();
            }
            break;
        case 9:
            if(hasFlag(PLAYED)) {
                actionState = 10;
                setAction(actionState);
                stopMotion();
            }
            break;
        case 10:
            if(hasFlag(PLAYED)) {
                copyBox(1,boxB);
                if(hasFlag(FACES_LEFT))
                posX = ledgeX + (boxB[0] / 2 - 1 << 8);
                else
                posX = ledgeX + (boxB[2] / 2 + 1 << 8);
                posY = ledgeY;
                posX += (hasFlag(FACES_LEFT) ? -(12 << 8) : 12 << 8);
                setSubState(0);
            }
            break;
        }
        // Every ledge frame hits overlapping targets with damage equal to the player's own hit
        // points.
        interactWith(hitPoints);
    }
    /**
     * Action 2 is the take-off set by setSubState(4); it becomes the rising action 3, which
     * becomes the falling action 4 once velY is no longer negative. Landing is handled in
     * moveAndCollide.
     */
    public void jumpState() {
        switch(actionId) {
        case 2:
            if(hasFlag(PLAYED)) {
                setFlag(AIRBORNE);
                actionState = 3;
                setAction(actionState);
                reversed = true;
                stateTimer = 0;
            }
            break;
        case 3:
            if(velY >= 0) {
                setFlag(AIRBORNE);
                actionState = 4;
                setAction(actionState);
            }
            break;
    }
    }
    public void hurtState() {
        // Switches on actionState, which updateByClass copied from actionId this frame.
        switch(actionState) {
        case 12:
            // After the flinch (12) the player idles, or falls if reversed was set before the hit.
            if(hasFlag(PLAYED)) {
                if(!reversed)
                setSubState(0); else
                setSubState(6);
            }
            break;
        case 15:
            if(hasFlag(PLAYED)) {
                // After the death action (15) the player is snapped to a tile unless the previous
                // state was riding, then the game-over state starts.
                if(prevSubState != 19)
                snapToTile();
                setFlag(-2147483616);
                GameCanvas.changeState(GameCanvas.GAME_OVER);
            }
            break;
        }
    }
    /**
     * Applies damage (doubled when GameCanvas.doubleDamage is set), starts the 8-frame hit
     * cooldown and chooses a flinch or death action. It returns whether damage was positive.
     */
    public boolean onHitBy(Actor attacker,int damage) {
        int wasThrown;
        if(GameCanvas.doubleDamage) {
            damage *= 2;
        }
        pendingDamage = 1;
        wasThrown = 0;
        // During the cooldown every attacker except the player itself is ignored; a null attacker
        // is ignored too.
        if(hitCooldown > 0 && attacker != this)
        return false;
        // In sub-state 5 damage is applied but a surviving player gets no flinch or state change.
        if(subState == 5)
        wasThrown = 1;
        // Example: 10 damage with doubleDamage takes 50 hit points to 30; anything past zero is
        // clamped to 0.
        if(damage > 0) {
            hitCooldown = 8;
            hitPoints -= damage;
            if(hitPoints < 0)
            hitPoints = 0;
            GameCanvas.needsRepaint = true;
        }
        actionState = (short)actionId;
        if(hitPoints > 0) {
        if(wasThrown != 0) {
            return damage > 0;
        }
        if(reversed) {
            actionState = 12;
            setAction(actionState);
        } else {
            actionState = 12;
            setAction(actionState);
        }
    } else {
        // Death: action 15, airborne, pendingDamage -1 and mask 1107296256 set.
        actionState = 15;
        setFlag(AIRBORNE);
        pendingDamage = -1;
        setFlag(1107296256);
    }
    if(hitPoints <= 0)
    setActionWithOffset(actionState,(short)-1,(short)3);
    else
    setAction(actionState);
        // setSubState(8) may change reversed, so it is saved and restored for hurtState to read. A
        // living rider that is not reversed stays in sub-state 19.
        boolean wasReversed = reversed;
    if(subState != 19 || hitPoints <= 0 || reversed)
    setSubState(8);
    reversed = wasReversed;
    return damage > 0;
    }
    /**
     * Key in the requested direction relative to facing: true gives 8 when facing right and 4 when
     * facing left, false the reverse.
     */
    public int buttonFor(boolean right) {
        return right ^ hasFlag(FACES_LEFT) ? 8 : 4;
    }
    /**
     * Same facing rule as buttonFor with codes 64 and 32.
     */
    public int opposingButtonFor(boolean right) {
        return(right != hasFlag(FACES_LEFT)) ? 64 : 32;
    }
    /**
     * Recomputes the camera target from posX and posY and hands it to World.setCamera, unless
     * cameraLocked is set.
     */
    public void updateCamera() {
        int targetY;
    if(cameraLocked)
    return;
    int flags = cameraFlags & ~0xffffff;
    // fill in the default vertical and horizontal offsets unless only low bits were requested
    if(cameraFlags == 0 || flags != 0) {
    // Example with cameraFlags 0 and default 1548: flags becomes 0x060C, so targetY is posY - 80
    // pixels and the horizontal lead is ((0x600 - 0x800) >> 8) * 15 = -30, negated to 30 when
    // facing left.
    flags = flags |
    ((cameraFlags & 0xff) != 0 ? cameraFlags : cameraDefault) & 0xff |
    ((cameraFlags & 0xff00) != 0 ? cameraFlags : cameraDefault) & 0xff00;
    } else
    flags = cameraFlags;
    // Bit 0x2000000 pins the vertical target to World.cameraFloor; bit 0x80000000 only caps it
    // there.
    if((flags & ~0xffffff & 0x2000000) != 0)
    targetY = World.cameraFloor; else
    {
    targetY = (posY >> 8) - (((flags & 0xff) - 8) * 20);
    if((flags & 0x80000000) != 0 && World.cameraFloor < targetY)
    targetY = World.cameraFloor;
    }
    int targetX;
    // Bit 0x1000000 makes targetX the player's offset from World.viewOffsetX, so cameraX below
    // comes out equal to viewOffsetX.
    if((flags & 0x1000000) != 0)
    targetX = (posX >> 8) - World.viewOffsetX; else
    {
    targetX = ((flags & 0xff00) - 2048 >> 8) * 15;
    if((flags & 0x1000000) == 0 &&
    (cameraFlags & 0xff00) == 0 &&
    hasFlag(FACES_LEFT))
    targetX = -targetX;
    }
    int cameraX = 0;
    // Bit 0x40000000 keeps viewOffsetX whenever it exceeds targetX; either of bits 0x60000000
    // keeps it whenever it is below targetX.
    if((flags & 0x40000000) != 0 && World.viewOffsetX > targetX)
    cameraX = World.viewOffsetX; else
    if((flags & 0x60000000) != 0 && World.viewOffsetX < targetX)
    cameraX = World.viewOffsetX; else
    cameraX = (posX >> 8) - targetX;
    World.setCamera(cameraX,targetY);
    // Requests last a single frame.
    cameraFlags = 0;
    }
    /**
     * Tests attack box 2 against body box 1 of the left target and then the right one. At most one
     * living overlapping target is hit per call, with a hit effect spawned, and its onHitBy result
     * is returned.
     */
    public boolean interactWith(int damage) {
        fillBoxWorld(2,boxA);
        if(leftTarget != null) {
            leftTarget.fillBoxWorld(1,boxB);
            if(World.boxesOverlap(boxA,boxB) && leftTarget.hitPoints > 0) {
                createHitEffect();
                return leftTarget.onHitBy(this,damage);
            }
        }
        if(rightTarget != null) {
            rightTarget.fillBoxWorld(1,boxB);
            if(World.boxesOverlap(boxA,boxB) && rightTarget.hitPoints > 0) {
                createHitEffect();
                return rightTarget.onHitBy(this,damage);
            }
        }
        return false;
    }
    /**
     * Draws the current sprite frame in screen coordinates, then overlays a throw line (sub-state
     * 17) or the rope (sub-state 18).
     */
    public void draw(Graphics graphics) {
        short y0;
    short x0;
    int x1;
    int y1;
    int x2;
    int y2;
    int endY;
    int tx;
    int ty;
    if(animationId < 0)
    return;
    World.spriteSheets[animationId].drawFrame(graphics, actionId, frameIndex,
        (posX >> 8) - World.cameraX, (posY >> 8) - World.cameraY, hasFlag(FACES_LEFT));
        switch(subState) {
        case 17:
            if(actionId != 22 && actionId != 26)
            break;
            if(hitX != 0 && hitY != 0) {
                fillBoxWorld(2,boxA);
                x0 = boxA[0];
                y0 = boxA[1];
                x2 = hitX;
                y2 = hitY;
                // Red (0xFF0000) for action 26, white otherwise.
                GameCanvas.graphics.setColor(actionId == 26 ? 16711680 : 16777215);
                GameCanvas.graphics.drawLine(x0 - World.cameraX,y0 - World.cameraY,x2 - World.cameraX,y2 - World.cameraY);
                hitX = 0;
                hitY = 0;
            }
            break;
        case 18:
            // The rope runs from the top-left of the body box; in phase 1 it reaches only halfway
            // to the anchor, later to the bottom of the target's box.
            if(actionId != 22) {
            if(targetEntity != null) {
                anchorX = targetEntity.posX;
                anchorY = targetEntity.posY;
            }
            fillBoxWorld(1,boxA);
            x0 = boxA[0];
            y0 = boxA[1];
            tx = anchorX >> 8;
            ty = anchorY >> 8;
            targetEntity.fillBoxWorld(1,boxB);
            if(phase == 1) {
            tx = tx + x0 >> 1;
            endY = ty + y0 >> 1;
            } else
                endY = boxB[3];
            x1 = x0 - World.cameraX;
            x2 = tx - World.cameraX;
            y1 = y0 - World.cameraY;
            y2 = endY - World.cameraY;
            GameCanvas.graphics.setColor(16777215);
            GameCanvas.graphics.drawLine(x1,y1,x2,y2);
            // The second line one pixel lower makes the rope two pixels thick.
            GameCanvas.graphics.drawLine(x1,y1 + 1,x2,y2 + 1);
            }
            break;
    }
    }
    /**
     * Moves the player against the tile map: first a horizontal wall check, then an airborne scan
     * up or down (ceilings, landing, ledge grabs), or on the ground a slope and edge check.
     */
    public void moveAndCollide() {
        if(subState != 19)
        resolveTileCollision(false,true);
        copyBox(1,boxA);
        int probeX, baseY, nextX, nextY;
        // The horizontal probe is the leading box edge: by velocity when moving, otherwise by
        // facing.
        if(velX != 0)
        probeX = posX + ((velX < 0 ? boxA[0] : boxA[2]) << 8);
        else
        probeX = posX + ((hasFlag(FACES_LEFT) ? boxA[0] : boxA[2]) << 8);
        // Vertical probe starts 4 pixels below the bottom of the body box.
        baseY = posY + (boxA[3] << 8) + (4 << 8);
        nextX = probeX + velX;
        // limit the vertical probe when moving faster than one tile per frame
        boolean tooFast = Math.abs(velY >> 8) > TileMap.tileHeight;
        // Example: with 16-pixel tiles and velY of 20 pixels down, the probe moves only 8 pixels
        // (half a tile); fast upward motion is capped at a full tile.
        if(!tooFast)
        nextY = baseY + velY; else
        nextY = baseY + (velY > 0 ? TileMap.tileHeight << 7 : -(TileMap.tileHeight << 8));
        // Terrain 4 under the probe kills outright and forces the hurt state, unless riding.
        if(TileMap.getTerrainAtPixel(posX,nextY) == 4 && subState != 19) {
            onHitBy(null,hitPoints);
            setSubState(8);
            return;
    }
        // Number of tile rows covered by the body box plus 2 pixels, checked in one column at the
        // probe.
        int count = (boxA[3] + 2 - boxA[1]) / TileMap.tileHeight;
        byte[] column = TileMap.getColumnTerrain(nextX,nextY,count + 1);
        for(int index = 0; index <= count; index++) {
        // Terrain 1, and 14 unless swimming, blocks sideways motion. The first entry counts only
        // when the tile at the feet probe is not solid and the player is not riding.
        if(column[index] == 1 || (column[index] == 14 && subState != 24)) {
            if(index != 0 || (!isSolidTile(TileMap.getTerrainAtPixel(posX,nextY)) && subState != 19)) {
        int tileCol = nextX < 0 ? -1 : (nextX >> 8) / TileMap.tileWidth;
        if(subState != 20) {
        if(velX < 0) {
            // Example with 16-pixel tiles, wall column 5 and box left offset -6: moving left puts
            // posX at 96 + 6 + 1 = 103 pixels, one pixel clear of the wall; sub-state 20 keeps its
            // position but still stops.
            posX = (tileCol + 1) * TileMap.tileWidth - boxA[0] + 1 << 8;
            probeX = posX + (boxA[0] << 8);
        } else
        if(velX > 0) {
            posX = tileCol * TileMap.tileWidth - boxA[2] - 1 << 8;
            probeX = posX + (boxA[2] << 8);
        }
    }
        velX = 0;
        nextX = probeX;
        break;
        } else
        continue;
    } else
        if(column[index] == 2 && subState == 24) {
        // Touching terrain 2 while swimming snaps to the tile and starts the exit action 55.
        snapToTile();
        actionState = 55;
        setAction(actionState);
        return;
    }
        }
        // The airborne scans are skipped when standing, walking, hurt, releasing a grab, or
        // striking with an action below 20.
        if(subState != 0 && subState != 1 && subState != 8 && subState != 20 && (subState != 2 || actionId >= 20)) {
        if(velY < 0) {
        copyBox(1,boxA);
        // Moving up, the top of the box is scanned upward in half-tile steps for a ceiling.
        int scanY = posY + (boxA[1] << 8) + velY;
        int tileCol = (nextX >> 8) / TileMap.tileWidth;
        int tileCount = 1;
        int tileRow = 0;
        for(;;) {
        tileRow = ((scanY >> 8) + 1) / TileMap.tileHeight;
        int passability = TileMap.getPassability(tileCol,tileRow);
        if(passability == 1) {
            if(passability == 1) {
                velY = 0;
                accelY = 0;
                int dy = -1;
                // A ceiling with solid tiles above it or beside it in the facing direction puts
                // the box top just under the ceiling row. Example: tiles of 16, row 3 and top
                // offset -30 give posY = 64 + 30 pixels. Otherwise a ledge grab is tried at that
                // tile.
                if(TileMap.getPassability(tileCol,tileRow + dy) != 0)
                posY = (tileRow - dy) * TileMap.tileHeight - boxA[1] << 8; else
                if(TileMap.getPassability(tileCol + facingDirection(),tileRow) != 0)
                posY = (tileRow - dy) * TileMap.tileHeight - boxA[1] << 8; else
                tryClimbTile(tileCol,tileRow);
            return;
            }
        } else
            tryClimbTile(tileCol + facingDirection(),tileRow);
            // Without a ceiling, ledges in the facing-side column are tried at each scanned row.
            tileCount++;
        scanY -= TileMap.tileHeight << 7;
        // Example: 20 pixels up with 16-pixel tiles scans two rows, since 3 * 8 is the first
        // product reaching 20.
        if(tileCount * TileMap.tileHeight / 2 >= Math.abs(velY >> 8))
            break;
        }
    } else
        if(velY > 0) {
        copyBox(1,boxA);
        if(velX == 0)
        nextX = posX;
        // Moving down, points below posY are checked in half-tile steps up to posY + velY.
        int scanY = posY;
        short hitsLeft = hitPoints;
        for(;;) {
        scanY += TileMap.tileHeight << 7;
        int terrain = TileMap.getTerrainAtPixel(nextX,scanY);
        if(isSolidTile(terrain)) {
            int sideTerrain = TileMap.getTerrainAtPixel(posX + (facingDirection() == -1 ? -(TileMap.tileWidth << 7) : TileMap.tileWidth << 7),scanY);
                // A solid tile with an empty (0 or 14) tile half a tile to the facing side only
                // stops sideways motion; otherwise the player lands, or dies if terrain 4 was
                // crossed earlier in this scan.
                if(sideTerrain == 0 || sideTerrain == 14) {
                    velX = 0;
                }
                else {
                    if(hitsLeft == 0) {
                        setSubState(8);
                        actionState = 15;
                        setAction(actionState);
                        return;
                    }
                    landOnGround();
                    return;
                }
            } else
            if(terrain == 4) {
                // Terrain 4 while falling applies full damage and records that no hit points are
                // left for the landing check.
                onHitBy(null,hitPoints);
                hitsLeft = 0;
                setSubState(8);
            }
            if(scanY >= posY + velY)
            break;
        }
        int tileCol = (nextX >> 8) / TileMap.tileWidth;
        int tileRowBottom = ((posY >> 8) + boxA[1] + (velY >> 8)) / TileMap.tileHeight;
        // Ledge grabs are tried for every row swept this frame, from the previous top of the box
        // to the new one, first in the player's column and then one column toward facing; plain
        // airborne (6) skips them.
        for(int row = ((posY >> 8) + boxA[1] - (velY - accelY >> 8) + TileMap.tileHeight / 2) / TileMap.tileHeight; row <= tileRowBottom; row++) {
            if(subState != 6 && !tryClimbTile(tileCol,row)) {
            tryClimbTile(tileCol + facingDirection(),row);
            }
        }
    }
    } else {
        copyBox(1,boxA);
        // On the ground the terrain ahead at the next x is read at the feet probe.
        byte[] ahead = TileMap.getColumnTerrain(posX + velX,velY > 0 ? nextY : baseY,1);
        if(ahead[0] == 1) {
            // Wall ahead with slope codes below it: 8 to 10 turn a third of horizontal speed into
            // climbing, 11 to 13 into descending.
            if(ahead[1] == 8 || ahead[1] == 9 || ahead[1] == 10) {
                velY = -velX / 3;
            } else {
                if(ahead[1] == 11 || ahead[1] == 12 || ahead[1] == 13) {
                    velY = velX / 3;
                } else {
                    // A plain wall ahead rounds posY to the nearest tile row, e.g. 37 pixels with
                    // 16-pixel tiles becomes 32.
                    posY = ((posY >> 8) + TileMap.tileHeight / 2) / TileMap.tileHeight * TileMap.tileHeight << 8;
                    velY = 0;
                }
            }
        } else if(ahead[0] == 0 || ahead[0] == 4) {
            // Open ground or terrain 4 ahead: a grab release lets go when the grabbed actor is
            // over terrain 0, otherwise the player is made to fall off the edge.
            if(subState == 20 && grabbedEntity != null) {
                if(0 == TileMap.getTerrainAtPixel(grabbedEntity.posX,grabbedEntity.posY)) {
                    grabbedEntity.setAction(grabbedEntity.actionParams[0]);
                    setSubState(0);
                } else if(0 == TileMap.getTerrainAtPixel(posX + (hitBox[facingDirection() == -1 ? 2 : 0] << 8),posY)) {
                    posY = grabbedEntity.posY;
                }
            } else if(subState != 13) {
                if(facingDirection() == -1 && subState == 8)
                posX += velX;
                if(subState != 8 && subState != 24) {
                setSubState(6);
                // Except after a strike, ride or climb, the player is pushed so its whole body box
                // is one pixel past the current tile column in the facing direction.
                if(prevSubState != 2 && prevSubState != 19 && prevSubState != 21) {
                copyBox(1, boxA);
                int tileCol = (posX >> 8) / TileMap.tileWidth;
                if(facingDirection() == 1)
                posX = (tileCol + 1) * TileMap.tileWidth - boxA[0] + 1 << 8; else
                posX = tileCol * TileMap.tileWidth - boxA[2] - 1 << 8;
                }
                }
            }
        } else if(ahead[0] == 8 || ahead[0] == 9 || ahead[0] == 10) {
            // Slopes at foot level change vertical speed by a third of horizontal speed, upward
            // for 8 to 10 and downward for 11 to 13.
            velY = -velX / 3;
        } else {
            if(ahead[0] == 11 || ahead[0] == 12 || ahead[0] == 13)
            velY = velX / 3;
        }
    }
    }
    /**
     * Grabs a ledge when the tile below the given one is solid, the given tile is empty and the
     * tile behind the solid one is empty. It returns true for such a corner even if tryGrabLedge
     * then declines; swimming or action 45 never grab.
     */
    public boolean tryClimbTile(int tileX,int tileY) {
        if(subState == 24 || actionId == 45)
        return false;
        int facing = facingDirection();
        if(TileMap.getPassability(tileX,tileY + 1) == 1 &&
        TileMap.getPassability(tileX,tileY) == 0 && TileMap.getPassability(tileX - facing,tileY + 1) == 0) {
            tryGrabLedge(tileX,tileY + 1);
            return true;
        } else
        return false;
    }
    /**
     * Accepts the ledge only when the tile one column behind the facing, two rows below the ledge,
     * is open. It then records the ledge corner in position units and enters the hanging sub-state
     * 16.
     */
    public void tryGrabLedge(int tileX,int tileY) {
        int nextX;
    if(hasFlag(FACES_LEFT))
    nextX = tileX + 1;
    else
    nextX = tileX - 1;
    int passability = TileMap.getPassability(nextX,tileY + 2);
    if(passability == 0 && passability != 4) {
    ledgeY = tileY * TileMap.tileHeight << 8;
    ledgeX = tileX * TileMap.tileWidth << 8;
    // Facing left the corner is the tile's right edge, so the hang is measured from that side.
    if(facingDirection() == -1)
    ledgeX += TileMap.tileWidth << 8;
    setSubState(16);
    }
    }
    /**
     * Ends a fall: stops vertical motion, applies the remaining horizontal step once, clears
     * reversed and settles on the tile. A living player then idles (or keeps swimming); a dead one
     * enters the hurt state.
     */
    public void landOnGround() {
    int probeX;
    copyBox(1,boxB);
    accelY = 0;
    velY = 0;
    posX += velX;
    velX = 0;
    reversed = false;
    snapToTile();
    resolveTileCollision(true,true);
    if(hitPoints > 0) {
    clearFlag(AIRBORNE);
        if(subState != 24)
    setSubState(0);
    copyBox(1,boxA);
    // The leading box edge is snapped onto the boundary of the tile it is in, with no extra pixel,
    // except while releasing a grab or swimming.
    probeX = posX + ((facingDirection() == -1 ? boxA[0] : boxA[2]) << 8);
    int tileCol = probeX < 0 ? -1 : (probeX >> 8) / TileMap.tileWidth;
    if(subState != 20 && subState != 24) {
    if(facingDirection() == -1)
    posX = (tileCol + 1) * TileMap.tileWidth - boxA[0] << 8; else
    posX = tileCol * TileMap.tileWidth - boxA[2] << 8;
    }
    } else
    setSubState(8);
    }
}
