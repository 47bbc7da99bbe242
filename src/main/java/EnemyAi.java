/**
 * Runs every enemy of a level once per frame: each enemy is a row of shorts in entities, and
 * updateEnemies moves its column 5 state through patrol, search, chase, melee, firing, stagger,
 * dying and dead-with-drop, painting its sprite and health bar as it goes. Sight and movement
 * decisions use lineBlocked, which steps across the tile map looking for wall tiles, together with
 * sprite collision boxes tested against targetBox, which stands for the player's body. Damage
 * flows both ways through shared game fields: enemy hits lower game.health and set player actions,
 * while checkTurretHits sets frontHit or backHit for the stagger damage applied in state 5.
 * Projectiles and hit effects live in a 32-slot command pool that addEffect and spawnEffect fill
 * and updateEffects draws. The expected order is loadSineTable, initEffects and createSprites
 * before play, then clearActive before each updateEnemies, because activeIndices is refilled there
 * and later read by the targeting, turret and projectile code.
 */
public final class EnemyAi implements TableData, Tables {

    /**
     * Shared game view that owns the sprite table, the player position (playerX and playerY carry
     * 8 fractional bits, hence the >> 8 throughout), scroll offsets, tile lookup and graphics;
     * nearly every method reads or writes it.
     */
    public GameView game;

    /**
     * One row per enemy up to game.enemyCount: column 0 is the kind (5 is the boss), 1 and 2
     * select the sprite in game.sprites, 3 and 4 are world x and y in pixels, 5 is the state
     * switched on in updateEnemies, 6 is health, 7 the damage dealt to the player, 15 the facing
     * (0 left, 1 right), 16 a hidden flag, and 19 to 21 the home x, y and facing.
     */
    public short[][] entities;

    /**
     * Rows read by the stage 3 group logic in state 6: column 0 holds the enemy index to turn
     * toward the player and column 3 is cleared when a group wakes.
     */
    public short[][] partners;

    /**
     * Count of slots taken from freeSlots; it only grows and is masked with 0x1f when used as an
     * index.
     */
    public int queueHead = 0;

    /**
     * Count of slots returned to freeSlots; queueHead minus queueTail is the number of live
     * commands, and adding stops once that reaches 32.
     */
    public int queueTail = 0;

    /**
     * 32 commands of 17 ints, allocated in initEffects: column 0 is the type (0 means free), 2 and
     * 3 world x and y, 4 and 5 the per-step velocity, 6 an index into game.sprites[8], 10 a
     * vertical draw offset and 13 an index into game.sprites[7].
     */
    public int[][] commandQueue;

    /**
     * Ring of free commandQueue indices, read at queueHead and refilled at queueTail.
     */
    public byte[] freeSlots;
    
    /**
     * 91 entries covering 0 to 90 degrees; offsetX and offsetY fold every angle into this quarter
     * and divide the product by 10000.
     */
    public short[] sineTable;
    

    /**
     * Degrees per radian in FixedMath's 12-bit fractional format, used by angleBetween to turn the
     * arctangent into degrees.
     */
    private static int radToDeg = FixedMath.parseFixed("57.29577951");

    /**
     * Entries appended by addListed since clearListed; findTurretTarget scans them from the last
     * one back.
     */
    public int listedCount = 0;
    
    /**
     * Number of listedEntities entries that updateEffects checks for scenery that stops
     * projectiles.
     */
    public int listedLimit = 0;

    public int[] listedEntities;

    /**
     * Enemies picked this frame by updateEnemies; the count returns to zero only in clearActive,
     * so that call must come before each updateEnemies or indices pile up.
     */
    public byte activeCount = 0;
    
    public byte[] activeIndices;

    /**
     * Per-enemy body box refreshed by touchesPlayer from sprite collision box 0 and moved to world
     * space.
     */
    public Shape[][] bodyBoxes;

    /**
     * Per-enemy box refreshed every frame in updateEnemies from collision box 1; aim-mode-1
     * projectiles hit enemies through it.
     */
    public Shape[][] drawBoxes;

    /**
     * Per-enemy box of the dropped marker, used by state 11 to detect pickup.
     */
    public Shape[][] pickupBoxes;

    /**
     * Single box that stands for the player's body in touchesPlayer, pickups, the firing test in
     * updateChase and enemy projectiles.
     */
    public Shape[] targetBox;

    /**
     * Allocated next to targetBox in createSprites.
     */
    public Shape[] sightBox;

    public int spawnCount;

    public int spawnLimit;

    public boolean inCombat;
        
    /**
     * Grows each time updateAttack meets a wall, a blocked line or a close-range strike; once
     * above 1 it lets a boss at middle range pick a special move, and two of those moves reset it
     * to 0.
     */
    public int retreatCount = 0;
    
    /**
     * Raised together with pendingIndex when a state 21 move ends; this class never lowers it.
     */
    public boolean runPending;
    
    /**
     * Raised together with pendingIndex when a state 22 move ends, with savedMode holding the
     * player's actionState at that moment.
     */
    public boolean attackPending;
    
    public int savedMode;
    
    public int pendingIndex;
    
    /**
     * Set in state 6 when an enemy with group number 8 dies while groupActive is set and no
     * trigger is pending.
     */
    public boolean finalPhase = false;
    
    /**
     * Group number (entity column 18) chosen for waking by the state 6 group logic.
     */
    public int groupId = 0;
    
    /**
     * Becomes true once groupCounter reaches 5 and stays true.
     */
    public boolean groupActive;
    
    /**
     * Counts stage 3 deaths of enemies whose group number is odd, 1 to 9.
     */
    public int groupCounter;
    
    /**
     * Set together with groupActive; while it is set, the next death wakes group 0 through
     * partners row 0, and waking clears it.
     */
    public boolean groupTriggered;
    
    public boolean ready;
    
    public int candidateCount = 0;
    
    public int candidateIndex = 0;
    
    /**
     * Turret entries gathered by findTurretTarget; the array holds 10, and candidateCount only
     * grows there, so the caller must reset it before it passes 10.
     */
    public int[] candidates = new int[10];
    
    /**
     * Set by checkTurretHits for a hit close to the turret; the first enemy to finish stagger in
     * state 5 takes triple damage and clears it.
     */
    public boolean frontHit;
    
    /**
     * Set by checkTurretHits for a hit 60 to 120 pixels from the turret; the first enemy to finish
     * stagger in state 5 takes double damage and clears it.
     */
    public boolean backHit;
    
    /**
     * Next index into game.sprites[8] for hit and slash effects; it is post-incremented at each
     * use and reset by updateEffects once it passes 95.
     */
    public int effectIndex;
    
    /**
     * Keeps updateChase from starting another player-hit effect until an effect of type 1, 2 or 6
     * finishes in updateEffects.
     */
    public boolean effectShown;
        
    /**
     * Enemy chosen by findNearestActive during the last aim-mode-1 spawnEffect, or -1.
     */
    public int targetIndex = -1;
        
    /**
     * Mode of the most recent spawnEffect; it is one value for every live projectile, so the
     * latest spawn decides whether all of them test enemies (1) or targetBox (anything else).
     */
    public int aiMode = 0;
    
    /**
     * Must run before spawnEffect, since offsetX and offsetY read sineTable.
     */
    public final void loadSineTable() {
        sineTable = loadShortTable(5120, 91);
    }

    /**
     * Reads count shorts in order from BaseCanvas's current data buffer, advancing its shared read
     * position.
     */
    private static short[] readShortArray(int count) {
        short[] values = new short[count];
        for (int idx = 0; idx < count; idx++) {
            values[idx] = BaseCanvas.readShort();
        }
        return values;
    }

    /**
     * Points BaseCanvas's shared buffer at the given resource, reads from position 0 and then
     * drops the reference; because dataBuffer and dataPos are shared, this must not run while
     * another load is reading them.
     */
    private short[] loadShortTable(int bank, int count) {
        BaseCanvas.dataBuffer = BaseCanvas.loadResource(bank);
        BaseCanvas.dataPos = 0;
        short[] table = readShortArray(count);
        BaseCanvas.dataBuffer = null;
        return table;
    }

    /**
     * Tests whether segment (x1,y1)-(x2,y2) crosses segment (x3,y3)-(x4,y4): each segment's
     * endpoints are plugged into the other's line equation, and equal nonzero signs mean both ends
     * lie on one side. Example: (0,0)-(10,0) against (5,-5)-(5,5) gives side3 50 and side4 -50,
     * then side1 -50 and side2 50, and the determinant 100 is nonzero, so it returns true.
     * Products of coordinates are plain ints, so coordinates must stay small enough for x*y to
     * fit.
     */
    private boolean segmentsCross(int x1, int y1, int x2, int y2,
                                  int x3, int y3, int x4, int y4) {
        // The first segment's line as dy1*x + xOffset1*y + offset1 = 0; an endpoint giving 0 lies
        // on that line and counts as touching.
        int dy1 = y2 - y1;
        int xOffset1 = x1 - x2;
        int offset1 = x2 * y1 - x1 * y2;
        int side3 = dy1 * x3 + xOffset1 * y3 + offset1;
        int side4 = dy1 * x4 + xOffset1 * y4 + offset1;
        if (side3 != 0 && side4 != 0 && sameSign(side3, side4)) {
            return false;
        }

        // Same test with roles swapped, using the second segment's line.
        int dy2 = y4 - y3;
        int dx2 = x3 - x4;
        int offset2 = x4 * y3 - x3 * y4;
        int side1 = dy2 * x1 + dx2 * y1 + offset2;
        int side2 = dy2 * x2 + dx2 * y2 + offset2;
        if (side1 != 0 && side2 != 0 && sameSign(side1, side2)) {
            return false;
        }

        // Collinear segments pass both side tests with zeros and are also turned away here, since
        // their determinant is 0.
        if (dy1 * dx2 - dy2 * xOffset1 == 0) {
            // parallel segments
            return false;
        }

        return true;
    }

    /**
     * Zero forms its own sign class; the callers above rule out zeros before asking.
     */
    private boolean sameSign(int a, int b) {
        if (sign(a) != sign(b)) {
            return false;
        }
        return true;
    }

    private static int sign(int v) {
        if (v < 0) {
            return -1;
        }
        if (v > 0) {
            return 1;
        }
        return 0;
    }

    /**
     * Returns the direction from (x1,y1) to (x2,y2) in whole degrees with screen y growing
     * downward, so 0 points right, 90 up, 180 left and 270 down, matching offsetX and offsetY.
     */
    private static int angleBetween(int x1, int y1, int x2, int y2) {
        // When the x (or y) values are within 1 pixel, the start is nudged by 3 so the division
        // stays finite; near-vertical or near-horizontal aims then come out slightly off. Example:
        // (0,0) to (0,-100) becomes dx -3, dy -100, giving about -88 degrees, plus 180 is 91.
        if (Math.abs(x1 - x2) < 2) {
            x1 += 3;
        }
        if (Math.abs(y1 - y2) < 2) {
            y1 += 3;
        }

        // Shifting by 12 puts pixels into the same 20.12 format FixedMath uses.
        int x1f = x1 << 12;
        int x2f = x2 << 12;
        int y1f = y1 << 12;
        int y2f = y2 << 12;

        // The arctangent gives radians between -90 and 90 degrees; it is negated because screen y
        // grows downward.
        int angleRad = -FixedMath.atanFixed(FixedMath.divFixed(y2f - y1f, x2f - x1f));
        int angleFixed = FixedMath.mulFixed(angleRad, radToDeg);

        // quadrant correction in 20.12 fixed point (180 and 360 degrees)
        if (y2f >= y1f || x2f <= x1f) {
            // Targets to the left get 180 added; targets below and to the right get 360 so the
            // result is positive. Example: (0,0) to (-10,-10) gives raw -45, and up-left takes the
            // 180 branch for 135; (0,0) to (10,10) gives -45 plus 360, 315.
            if (y2f < y1f && x2f < x1f || y2f > y1f && x2f < x1f) {
                angleFixed += 737280;
            } else {
                angleFixed += 1474560;
            }
        }

        // Dropping the 12 fractional bits truncates to whole degrees; an exact 360 wraps to 0
        // below.
        int degrees = angleFixed >> 12;
        if (degrees > 359) {
            degrees %= 360;
        }

        return degrees;
    }

    /**
     * Builds the floor square root one bit at a time from 2^17 down, keeping each bit whose square
     * still fits, so results top out at 262143 and inputs up to about 6.8e10 are exact. Example:
     * 100 keeps 8 (64), rejects 12 (144), keeps 10 (100), rejects 11 (121), returning 10.
     */
    private static long integerSqrt(long value) {
        long result = 0L;
        for (int bit = 131072; bit != 0; bit >>= 1) {
            long candidate = result | bit;
            if (candidate * candidate <= value) {
                result = candidate;
            }
        }
        return result;
    }

    /**
     * Returns the x part of a vector of the given length at angle degrees, as length times the
     * table value of the complementary angle over 10000, mirrored per quarter. Only one wrap by
     * 360 is applied, so angle must lie in -360..719. Example: length 16 at 135 takes the second
     * branch, -(16 * sineTable[45]) / 10000, a negative x.
     */
    private int offsetX(int length, int angle) {
        if (angle >= 360) {
            angle -= 360;
        }
        if (angle < 0) {
            angle += 360;
        }
        if (angle <= 90) {
            return (length * sineTable[90 - angle]) / 10000;
        }
        if (angle > 90 && angle <= 180) {
            return -(length * sineTable[angle - 90]) / 10000;
        }
        if (angle > 180 && angle <= 270) {
            return -(length * sineTable[270 - angle]) / 10000;
        }
        if (angle > 270 && angle <= 360) {
            return (length * sineTable[angle - 270]) / 10000;
        }
        return 0;
    }

    /**
     * Returns the y part with screen y growing downward: angles 0 to 180 give zero or negative
     * (up) values and 180 to 360 positive ones; the same single wrap as offsetX applies.
     */
    private int offsetY(int length, int angle) {
        if (angle >= 360) {
            angle -= 360;
        }
        if (angle < 0) {
            angle += 360;
        }
        if (angle <= 90) {
            return -(length * sineTable[angle]) / 10000;
        }
        if (angle > 90 && angle <= 180) {
            return -(length * sineTable[180 - angle]) / 10000;
        }
        if (angle > 180 && angle <= 270) {
            return (length * sineTable[angle - 180]) / 10000;
        }
        if (angle > 270 && angle <= 360) {
            return (length * sineTable[360 - angle]) / 10000;
        }
        return 0;
    }

    public EnemyAi(GameView game) {
        this.game = game;
    }

    /**
     * Drops the whole sprite table, so createSprites must run again before anything draws; the gc
     * call asks the VM to reclaim it at once.
     */
    public final void releaseSprites() {
        game.sprites = null;
        System.gc();
    }

    /**
     * Builds slot 9 (turret sheet, entity column 8 nonzero) or slot 10 (prop sheet) sprites for
     * each scenery entity, soldier sprites in slot 0 and boss sprites in slot 3 indexed by enemy
     * column 2, and one collision Shape per enemy, per entity, and for targetBox and sightBox.
     * Slot 0 is sized game.soldierId and slot 3 game.bossId, so each soldier's or boss's column 2
     * must be below those counts; kinds other than 0 and 5 get no sprite here.
     */
    public final void createSprites() {
        // An existing table is kept, so slots not rebuilt below keep their earlier sprites.
        if (game.sprites == null) {
            game.sprites = new AnimatedSprite[13][];
        }
        if (game.entityCount > 0) {
            game.sprites[9] = new AnimatedSprite[game.entityCount];
            game.sprites[10] = new AnimatedSprite[game.entityCount];
            for (int idx = 0; idx < game.entityCount; idx++) 
            {
                if (game.entities[idx][8] == 0) {
                    game.sprites[10][idx] = new AnimatedSprite();
                    game.sprites[10][idx].sheet  = game.propSheet;
                    game.sprites[10][idx].setFrame(game.entities[idx][4]);
                } else {
                    game.sprites[9][idx] = new AnimatedSprite();
                    game.sprites[9][idx].sheet  = game.turretSheet;
                    game.sprites[9][idx].setFrame(game.entities[idx][4]);
                }
            }
        }
        for (int idx = 0; idx < game.enemyCount; idx++) {
            if (entities[idx][0] == 0)
            {
                // Allocated on the first soldier only; a later call keeps the array and its
                // original length.
                if (game.sprites[0] == null) {
                    game.sprites[0] = new AnimatedSprite[game.soldierId];
                }
                game.sprites[0][entities[idx][2]] = new AnimatedSprite();
                game.sprites[0][entities[idx][2]].sheet = game.soldierSheet;
            } else if (entities[idx][0] == 5) {
                if (game.sprites[3] == null) {
                    game.sprites[3] = new AnimatedSprite[game.bossId];
                }
                game.sprites[3][entities[idx][2]] = new AnimatedSprite();
                game.sprites[3][entities[idx][2]].sheet = game.bossSheet;
            }
        }
        // Boxes are recreated on every call, discarding any earlier positions.
        this.bodyBoxes = new Shape[game.enemyCount][];
        this.drawBoxes = new Shape[game.enemyCount][];
        game.entityBoxes = new Shape[game.entityCount][];
        this.pickupBoxes = new Shape[game.enemyCount][];
        this.targetBox = new Shape[1];
        this.sightBox = new Shape[1];
        this.targetBox[0] = new Shape();
        this.sightBox[0] = new Shape();
        for (int idx = 0; idx < game.entityCount; idx++) {
            game.entityBoxes[idx] = new Shape[1];
            game.entityBoxes[idx][0] = new Shape();
        }
        for (int idx = 0; idx < game.enemyCount; idx++) {
            this.bodyBoxes[idx] = new Shape[1];
            this.drawBoxes[idx] = new Shape[1];
            this.pickupBoxes[idx] = new Shape[1];
        }
        for (int idx = 0; idx < game.enemyCount; idx++) {
            this.bodyBoxes[idx][0] = new Shape();
            this.drawBoxes[idx][0] = new Shape();
            this.pickupBoxes[idx][0] = new Shape();
        }
    }

    /**
     * Sets each enemy's sprite frame from its state: a dead enemy (state 11) shows its death pose,
     * 14 plus facing for kinds 0 and 1 or 16 for the boss, and jumps to sequence step 11 or 8,
     * while others show walk (2) or stand (0) plus facing by column 10. The death pose and marker
     * frame are applied only when gameState.registered is set; otherwise dead enemies also get
     * walk or stand frames.
     */
    public final void resetAnimations() {
        for (int idx = 0; idx < this.game.enemyCount; idx++) 
        {
            if (this.entities[idx][0] == 0) {
                if (this.game.gameState.registered) {
                    if (this.entities[idx][5] == 11) {
                        // The marker shows the drop kind from column 13 (2 means no drop) only
                        // while it is uncollected, with column 22 still 0.
                        if (this.entities[idx][22] == 0 && this.entities[idx][13] != 2) {
                            this.game.markerSprites[idx][0].setFrame(this.entities[idx][13]);
                        }
                        this.game.sprites[0][this.entities[idx][2]].setFrame(14 + this.entities[idx][15]);
                        this.game.sprites[0][this.entities[idx][2]].setSequenceIndex(11);
                    } else if (this.entities[idx][10] == 1) { //IS MOVING
                        this.game.sprites[0][this.entities[idx][2]].setFrame(2 + this.entities[idx][15]);
                    } else { //IS STAND
                        this.game.sprites[0][this.entities[idx][2]].setFrame(0 + this.entities[idx][15]);
                    }
                } else if (this.entities[idx][10] == 1) { // IS MOVING
                    this.game.sprites[0][this.entities[idx][2]].setFrame(2 + this.entities[idx][15]);
                } else //IS STAND
                {
                    this.game.sprites[0][this.entities[idx][2]].setFrame(0 + this.entities[idx][15]);
                }
            } else if (this.entities[idx][0] == 1) {
                if (this.game.gameState.registered) {
                    if (this.entities[idx][5] == 11) {
                        if (this.entities[idx][22] == 0 && this.entities[idx][13] != 2) {
                            this.game.markerSprites[idx][0].setFrame(this.entities[idx][13]);
                        }
                        this.game.sprites[4][this.entities[idx][2]].setFrame(14 + this.entities[idx][15]);
                        this.game.sprites[4][this.entities[idx][2]].setSequenceIndex(11);
                    } else if (this.entities[idx][10] == 1) { //IS MOVING
                        this.game.sprites[4][this.entities[idx][2]].setFrame(2 + this.entities[idx][15]);
                    } else //IS STAND
                    {
                        this.game.sprites[4][this.entities[idx][2]].setFrame(0 + this.entities[idx][15]);
                    }
                } else if (this.entities[idx][10] == 1) { // IS MOVING
                    this.game.sprites[4][this.entities[idx][2]].setFrame(2 + this.entities[idx][15]);
                } else {//IS STAND
                    this.game.sprites[4][this.entities[idx][2]].setFrame(0 + this.entities[idx][15]);
                }
            } else if (this.entities[idx][0] == 5) { // IF BOSS
                if (this.game.gameState.registered) {
                    if (this.entities[idx][5] == 11) {
                        if (this.entities[idx][22] == 0 && this.entities[idx][13] != 2) {
                            this.game.markerSprites[idx][0].setFrame(this.entities[idx][13]);
                        }
                        this.game.sprites[3][this.entities[idx][2]].setFrame(16 + this.entities[idx][15]);
                        this.game.sprites[3][this.entities[idx][2]].setSequenceIndex(8);
                    } else if (this.entities[idx][10] == 1) { //IS MOVING
                        this.game.sprites[3][this.entities[idx][2]].setFrame(2 + this.entities[idx][15]);
                    } else //IS STAND
                    {
                        this.game.sprites[3][this.entities[idx][2]].setFrame(0 + this.entities[idx][15]);
                    }
                } else if (this.entities[idx][10] == 1) { //IS MOVING
                    this.game.sprites[3][this.entities[idx][2]].setFrame(2 + this.entities[idx][15]);
                } else { //IS STAND
                    this.game.sprites[3][this.entities[idx][2]].setFrame(0 + this.entities[idx][15]);
                }
            }
        }
    }

    /**
     * Strict comparisons leave the rectangle's edges outside; with rw or rh of 1 or less no
     * integer point is inside.
     */
    public static boolean pointInRect(int px, int py, int rx, int ry, int rw, int rh) {
        if (px > rx && px < (rx + rw) && py > ry && py < (ry + rh)) {
            return true;
        }
        return false;
    }

    /**
     * Probes reach pixels horizontally from 12 pixels right of the enemy's x at foot height,
     * toward its facing; facing 0 points left, so reach is negated.
     */
    private boolean isWallAhead(int idx, int reach) {
        boolean blocked = false;
        if (this.entities[idx][15] == 0) { // dir
            reach = -reach;
        }
        // wall in front of the enemy
        if (this.lineBlocked(this.entities[idx][3] + 12, this.entities[idx][4], this.entities[idx][3] + 12 + reach, this.entities[idx][4], 4, 0)) {
            blocked = true;
        }
        return blocked;
    }

    /**
     * Walks from (x1,y1) toward (x2,y2) in 8-bit fixed point, stepping radius pixels along the
     * longer axis and a proportional amount on the other, and returns true at the first step whose
     * tile equals game.wallExact. Walking stops inside the 6 by 6 box around the end or when the
     * longer axis reaches the end exactly; with radius 4, as every call here passes, some step
     * lands within 2 pixels of the end. Modes 0 and 1 both test tiles; other modes never block.
     */
    private boolean lineBlocked(int x1, int y1, int x2, int y2, int radius, int mode) {
        int sx = x1 << 8;
        int sy = y1 << 8;
        int ex = x2 << 8;
        int ey = y2 << 8;
        int pdx = ex - sx;
        int pdy = ey - sy;
        int dxStep;
        int dyStep;
        // The longer axis gets the fixed step so probes are never more than radius pixels apart on
        // it. Example: (0,0) to (40,10) with radius 4 gives dxStep 1024 (4 pixels) and dyStep
        // 2560*1024/10240 = 256 (1 pixel).
        if (Math.abs(pdx) > Math.abs(pdy)) {
            dxStep = pdx < 0 ? -(radius << 8) : (radius << 8);
            dyStep = pdy == 0 ? 0 : pdy * dxStep / pdx;
        } else {
            dyStep = pdy < 0 ? -(radius << 8) : (radius << 8);
            dxStep = pdx == 0 ? 0 : pdx * dyStep / pdy;
        }

        // A start already inside the end box, including a zero-length line, returns false without
        // testing any tile.
        while (!pointInRect(sx >> 8, sy >> 8, (ex >> 8) - 3, (ey >> 8) - 3, 6, 6)
                && (sx != ex && Math.abs(pdx) > Math.abs(pdy) || sy != ey && Math.abs(pdx) <= Math.abs(pdy))) {
            sx += dxStep;
            sy += dyStep;
            // The tile is tested after each step, so the start tile never blocks.
            if (mode == 0) {
                if (game.tileAt(sx >> 8, sy >> 8) == game.wallExact) {
                    return true;
                }
                continue;
            }
            if (mode == 1) {
                if (game.tileAt(sx >> 8, sy >> 8) == game.wallExact) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when the enemy faces the player (facing 0 needs the enemy's x at or right of the
     * player's point, facing 1 at or left of it) and the line from the enemy's chest point, 12
     * right and 26 up, to the player's point, 11 right and 33 up, has no wall tile; distance is
     * not checked.
     */
    private boolean isPlayerInRange(int idx) {
        boolean inRange = false;
        short[] entry = this.entities[idx];
        int bx = entry[3] + 12;
        int by = entry[4] - 26;
        int px = (this.game.playerX >> 8) + 11;
        int py = (this.game.playerY >> 8) - 33;
        switch (entry[15]) {
            case 0:   
                if (!this.lineBlocked(bx, by, px, py, 4, 1) && entry[3] >= px) {
                    inRange = true;
                }
                break;
            case 1:
                if (!this.lineBlocked(bx, by, px, py, 4, 1) && entry[3] <= px) {
                    inRange = true;
                }
                break;
            default:
                break;
        }
        return inRange;
    }

    /**
     * Picks the ranged-attack frame from slope: level gives 8, slope above 1 gives 10 and anything
     * else 12, each plus facing. Example: an enemy 40 pixels right of and 10 below the player has
     * slope 2560/40 = 64, so frame 10 plus facing.
     */
    private void chooseAnimation(int idx, int slope) {
        if (this.entities[idx][0] == 5) {
            queueAnimation(0, 10 + this.entities[idx][15]);
            return;
        }

        if (slope == 0) {
            queueAnimation(idx, 8 + this.entities[idx][15]);
            return;
        }

        if (slope > 1) {
            queueAnimation(idx, 10 + this.entities[idx][15]);
            return;
        }
        queueAnimation(idx, 12 + this.entities[idx][15]);
    }

    /**
     * Euclidean distance rounded down, computed in long so the squares cannot overflow int.
     * Example: (0,0) to (30,40) gives integerSqrt(2500) = 50.
     */
    public static int distanceBetween(int x1, int y1, int x2, int y2) {
        long dx = x1 - x2;
        long dy = y1 - y2;
        return (int) integerSqrt(dx * dx + dy * dy);
    }

    public final void clearListed() {
        this.listedCount = 0;
    }

    /**
     * No bound check: listedEntities must have room for every call between clearListed calls.
     */
    public final void addListed(int idx) {
        this.listedEntities[this.listedCount++] = idx;
    }

    public final void clearActive() {
        this.activeCount = 0;
    }

    /**
     * No bound check: activeIndices must have room for every enemy added since clearActive.
     */
    private void addActive(byte idx) {
        this.activeIndices[this.activeCount++] = idx;
    }

    /**
     * True when the enemy's x and y lie more than margin pixels inside a 128 by 160 view that
     * starts at the scroll position.
     */
    private boolean isOnScreen(int idx, int margin) {
        boolean onScreen = false;
        if (this.entities[idx][3] - this.game.scrollX > margin && this.entities[idx][4] - this.game.scrollY > margin && this.entities[idx][3] < this.game.scrollX + 128 - margin && this.entities[idx][4] < this.game.scrollY + 160 - margin) {
            onScreen = true;
        }
        return onScreen;
    }

    /**
     * Collision box 0 is fetched with x and y zeroed, then offset by the enemy's world position
     * before the overlap test against targetBox.
     */
    private boolean touchesPlayer(int idx) {
        boolean touches = false;
        this.bodyBoxes[idx][0].x = 0;
        this.bodyBoxes[idx][0].y = 0;
        this.game.sprites[this.entities[idx][1]][this.entities[idx][2]].collide(this.bodyBoxes[idx], 0);
        this.bodyBoxes[idx][0].x += this.entities[idx][3];
        this.bodyBoxes[idx][0].y += this.entities[idx][4];
        if (this.bodyBoxes[idx][0].intersects(this.targetBox[0])) {
            touches = true;
        }
        return touches;
    }

    /**
     * Draws the drop marker 30 pixels above the enemy while it is uncollected, or after pickup
     * until the marker's elapsed count passes 50 for health (kind 0) or 60 for energy (kind 1).
     */
    private void updatePickup(int idx) {
        if (this.entities[idx][22] == 0 || this.entities[idx][22] == 1 && (this.entities[idx][13] == 0 && this.game.markerSprites[idx][0].getElapsed() <= 50 || this.entities[idx][13] == 1 && this.game.markerSprites[idx][0].getElapsed() <= 60)) {
            this.game.markerSprites[idx][0].advance(this.game.frameStep);
            this.game.markerSprites[idx][0].setX(this.entities[idx][3] - this.game.scrollX);
            this.game.markerSprites[idx][0].setY(this.entities[idx][4] - this.game.scrollY - 30);
            this.game.markerSprites[idx][0].setTransform(0);
            this.game.markerSprites[idx][0].paint(this.game.graphics);
        }
        // Once those counts are reached the hidden flag is set whether or not the drop was taken,
        // and the enemy drops out of updateEnemies' active list on the next frame.
        if (this.entities[idx][13] == 0 && this.game.markerSprites[idx][0].getElapsed() >= 50 || this.entities[idx][13] == 1 && this.game.markerSprites[idx][0].getElapsed() >= 60) {
            this.entities[idx][16] = 1;
        }
    }

    /**
     * Sequence step at which a swing starts to hurt: 2 for kinds 0, 1, 3 and 4 and for the boss in
     * state 8 or 14, else -1.
     */
    private int attackStateFor(int idx) {
        int state = -1;
        if (this.entities[idx][0] == 0) {
            state = 2;
        } else if (this.entities[idx][0] == 1) {
            state = 2;
        } else if (this.entities[idx][0] == 4) {
            state = 2;
        } else if (this.entities[idx][0] == 3) {
            state = 2;
        } else if (this.entities[idx][0] == 5) {
            if (this.entities[idx][5] == 8) {
                state = 2;
            } else if (this.entities[idx][5] == 14) {
                state = 2;
            }
        }
        return state;
    }

    /**
     * How many elapsed ticks the current animation runs before its state moves on, chosen by kind
     * and state; kinds other than 0, 1 and 5, and states not listed, give 0, which lets any
     * elapsed check pass at once. Example: a soldier in state 8 gets 60, so its swing state ends
     * when getElapsed reaches 60.
     */
    private int attackDuration(int idx) {
        int duration = 0;
        switch (this.entities[idx][0]) {
            case 0:
            case 1:
                if (this.entities[idx][5] == 2) {
                    duration = 60;
                    break;
                }
                if (this.entities[idx][5] == 9) {
                    duration = 20;
                    break;
                }
                if (this.entities[idx][5] == 5) {
                    // A kind 0 or 1 stagger lasts 60 ticks when the player's attackType is 0, else
                    // 30.
                    if (this.game.attackType == 0) {
                        duration = 60;
                        break;
                    }
                    if (this.game.attackType == 3) {
                        duration = 30;
                        break;
                    }
                    duration = 30;
                    break;
                }
                if (this.entities[idx][5] == 6) {
                    duration = 90;
                    break;
                }
                if (this.entities[idx][5] == 8) {
                    duration = 60;
                    break;
                }
                // State 10 depends on the frame: frames 4 and 5, the free-path variant, run 40
                // ticks, and the wall variant 60; the boss uses frames 6 and 7 for 50 against 70.
                if (this.entities[idx][5] == 10) {
                    if (this.game.sprites[this.entities[idx][1]][this.entities[idx][2]].frameIndex != 4 && this.game.sprites[this.entities[idx][1]][this.entities[idx][2]].frameIndex != 5) {
                        duration = 60;
                        break;
                    }
                    duration = 40;
                    break;
                }
                if (this.entities[idx][5] == 20) {
                    duration = 80;
                    break;
                }
                if (this.entities[idx][5] == 25) {
                    duration = 60;
                    break;
                }
                if (this.entities[idx][5] == 23) {
                    duration = 40;
                }
                break;
            case 5:
                if (this.entities[idx][5] == 2) {
                    duration = 70;
                    break;
                }
                if (this.entities[idx][5] == 5) {
                    if (this.game.sprites[this.entities[idx][1]][this.entities[idx][2]].frameIndex != 18 && this.game.sprites[this.entities[idx][1]][this.entities[idx][2]].frameIndex != 19) {
                        duration = 30;
                        break;
                    }
                    duration = 30;
                    break;
                }
                if (this.entities[idx][5] == 9) {
                    duration = 20;
                    break;
                }
                if (this.entities[idx][5] == 6) {
                    duration = 70;
                    break;
                }
                if (this.entities[idx][5] == 8) {
                    duration = 80;
                    break;
                }
                if (this.entities[idx][5] == 14) {
                    duration = 80;
                    break;
                }
                if (this.entities[idx][5] == 10) {
                    if (this.game.sprites[this.entities[idx][1]][this.entities[idx][2]].frameIndex != 6 && this.game.sprites[this.entities[idx][1]][this.entities[idx][2]].frameIndex != 7) {
                        duration = 70;
                        break;
                    }
                    duration = 50;
                    break;
                }
                if (this.entities[idx][5] == 21) {
                    duration = 40;
                    break;
                }
                if (this.entities[idx][5] == 22) {
                    duration = 80;
                    break;
                }
                if (this.entities[idx][5] == 20) {
                    duration = 80;
                    break;
                }
                if (this.entities[idx][5] == 25) {
                    duration = 70;
                    break;
                }
                if (this.entities[idx][5] == 23) {
                    duration = 40;
                }
                break;
            default:
                break;
        }
        return duration;
    }

    /**
     * Per-frame driver: collects nearby or engaged enemies into activeIndices, then for each
     * refreshes its draw box, advances and paints its sprite, runs a shared close-range check,
     * dispatches on state and draws its health bar. The sprite is painted before the state logic,
     * so a new frame shows on the next call. A player death in states 8 or 14 returns from the
     * whole method, skipping the remaining enemies and their bars this frame.
     */
    public final void updateEnemies() {
        for (int idx = 0; idx < this.game.enemyCount; idx++) {
            // An enemy takes part unless hidden, and then only within 128 pixels of the player or
            // once past standing (0) and patrol (1), so engaged enemies keep acting off screen.
            if (this.entities[idx][16] != 1 && (distanceBetween(this.entities[idx][3], this.entities[idx][4], this.game.playerX >> 8, this.game.playerY >> 8) <= 128 || this.entities[idx][5] != 0 && this.entities[idx][5] != 1)) {
                addActive((byte) idx);
            }
        }

        for (int slot = 0; slot < activeCount; slot++) {
            byte ent = activeIndices[slot];

            // World-space collision box 1, tested by aim-mode-1 projectiles in updateEffects.
            drawBoxes[ent][0].x = 0;
            drawBoxes[ent][0].y = 0;
            game.sprites[entities[ent][1]][entities[ent][2]].collide(drawBoxes[ent], 1);
            drawBoxes[ent][0].x += entities[ent][3];
            drawBoxes[ent][0].y += entities[ent][4];
            game.sprites[entities[ent][1]][entities[ent][2]].advance(game.frameStep);
            // Position advances by the animation's own movement, so walking speed comes from the
            // sprite data.
            entities[ent][3] += game.sprites[entities[ent][1]][entities[ent][2]].getDeltaX();
            entities[ent][4] += game.sprites[entities[ent][1]][entities[ent][2]].getDeltaY();
            game.sprites[entities[ent][1]][entities[ent][2]].setX(entities[ent][3] - game.scrollX);
            // bobOffset shifts only the drawn y; the logic keeps the world y.
            game.sprites[entities[ent][1]][entities[ent][2]].setY(entities[ent][4] - game.scrollY - game.bobOffset);
            game.sprites[entities[ent][1]][entities[ent][2]].setTransform(0);
            game.sprites[entities[ent][1]][entities[ent][2]].paint(game.graphics);

            // A zero x gap is forced to 1 so the slope division below cannot divide by zero.
            int dxToPlayer = entities[ent][3] - (game.playerX >> 8);
            int dyToPlayer = entities[ent][4] - (game.playerY >> 8);
            if (dxToPlayer == 0) {
                dxToPlayer = 1;
            }

            // Y gap over x gap with 8 fractional bits; positive when the enemy is below-right or
            // above-left of the player. Example: 20 right and 10 below gives (10 << 8) / 20 = 128.
            int slope = (dyToPlayer << 8) / dxToPlayer;

            // Close-range override: on the player's row within 30 pixels, outside states 5, 6, 8,
            // 10, 11, 14 and 20, with the player neither dead (action 7) nor in action 3, facing
            // the player and with a clear line, the enemy either backs off or strikes whatever its
            // state.
            if (entities[ent][5] != 20 && Math.abs(entities[ent][3] - (game.playerX >> 8)) <= 30 && entities[ent][4] == game.playerY >> 8
                    && entities[ent][5] != 10 && entities[ent][5] != 8 && entities[ent][5] != 14
                    && entities[ent][5] != 5 && entities[ent][5] != 6 && entities[ent][5] != 11
                    && game.actionState != 7 && game.actionState != 3
                    && this.isPlayerInRange(ent)
                    && !this.lineBlocked(entities[ent][3] + 12, entities[ent][4] - 26, (game.playerX >> 8) + 11, (game.playerY >> 8) - 30, 4, 1)) {
                // Within 25 pixels it enters state 10 facing the player, with frame 4 (6 for the
                // boss) when 70 pixels behind it are free of walls, else the wall frame 30 (32).
                if (Math.abs(entities[ent][3] - (game.playerX >> 8)) <= 25) {
                    if (entities[ent][5] != 10) {
                        if (entities[ent][3] < game.playerX >> 8) {
                            if (!lineBlocked(entities[ent][3] + 12, entities[ent][4], entities[ent][3] + 12 - 70, entities[ent][4], 4, 1)) /*if tile is not block*/ {
                                entities[ent][15] = 1;
                                if (entities[ent][0] == 5) {
                                    queueAnimation(ent, 6 + entities[ent][15]);
                                } else {
                                    queueAnimation(ent, 4 + entities[ent][15]);
                                }
                            } else {
                                entities[ent][15] = 1; // WALL DETECTION
                                if (entities[ent][0] == 5) {
                                    queueAnimation(ent, 32 + entities[ent][15]);
                                } else {
                                    queueAnimation(ent, 30 + entities[ent][15]);
                                }
                            }
                            entities[ent][5] = 10;
                        } else if (entities[ent][3] > game.playerX >> 8) {
                            if (!lineBlocked(entities[ent][3] + 12, entities[ent][4], entities[ent][3] + 12 + 70, entities[ent][4], 4, 1)) /*if tile is not block*/ {
                                entities[ent][15] = 0;
                                if (entities[ent][0] == 5) {
                                    queueAnimation(ent, 6 + entities[ent][15]);
                                } else {
                                    queueAnimation(ent, 4 + entities[ent][15]);
                                }
                            } else {
                                entities[ent][15] = 0; // WALL DETECTION
                                if (entities[ent][0] == 5) {
                                    queueAnimation(ent, 32 + entities[ent][15]);
                                } else {
                                    queueAnimation(ent, 30 + entities[ent][15]);
                                }
                            }
                            entities[ent][5] = 10;
                        }
                    }
                } else if (!(entities[ent][5] == 20 || game.actionState == 7 || game.actionState == 3)) {
                    // At 26 to 30 pixels with a clear line: at exactly 30 it moves toward the
                    // player in state 12, otherwise it strikes in state 8 with variant 1 or 2 in
                    // column 27 chosen at random.
                    if (!lineBlocked(entities[ent][3] + 12, entities[ent][4] - 26, game.playerX >> 8, (game.playerY >> 8) - 33, 4, 1)) /*if tile is not block*/ {
                        if (entities[ent][3] < game.playerX >> 8) {
                            entities[ent][15] = 1;
                        } else {
                            entities[ent][15] = 0;
                        }
                        if (Math.abs(entities[ent][3] - (game.playerX >> 8)) >= 30) {
                            entities[ent][5] = 12;
                            if (entities[ent][3] <= game.playerX >> 8) {
                                entities[ent][15] = 1;
                            } else {
                                entities[ent][15] = 0;
                            }
                            if (entities[ent][0] == 5) {
                                queueAnimation(ent, 4 + entities[ent][15]);
                            } else {
                                queueAnimation(ent, 28 + entities[ent][15]);
                            }
                        } else if (entities[ent][0] == 5) {
                            if (game.randomRange(0, 1) == 0) {
                                entities[ent][5] = 8;
                                entities[ent][27] = 1;
                                queueAnimation(ent, 20 + entities[ent][15]);
                            } else {
                                entities[ent][5] = 8;
                                entities[ent][27] = 2;
                                queueAnimation(ent, 22 + entities[ent][15]);
                            }
                        } else {
                            entities[ent][5] = 8;
                            if (game.randomRange(0, 1) == 0) {
                                entities[ent][27] = 1;
                                queueAnimation(ent, 18 + entities[ent][15]);
                            } else {
                                entities[ent][27] = 2;
                                queueAnimation(ent, 20 + entities[ent][15]);
                            }
                            // A second coin flip may turn a non-boss strike into a state 10 dodge
                            // if the player is in action 4 or 6, as tryFlee decides.
                            if (game.randomRange(0, 1) == 0) {
                                this.tryFlee(ent);
                            }
                        }
                    }
                }
            }

            switch (entities[ent][5]) {
                // Patrol between column 11 (left bound) and column 12 (right bound): reaching a
                // bound turns the enemy and snaps x onto it, so overshoot from animation movement
                // does not build up.
                case 1:
                    if (entities[ent][3] >= entities[ent][12] && entities[ent][15] == 1) {
                        entities[ent][15] = 0;
                        entities[ent][3] = entities[ent][12];
                        queueAnimation(ent, 2 + entities[ent][15]);
                    } else if (entities[ent][3] <= entities[ent][11] && entities[ent][15] == 0) {
                        entities[ent][15] = 1;
                        entities[ent][3] = entities[ent][11];
                        queueAnimation(ent, 2 + entities[ent][15]);
                    }
                    // Spotting needs the enemy facing the player with a clear chest line, on
                    // screen, the player not in actions 3, 7 or 8, and a clear foot-level line.
                    // Within 48 pixels a ranged enemy (column 8 is 1) fires in state 2 and a melee
                    // one on the same row closes in with state 12.
                    if (this.isPlayerInRange(ent) && isOnScreen(ent, 5) && game.actionState != 7 && game.actionState != 3 && game.actionState != 8 && !this.lineBlocked(entities[ent][3] + 12, entities[ent][4], (game.playerX >> 8) + 11, game.playerY >> 8, 4, 1)) {
                        if (distanceBetween(entities[ent][3], entities[ent][4], game.playerX >> 8, game.playerY >> 8) <= 48) {
                            if (entities[ent][8] == 1) {
                                entities[ent][5] = 2;
                                game.sound.playOnce(2);
                                chooseAnimation(ent, slope);
                            } else if (entities[ent][4] == game.playerY >> 8) {
                                if (entities[ent][3] <= game.playerX >> 8) {
                                    entities[ent][15] = 1;
                                } else {
                                    entities[ent][15] = 0;
                                }
                                entities[ent][5] = 12;
                                if (entities[ent][0] == 5) {
                                    queueAnimation(ent, 4 + entities[ent][15]);
                                } else {
                                    queueAnimation(ent, 28 + entities[ent][15]);
                                }
                            }
                        }

                        // Facing turns toward the player whenever spotting succeeds, even beyond
                        // 48 pixels.
                        if (entities[ent][3] <= game.playerX >> 8) {
                            entities[ent][15] = 1;
                        } else {
                            entities[ent][15] = 0;
                        }
                    }
                    break;
                case 2:
                case 25:
                    updateChase(ent, slope);
                    break;
                // Search: column 9 counts frames; spotting the player makes a ranged enemy fire
                // and a melee one close in, otherwise after 50 frames the enemy heads home.
                case 3: 
                    entities[ent][9]++;
                    if (this.isPlayerInRange(ent) && isOnScreen(ent, 5) && game.actionState != 7 && game.actionState != 3 && game.actionState != 8) {
                        if (entities[ent][8] == 1) {
                            if (entities[ent][3] <= game.playerX >> 8) {
                                entities[ent][15] = 1;
                            } else {
                                entities[ent][15] = 0;
                            }
                            entities[ent][9] = 0;
                            entities[ent][5] = 2;
                            chooseAnimation(ent, slope);
                        } else {
                            if (entities[ent][3] <= game.playerX >> 8) {
                                entities[ent][15] = 1;
                            } else {
                                entities[ent][15] = 0;
                            }
                            entities[ent][5] = 12;
                            if (entities[ent][0] == 5) {
                                queueAnimation(ent, 4 + entities[ent][15]);
                            } else {
                                queueAnimation(ent, 28 + entities[ent][15]);
                            }
                        }
                    } else if (entities[ent][9] >= 50) {
                        // Going home in state 4, facing toward the home x in column 19.
                        entities[ent][9] = 0;
                        entities[ent][5] = 4;
                        if (entities[ent][19] <= entities[ent][3]) {
                            entities[ent][15] = 0;
                        } else {
                            entities[ent][15] = 1;
                        }
                        queueAnimation(ent, 2 + entities[ent][15]);
                    }
                    break;
                // On the way home, a visible player on the same row (not in actions 2, 3 or 7)
                // makes a ranged enemy step back in state 7 and a melee one with a clear
                // foot-level line close in with state 12.
                case 4: 
                    if (this.isOnScreen(ent, 5) && !this.lineBlocked(entities[ent][3] + 12, entities[ent][4] - 26, game.playerX >> 8, (game.playerY >> 8) - 33, 4, 1) && entities[ent][4] == game.playerY >> 8 && game.actionState != 7 && game.actionState != 3 && game.actionState != 2) {
                        if (entities[ent][8] == 1) {
                            entities[ent][5] = 7;
                            if (entities[ent][3] <= game.playerX >> 8) {
                                entities[ent][15] = 1;
                            } else {
                                entities[ent][15] = 0;
                            }
                            if (entities[ent][0] == 5) {
                                queueAnimation(ent, 4 + entities[ent][15]);
                            } else {
                                queueAnimation(ent, 28 + entities[ent][15]);
                            }
                            break;
                        }
                        if (!this.lineBlocked(entities[ent][3] + 12, entities[ent][4], game.playerX >> 8, game.playerY >> 8, 4, 1)) {
                            if (entities[ent][3] <= game.playerX >> 8) {
                                entities[ent][15] = 1;
                            } else {
                                entities[ent][15] = 0;
                            }
                            entities[ent][5] = 12;
                            if (entities[ent][0] == 5) {
                                queueAnimation(ent, 4 + entities[ent][15]);
                            } else {
                                queueAnimation(ent, 28 + entities[ent][15]);
                            }
                        }
                        break;
                    }
                    // walk back to the home position
                    if (entities[ent][15] == 0) {
                        // Arrival is detected by passing the home x in the walking direction;
                        // position and facing are then restored from columns 19 to 21, and column
                        // 10 decides between standing (state 0) and patrol (state 1).
                        if (entities[ent][3] <= entities[ent][19]) {
                            entities[ent][3] = entities[ent][19];
                            entities[ent][4] = entities[ent][20];
                            entities[ent][15] = entities[ent][21];
                            if (entities[ent][10] == 0) {
                                entities[ent][5] = 0;
                                queueAnimation(ent, 0 + entities[ent][15]);
                                break;
                            }
                            entities[ent][5] = 1;
                            queueAnimation(ent, 2 + entities[ent][15]);
                        }
                        break;
                    }
                    if (entities[ent][15] == 1 && entities[ent][3] > entities[ent][19]) {
                        entities[ent][3] = entities[ent][19];
                        entities[ent][4] = entities[ent][20];
                        entities[ent][15] = entities[ent][21];
                        if (entities[ent][10] == 0) {
                            entities[ent][5] = 0;
                            queueAnimation(ent, 0 + entities[ent][15]);
                            break;
                        }
                        entities[ent][5] = 1;
                        queueAnimation(ent, 2 + entities[ent][15]);
                    }
                    break;
                // Stagger after a hit: when the animation ends, health drops by column 23 times 3
                // for a turret front hit, times 2 for a back hit or player attackType 0, else
                // once. Example: column 23 of 10 with a front hit removes 30.
                case 5: {
                    if (game.sprites[entities[ent][1]][entities[ent][2]].getElapsed() >= attackDuration(ent)) {
                        if (entities[ent][6] > 0) {
                            if (frontHit) {
                                entities[ent][6] -= entities[ent][23] * 3;
                                frontHit = false;
                            } else if (backHit) {
                                entities[ent][6] -= entities[ent][23] * 2;
                                backHit = false;
                            } else if (game.attackType == 0) {
                                entities[ent][6] -= entities[ent][23] * 2;
                            } else {
                                entities[ent][6] -= entities[ent][23];
                            }
                        }
                        // On stage 1 in the tutorial at combo step 5, enemy 4's health is forced
                        // to 0 whichever enemy is recovering.
                        if (game.stage == 1) {
                            if (game.tutorial && game.comboStep == 5) {
                                entities[4][6] = 0; // HP
                            }
                        }
                        // Zero health starts dying (state 6) with frame 14 plus facing; the boss
                        // uses 16 and also sets game.bossDefeated and heartFlag.
                        if (entities[ent][6] <= 0 && entities[ent][5] != 6) {
                            entities[ent][5] = 6;
                            if (entities[ent][0] == 5) {
                                game.bossDefeated = true;
                                game.heartFlag = true;
                                queueAnimation(ent, 16 + entities[ent][15]);
                                break;
                            }
                            queueAnimation(ent, 14 + entities[ent][15]);
                            break;
                        }
                        // A survivor clears column 26 and strikes back; melee enemies (column 8
                        // not 1) reuse the close-range rules from the top of the loop, with a boss
                        // at exactly 30 pixels closing in instead of swinging.
                        entities[ent][26] = 0;
                        if (entities[ent][8] != 1)
                        {
                            if (Math.abs(entities[ent][3] - (game.playerX >> 8)) <= 25) {
                                if (entities[ent][5] != 10) {
                                    if (entities[ent][3] < game.playerX >> 8) {
                                        if (!this.lineBlocked(entities[ent][3] + 12, entities[ent][4], entities[ent][3] + 12 - 70, entities[ent][4], 4, 1)) /*if tile is not block*/ {
                                            entities[ent][15] = 1;
                                            queueAnimation(ent, 4 + entities[ent][15]);
                                        } else {
                                            entities[ent][15] = 1; // WALL DETECTION
                                            queueAnimation(ent, 30 + entities[ent][15]);
                                        }
                                        entities[ent][5] = 10;
                                    } else if (entities[ent][3] > game.playerX >> 8) {
                                        if (!this.lineBlocked(entities[ent][3] + 12, entities[ent][4], entities[ent][3] + 12 + 70, entities[ent][4], 4, 1)) /*if tile is not block*/ {
                                            entities[ent][15] = 0;
                                            queueAnimation(ent, 4 + entities[ent][15]);
                                        } else {
                                            entities[ent][15] = 0; // WALL DETECTION
                                            queueAnimation(ent, 30 + entities[ent][15]);
                                        }
                                        entities[ent][5] = 10;
                                    }
                                }
                            } else if (!(game.actionState == 7 || game.actionState == 3)) {
                                if (entities[ent][3] < game.playerX >> 8) {
                                    entities[ent][15] = 1;
                                } else {
                                    entities[ent][15] = 0;
                                }
                                if (entities[ent][0] == 5) {
                                    if (Math.abs(entities[ent][3] - (game.playerX >> 8)) >= 30) {
                                        entities[ent][5] = 12;
                                        if (entities[ent][3] <= game.playerX >> 8) {
                                            entities[ent][15] = 1;
                                        } else {
                                            entities[ent][15] = 0;
                                        }
                                        if (entities[ent][0] == 5) {
                                            queueAnimation(ent, 4 + entities[ent][15]);
                                        } else {
                                            queueAnimation(ent, 28 + entities[ent][15]);
                                        }
                                    } else {
                                        if (game.randomRange(0, 1) == 0) {
                                            entities[ent][5] = 8;
                                            entities[ent][27] = 1;
                                            queueAnimation(ent, 20 + entities[ent][15]);
                                        } else {
                                            entities[ent][5] = 8;
                                            entities[ent][27] = 2;
                                            queueAnimation(ent, 22 + entities[ent][15]);
                                        }
                                    }
                                } else {
                                    entities[ent][5] = 8;
                                    if (game.randomRange(0, 1) == 0) {
                                        entities[ent][27] = 1;
                                        queueAnimation(ent, 18 + entities[ent][15]);
                                    } else {
                                        entities[ent][27] = 2;
                                        queueAnimation(ent, 20 + entities[ent][15]);
                                    }
                                }
                            }
                        } else
                        {
                            // Ranged enemies: when the roll is 0, the player shares the row and is
                            // at least 5 pixels away, they enter state 23 (frame 42, boss 44),
                            // which leads into state 25; otherwise a boss swings in melee and the
                            // others step back in state 7 facing the player.
                            byte roll;
                            if (entities[ent][0] == 5) {
                                roll = game.randomRange(0, 2);
                            } else {
                                roll = game.randomRange(0, 6);
                            }
                            if (roll == 0 && entities[ent][4] == game.playerY >> 8 && Math.abs(entities[ent][3] - (game.playerX >> 8)) >= 5) {
                                entities[ent][5] = 23;
                                if (entities[ent][3] <= game.playerX >> 8) {
                                    entities[ent][15] = 1;
                                } else {
                                    entities[ent][15] = 0;
                                }
                                if (entities[ent][0] == 5) {
                                    queueAnimation(ent, 44 + entities[ent][15]);
                                } else {
                                    queueAnimation(ent, 42 + entities[ent][15]);
                                }
                            } else if (entities[ent][0] == 5) {
                                entities[ent][5] = 8;
                                if (game.randomRange(0, 1) == 0) {
                                    entities[ent][27] = 1;
                                    queueAnimation(ent, 20 + entities[ent][15]);
                                } else {
                                    entities[ent][27] = 2;
                                    queueAnimation(ent, 22 + entities[ent][15]);
                                }
                            } else {
                                entities[ent][5] = 7;
                                if (entities[ent][3] <= game.playerX >> 8) {
                                    entities[ent][15] = 1;
                                } else {
                                    entities[ent][15] = 0;
                                }
                                if (entities[ent][0] == 5) {
                                    queueAnimation(ent, 4 + entities[ent][15]);
                                } else {
                                    queueAnimation(ent, 28 + entities[ent][15]);
                                }
                            }
                        }
                    }
                    break;
                }
                // Dying: when the animation ends the enemy becomes dead (state 11) and its marker
                // takes the drop frame from column 13, which state 11 then draws and makes
                // collectable.
                case 6: {
                    if (game.sprites[entities[ent][1]][entities[ent][2]].getElapsed() >= attackDuration(ent)) {
                        entities[ent][5] = 11;
                        game.markerSprites[ent][0].setFrame(entities[ent][13]);
                        // Killing enemy 4 on stage 1 ends the tutorial and raises popup message
                        // 44.
                        if (game.stage == 1 && game.tutorial) {
                            if (ent == 4) {
                                game.tutorial = false;
                                game.gameState.popupShown = true;
                                game.idleTimer = 10;
                                game.gameState.popupTimer = 0;
                                game.gameState.popupMessage = 44;
                            }
                        }
                        int partnerIndex = 0;
                        if (game.stage == 3) // ENEMY PARTNER
                        {
                            // Column 18 is a group number; each stage 3 death with an odd number
                            // from 1 to 9 adds to groupCounter, and the fifth sets groupActive and
                            // groupTriggered.
                            if (entities[ent][18] == 1 && entities[ent][5] == 11 || entities[ent][18] == 3 && entities[ent][5] == 11 || entities[ent][18] == 5 && entities[ent][5] == 11 || entities[ent][18] == 7 && entities[ent][5] == 11 || entities[ent][18] == 9 && entities[ent][5] == 11) {
                                this.groupCounter++;
                                if (this.groupCounter >= 5) {
                                    this.groupActive = true;
                                    this.groupTriggered = true;
                                }
                            }
                            // With groupActive set, an even-numbered death picks the partners row
                            // and group to wake (0 gives row 1 and group 2, 2 gives 2 and 4, 4
                            // gives 3 and 6, 6 gives 4 and 8), number 8 only sets finalPhase, and
                            // number 9 or a pending trigger picks row 0 and group 0.
                            if (this.groupActive) {
                                if (entities[ent][18] != 9 && !this.groupTriggered) {
                                    if (entities[ent][18] == 0) {
                                        partnerIndex = 1;
                                        groupId = 2;
                                    } else if (entities[ent][18] == 2) {
                                        partnerIndex = 2;
                                        groupId = 4;
                                    } else if (entities[ent][18] == 4) {
                                        partnerIndex = 3;
                                        groupId = 6;
                                    } else if (entities[ent][18] == 6) {
                                        partnerIndex = 4;
                                        groupId = 8;
                                    } else if (entities[ent][18] == 8) {
                                        this.finalPhase = true;
                                    }
                                } else {
                                    partnerIndex = 0;
                                    groupId = 0;
                                }
                                for (int other = 0; other < this.game.enemyCount; other++) {
                                    if (entities[other][18] == groupId) {
                                        entities[groupId][16] = 1;
                                        break;
                                    }
                                }
                                // Waking clears groupTriggered and column 3 of the partners row,
                                // unhides the first enemy with the chosen group number and puts it
                                // in state 12, and turns the row's partner enemy toward the
                                // player, with frame 28 for a soldier.
                                if (entities[ent][18] != 9 && !this.groupTriggered && (entities[ent][18] == 0 || entities[ent][18] == 2 || entities[ent][18] == 4 || entities[ent][18] == 6) || this.groupTriggered || entities[ent][18] == 9) {
                                    if (entities[groupId][16] == 1) {
                                        
                                        this.groupTriggered = false;
                                        short partner = partners[partnerIndex][0];
                                        
                                        partners[partnerIndex][3] = 0;
                                        for (int other = 0; other < this.game.enemyCount; other++) {
                                            if (entities[other][18] == groupId) {
                                                entities[other][16] = 0;
                                                entities[other][5] = 12;
                                                break;
                                            }
                                        }

                                        if (entities[partner][3] < game.playerX >> 8) {
                                            entities[partner][15] = 1;
                                        } else {
                                            entities[partner][15] = 0;
                                        }
                                        if (entities[partner][0] == 0) {
                                            queueAnimation(partner, 28 + entities[partner][15]);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                // Stepping back: a wall within 25 pixels ahead switches to search (state 3, frame
                // 6, boss 8) and pushes the enemy 10 pixels away from the wall.
                case 7: {
                    if (this.isWallAhead(ent, 25)) {
                        entities[ent][9] = 0;
                        entities[ent][5] = 3;
                        if (entities[ent][0] == 5) {
                            queueAnimation(ent, 8 + entities[ent][15]);
                        } else {
                            queueAnimation(ent, 6 + entities[ent][15]);
                        }
                        if (entities[ent][15] == 0) {
                            entities[ent][3] += 10;
                            break;
                        }
                        entities[ent][3] -= 10;
                        break;
                    }
                    // With the player in sight within 128 pixels and not in actions 3, 7 or 8, an
                    // enemy more than 5 pixels off the player's row goes home (state 4) and one
                    // within 5 pixels closes in with state 12.
                    if (this.isOnScreen(ent, 5) && this.isPlayerInRange(ent) && (entities[ent][4] >= (game.playerY >> 8) - 5 || entities[ent][4] <= (game.playerY >> 8) + 5) && distanceBetween(entities[ent][3], entities[ent][4], game.playerX >> 8, game.playerY >> 8) <= 128 && this.isOnScreen(ent, 5) && game.actionState != 7 && game.actionState != 3 && game.actionState != 8) {
                        if (entities[ent][4] < (game.playerY >> 8) - 5 || entities[ent][4] > (game.playerY >> 8) + 5) {
                            entities[ent][9] = 0;
                            entities[ent][5] = 4;
                            if (entities[ent][19] <= entities[ent][3]) {
                                entities[ent][15] = 0;
                            } else {
                                entities[ent][15] = 1;
                            }
                            if (entities[ent][0] == 5) {
                            }
                            queueAnimation(ent, 2 + entities[ent][15]);
                            System.out.println(" e ");
                        } else {
                            System.out.println(" d ");
                            if (entities[ent][3] <= game.playerX >> 8) {
                                entities[ent][15] = 1;
                            } else {
                                entities[ent][15] = 0;
                            }
                            entities[ent][5] = 12;
                            if (entities[ent][0] == 5) {
                                queueAnimation(ent, 4 + entities[ent][15]);
                            } else {
                                queueAnimation(ent, 28 + entities[ent][15]);
                            }
                        }
                    }
                    break;
                }
                // Melee swing: column 9 mirrors the sprite's sequence index each frame.
                case 8: 
                case 14: {
                    entities[ent][9] = game.sprites[entities[ent][1]][entities[ent][2]].sequenceIndex;
                    // The swing lands while the sequence is at attackStateFor, or one step later
                    // for non-bosses, and the body box overlaps targetBox, unless the player is in
                    // action 3, 6, 7, 8 or 10.
                    if ((game.sprites[entities[ent][1]][entities[ent][2]].sequenceIndex == this.attackStateFor(ent) || game.sprites[entities[ent][1]][entities[ent][2]].sequenceIndex == this.attackStateFor(ent) + 1) && this.touchesPlayer(ent)
                            && game.actionState != 6 && game.actionState != 3 && game.actionState != 10 && game.actionState != 8 && game.actionState != 7 && entities[ent][0] != 5
                            || game.sprites[entities[ent][1]][entities[ent][2]].sequenceIndex == this.attackStateFor(ent) && this.touchesPlayer(ent)
                            && game.actionState != 6 && game.actionState != 3 && game.actionState != 10 && game.actionState != 8 && game.actionState != 7 && entities[ent][0] == 5) {
                        // Column 7 is the damage; at zero health the player enters action 7 and
                        // the method returns at once, so later active enemies are neither updated
                        // nor drawn this frame.
                        game.health -= entities[ent][7];
                        game.sound.playOnce(3);
                        if (game.health <= 0 && game.actionState != 7) {
                            game.health = 0;
                            game.setAction((byte) 7, game.direction); // DEAD
                            return;
                        } else if (game.playerX >> 8 < entities[ent][3]) {
                            if (!lineBlocked((game.playerX >> 8) + 11, game.playerY >> 8, (game.playerX >> 8) + 11 - 40, game.playerY >> 8, 4, 1)) {
                                game.direction = 1;
                                game.setAction((byte) 6, game.direction); // HURT
                            } else {
                                game.direction = 1;
                                game.setAction((byte) 9, game.direction);
                            }
                        } else if (!lineBlocked((game.playerX >> 8) + 11, game.playerY >> 8, (game.playerX >> 8) + 11 + 40, game.playerY >> 8, 4, 1)) {
                            game.direction = 0;
                            game.setAction((byte) 6, game.direction); // HURT
                        } else {
                            game.direction = 0;
                            game.setAction((byte) 9, game.direction);
                        }
                    }
                    // At sequence step 0 of a kind 0 or 1 swing, a slash effect is queued; kind 0
                    // uses frame 9 or 10 for variant 1 and 11 or 12 for variant 2, kind 1 uses 13
                    // or 14 and 15 or 16, facing 0 taking the lower number.
                    if (entities[ent][0] == 0 || entities[ent][0] == 1) {
                        if (game.sprites[entities[ent][1]][entities[ent][2]].sequenceIndex == 0) {
                            entities[ent][24] = game.sprites[entities[ent][1]][entities[ent][2]].sequenceIndex;
                            int effectKind = 1;
                            if (entities[ent][27] == 1) {
                                if (entities[ent][0] == 0) {
                                    if (entities[ent][15] == 0) {
                                        effectKind = 9;
                                    } else {
                                        effectKind = 10;
                                    }
                                } else if (entities[ent][0] != 5) {
                                    if (entities[ent][15] == 0) {
                                        effectKind = 13;
                                    } else {
                                        effectKind = 14;
                                    }
                                }
                            } else if (entities[ent][0] == 0) {
                                if (entities[ent][15] == 0) {
                                    effectKind = 11;
                                } else {
                                    effectKind = 12;
                                }
                            } else if (entities[ent][0] != 5) {
                                if (entities[ent][15] == 0) {
                                    effectKind = 15;
                                } else {
                                    effectKind = 16;
                                }
                            }
                            // The effect borrows slot effectIndex of sprite group 8 and
                            // post-increments it; updateEffects resets it after 95.
                            this.game.sprites[8][0 + effectIndex].setFrame(effectKind);
                            this.addEffect(2, 0, entities[ent][3] + 0, entities[ent][4] - 0, 0, 0, 0 + effectIndex++);
                        }

                    }
                    // When the swing ends, columns 9 and 24 return to -1 and the next move depends
                    // on where the player is: within 25 pixels on the row it backs off in state
                    // 10, otherwise the branches below choose.
                    if (this.game.sprites[entities[ent][1]][entities[ent][2]].getElapsed() >= attackDuration(ent)) {
                        entities[ent][9] = -1;
                        entities[ent][24] = -1;
                        if (Math.abs(entities[ent][3] - (game.playerX >> 8)) <= 25 && entities[ent][4] == game.playerY >> 8) {
                            if (entities[ent][3] <= game.playerX >> 8) {
                                game.randomRange(0, 1);
                                if (!this.lineBlocked(entities[ent][3] + 12, entities[ent][4], entities[ent][3] + 12 - 70, entities[ent][4], 4, 1)) /*if tile is not block*/ {
                                    entities[ent][15] = 1;
                                    queueAnimation(ent, 4 + entities[ent][15]);
                                } else {
                                    entities[ent][15] = 1; // WALL DETECTION
                                    queueAnimation(ent, 30 + entities[ent][15]);
                                }
                                // For the boss the frame just set is then replaced by 32 plus
                                // facing.
                                if (entities[ent][0] == 5) {
                                    queueAnimation(ent, 32 + entities[ent][15]);
                                }
                                entities[ent][5] = 10;
                            } else if (entities[ent][3] > game.playerX >> 8) {
                                if (!this.lineBlocked(entities[ent][3] + 12, entities[ent][4], entities[ent][3] + 12 + 70, entities[ent][4], 4, 1)) /*if tile is not block*/ {
                                    entities[ent][15] = 0;
                                    queueAnimation(ent, 4 + entities[ent][15]);
                                } else {
                                    entities[ent][15] = 0; // WALL DETECTION
                                    queueAnimation(ent, 30 + entities[ent][15]);
                                }
                                if (entities[ent][0] == 5) {
                                    queueAnimation(ent, 32 + entities[ent][15]);
                                }
                                entities[ent][5] = 10;
                            }
                        } else if (!(game.actionState == 7 || game.actionState == 3)) {
                            if (entities[ent][3] <= game.playerX >> 8) {
                                entities[ent][15] = 1;
                            } else {
                                entities[ent][15] = 0;
                            }
                            // A ranged enemy near the player on its row swings again, otherwise
                            // steps back in state 7; a melee one swings when within 30, closes in
                            // when on the row, and otherwise searches in state 3.
                            if (entities[ent][8] == 1) {
                                if (Math.abs(entities[ent][3] - (game.playerX >> 8)) <= 30 && entities[ent][4] == game.playerY >> 8) {
                                    if (entities[ent][3] < game.playerX >> 8) {
                                        entities[ent][15] = 1;
                                    } else {
                                        entities[ent][15] = 0;
                                    }
                                    if (entities[ent][0] != 5) {
                                        entities[ent][5] = 8;
                                        if (game.randomRange(0, 1) == 0) {
                                            entities[ent][27] = 1;
                                            queueAnimation(ent, 18 + entities[ent][15]);
                                        } else {
                                            entities[ent][27] = 2;
                                            queueAnimation(ent, 20 + entities[ent][15]);
                                        }
                                        if (game.randomRange(0, 1) == 0) {
                                            this.tryFlee(ent);
                                        }
                                    } else {
                                            entities[ent][5] = 8;
                                            if (game.randomRange(0, 1) == 0) {
                                            entities[ent][27] = 1;
                                            queueAnimation(ent, 20 + entities[ent][15]);
                                        } else {
                                            entities[ent][27] = 2;
                                            queueAnimation(ent, 22 + entities[ent][15]);
                                        }
                                    }
                                } else {
                                    System.out.println(" f1 ");
                                    entities[ent][5] = 7;
                                    queueAnimation(ent, 28 + entities[ent][15]);
                                }
                            } else if (Math.abs(entities[ent][3] - (game.playerX >> 8)) <= 30 && entities[ent][4] == game.playerY >> 8) {
                                if (entities[ent][3] < game.playerX >> 8) {
                                    entities[ent][15] = 1;
                                } else {
                                    entities[ent][15] = 0;
                                }
                                if (entities[ent][0] == 5) {
                                    entities[ent][5] = 8;
                                    if (game.randomRange(0, 1) == 0) {
                                        entities[ent][27] = 1;
                                        queueAnimation(ent, 20 + entities[ent][15]);
                                    } else {
                                        entities[ent][27] = 2;
                                        queueAnimation(ent, 22 + entities[ent][15]);
                                    }
                                } else {
                                    entities[ent][5] = 8;
                                    if (game.randomRange(0, 1) == 0) {
                                        entities[ent][27] = 1;
                                        queueAnimation(ent, 18 + entities[ent][15]);
                                    } else {
                                        entities[ent][27] = 2;
                                        queueAnimation(ent, 20 + entities[ent][15]);
                                    }
                                }
                            } else if (entities[ent][4] == game.playerY >> 8) {
                                entities[ent][5] = 12;
                                if (entities[ent][0] == 5) {
                                    queueAnimation(ent, 4 + entities[ent][15]);
                                } else {
                                    queueAnimation(ent, 28 + entities[ent][15]);
                                }
                            } else {
                                entities[ent][9] = 0;
                                entities[ent][5] = 3;
                                if (entities[ent][0] == 5) {
                                    queueAnimation(ent, 8 + entities[ent][15]);
                                } else {
                                    queueAnimation(ent, 6 + entities[ent][15]);
                                }
                            }
                        } else {
                            // With the player dead or in action 3 the enemy walks home in state 4.
                            entities[ent][9] = 0;
                            entities[ent][5] = 4;
                            if (entities[ent][19] <= entities[ent][3]) {
                                entities[ent][15] = 0;
                            } else {
                                entities[ent][15] = 1;
                            }
                            queueAnimation(ent, 2 + entities[ent][15]);
                        }
                    }
                    break;
                }
                // After a shot's recovery: off screen it steps back (state 7), with the player
                // still in sights and not in actions 3, 7 or 8 it fires again (state 2), otherwise
                // it searches (state 3).
                case 9: {
                    if (game.sprites[entities[ent][1]][entities[ent][2]].getElapsed() >= attackDuration(ent)) {
                        if (!this.isOnScreen(ent, 5)) {
                            entities[ent][5] = 7;
                            if (entities[ent][3] <= game.playerX >> 8) {
                                entities[ent][15] = 1;
                            } else {
                                entities[ent][15] = 0;
                            }
                            queueAnimation(ent, 28 + entities[ent][15]);
                        } else if (!(game.actionState == 7 || game.actionState == 3 || game.actionState == 8) && this.isPlayerInRange(ent)) {
                            entities[ent][5] = 2;
                            this.chooseAnimation(ent, slope);
                            System.out.println(" BB ");
                        } else {
                            entities[ent][9] = 0;
                            entities[ent][5] = 3;
                            if (entities[ent][0] == 5) {
                                queueAnimation(ent, 8 + entities[ent][15]);
                            } else {
                                queueAnimation(ent, 6 + entities[ent][15]);
                            }
                        }
                    }
                    break;
                }
                // Backing off ends 10 ticks before attackDuration and moves on to state 12 facing
                // the player. Example: a soldier on frame 4 has duration 40, so the switch comes
                // at elapsed 30.
                case 10: {
                    if (game.sprites[entities[ent][1]][entities[ent][2]].getElapsed() >= attackDuration(ent) - 10) {
                        if (entities[ent][3] <= game.playerX >> 8) {
                            entities[ent][15] = 1;
                        } else {
                            entities[ent][15] = 0;
                        }
                        entities[ent][5] = 12;
                        if (entities[ent][0] == 5) {
                            queueAnimation(ent, 4 + entities[ent][15]);
                        } else {
                            queueAnimation(ent, 28 + entities[ent][15]);
                        }
                    }
                    break;
                }
                // Dead enemy with a drop (column 13 not 2): updatePickup draws the marker, and its
                // world-space box 0 is tested against targetBox while uncollected.
                case 11: {
                    this.pickupBoxes[ent][0].x = 0;
                    this.pickupBoxes[ent][0].y = 0;
                    if (entities[ent][13] != 2) {
                        updatePickup(ent);
                        this.game.markerSprites[ent][0].collide(this.pickupBoxes[ent], 0);
                        this.pickupBoxes[ent][0].x += entities[ent][3];
                        this.pickupBoxes[ent][0].y += entities[ent][4];
                        if (entities[ent][22] == 0 && this.pickupBoxes[ent][0].intersects(targetBox[0])) {
                            // A health drop is taken only below 100 health and adds 25, capped at
                            // 100 (90 becomes 100); an energy drop is always taken, adds 5 energy
                            // and one to killCount. Both mark it collected and switch the marker
                            // to its collected frame, kind plus 2.
                            if (entities[ent][13] == 0) {
                                if (game.health < 100) {
                                    game.sound.playOnce(4);
                                    entities[ent][22] = 1; // player contact - no more collision
                                    game.health += 25;
                                    if (game.health >= 100) {
                                        game.health = 100;
                                    }
                                    this.game.markerSprites[ent][0].setFrame(entities[ent][13] + 2);
                                }
                            } else if (entities[ent][13] == 1) {
                                game.sound.playOnce(4);
                                entities[ent][22] = 1;
                                game.energy += 5;
                                game.killCount++;
                                this.game.markerSprites[ent][0].setFrame(entities[ent][13] + 2);
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    updateAttack(ent, slope);
                    break;
                }
                case 20: {
                    updateSpecial(ent);
                    break;
                }
                // Boss move 21, started in updateAttack: when it ends, runPending and pendingIndex
                // are set and the enemy returns to state 7 (boss) or 0.
                case 21: {
                    System.out.println(new StringBuffer(" leeleleeelele ").append(game.sprites[entities[ent][1]][entities[ent][2]].getElapsed()).toString());
                    if (game.sprites[entities[ent][1]][entities[ent][2]].getElapsed() >= attackDuration(ent)) {
                        System.out.println(new StringBuffer(" +++ ").append(attackDuration(ent)).toString());
                        runPending = true;
                        pendingIndex = ent;
                        if (entities[ent][0] == 5) {
                            entities[ent][5] = 7;
                        } else {
                            entities[ent][5] = 0;
                        }
                        queueAnimation(ent, 0 + entities[ent][15]);
                    }
                    break;
                }
                // Boss move 22: when it ends, the player's actionState is kept in savedMode,
                // attackPending and pendingIndex are set and the enemy returns to state 7 (boss)
                // or 0.
                case 22: {
                    if (game.sprites[entities[ent][1]][entities[ent][2]].getElapsed() >= attackDuration(ent)) {
                        savedMode = game.actionState;
                        attackPending = true;
                        pendingIndex = ent;
                        if (entities[ent][0] == 5) {
                            entities[ent][5] = 7;
                            queueAnimation(ent, 0 + entities[ent][15]);
                            break;
                        }
                        entities[ent][5] = 0;
                        queueAnimation(ent, 0 + entities[ent][15]);
                    }
                    break;
                }
                // Wind-up that leads into the repeating fire state 25, frame 48 or 50 for the
                // boss.
                case 23: {
                    if (game.sprites[entities[ent][1]][entities[ent][2]].getElapsed() >= attackDuration(ent)) {
                        entities[ent][5] = 25;
                        if (entities[ent][0] == 5) {
                            queueAnimation(ent, 50 + entities[ent][15]);
                        } else {
                            queueAnimation(ent, 48 + entities[ent][15]);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
            // The health bar is drawn last so it lies over the sprite.
            drawStatus(ent);
        }
    }

    /**
     * Runs firing states 2 and 25. At sequence step 1, with the shot within its duration and the
     * player alive and in sights, the shot hits when the player shares the row and a 128-pixel ray
     * at chest height crosses an edge of targetBox, when the player is on another row with a clear
     * line, or in state 25 while the player is in action 2; actions 3, 8 and 10 avoid the first
     * two cases.
     */
    private void updateChase(int idx, int slope) {
        // Going off screen switches to state 7, but the rest of this method still runs this frame.
        if (!this.isOnScreen(idx, 5)) {
            System.out.println(" f6 ");
            entities[idx][5] = 7;
            if (entities[idx][3] <= game.playerX >> 8) {
                entities[idx][15] = 1;
            } else {
                entities[idx][15] = 0;
            }
            queueAnimation(idx, 28 + entities[idx][15]);
        }
        // Column 25 counts frames the player spends in action 2 on the same row while in sights,
        // up to 51; at 50 or more the enemy stops firing when the shot ends.
        if (this.isPlayerInRange(idx)) {
            if (entities[idx][4] == game.playerY >> 8) {
                if (entities[idx][25] <= 50 && game.actionState == 2) {
                    entities[idx][25]++;
                }
            }
        }
        if (game.sprites[entities[idx][1]][entities[idx][2]].getElapsed() <= attackDuration(idx) && game.sprites[entities[idx][1]][entities[idx][2]].sequenceIndex == 1 && game.actionState != 7 && this.isPlayerInRange(idx)) {
            game.sound.playOnce(2);
            // facing sets the ray direction: facing 0 sends it 128 pixels to the left of the
            // enemy's x.
            int facing = 1;
            if (entities[idx][15] == 0) {
                facing = -1;
            }
            // The four segmentsCross calls test the left, bottom, right and top edges of targetBox
            // in that order.
            if (game.playerY >> 8 == entities[idx][4] && (this.segmentsCross(entities[idx][3], entities[idx][4] - 26, entities[idx][3] + facing * 128, entities[idx][4] - 26, this.targetBox[0].x, this.targetBox[0].y, this.targetBox[0].x, this.targetBox[0].y + this.targetBox[0].height) || this.segmentsCross(entities[idx][3], entities[idx][4] - 26, entities[idx][3] + facing * 128, entities[idx][4] - 26, this.targetBox[0].x, this.targetBox[0].y + this.targetBox[0].height, this.targetBox[0].x + this.targetBox[0].width, this.targetBox[0].y + this.targetBox[0].height) || this.segmentsCross(entities[idx][3], entities[idx][4] - 26, entities[idx][3] + facing * 128, entities[idx][4] - 26, this.targetBox[0].x + this.targetBox[0].width, this.targetBox[0].y + this.targetBox[0].height, this.targetBox[0].x + this.targetBox[0].width, this.targetBox[0].y) || this.segmentsCross(entities[idx][3], entities[idx][4] - 26, entities[idx][3] + facing * 128, entities[idx][4] - 26, this.targetBox[0].x, this.targetBox[0].y, this.targetBox[0].x + this.targetBox[0].width, this.targetBox[0].y)) && game.actionState != 3 && game.actionState != 10 && game.actionState != 8 || game.playerY >> 8 != entities[idx][4] && !this.lineBlocked(entities[idx][3] + 12, entities[idx][4] - 26, (game.playerX >> 8) + 11, (game.playerY >> 8) - 30, 4, 1) && game.actionState != 3 && game.actionState != 10 && game.actionState != 8 || game.actionState == 2 && entities[idx][5] == 25) {
                // The hit lowers health by column 7, pushes the player into action 9 with
                // direction from the enemy's side, and shows one hit effect at a time through
                // effectShown.
                game.health -= entities[idx][7];
                game.sound.playOnce(3);
                if (game.health <= 0 && game.actionState != 7) {
                    game.health = 0;
                    game.setAction((byte) 7, game.direction); // DEAD
                    return;
                } else if (this.isPlayerInRange(idx)) {
                    if (entities[idx][3] <= game.playerX >> 8) {
                        game.direction = 0;
                    } else {
                        game.direction = 1;
                    }
                    game.setAction((byte) 9, game.direction);
                    if (!this.effectShown) {
                        this.effectShown = true;
                        game.sprites[8][0 + effectIndex].setFrame(0);
                        this.addEffect(1, 0, (game.playerX >> 8) + 11, (game.playerY >> 8) - 27, 0, 0, 0 + effectIndex++);
                    }
                }
            }
        }
        // When the shot ends: after 50 counted frames it closes in with state 12, state 25 repeats
        // itself unless the player is in action 3, and otherwise it enters recovery (state 9) with
        // frame 22 for level, 24 for positive and 26 for negative slope, the boss always 24.
        if (game.sprites[entities[idx][1]][entities[idx][2]].getElapsed() >= attackDuration(idx)) {
            if (entities[idx][25] >= 50) {
                entities[idx][25] = 0;
                entities[idx][5] = 12;
                if (entities[idx][0] == 5) {
                    queueAnimation(idx, 4 + entities[idx][15]);
                } else {
                    queueAnimation(idx, 28 + entities[idx][15]);
                }

            } else if (game.actionState != 3 && entities[idx][5] == 25) {
                entities[idx][5] = 25;
                if (entities[idx][0] == 5) {
                    queueAnimation(idx, 50 + entities[idx][15]);
                } else {
                    queueAnimation(idx, 48 + entities[idx][15]);
                }
            } else {
                entities[idx][5] = 9;
                if (entities[idx][0] == 5) {
                    queueAnimation(idx, 24 + entities[idx][15]);
                } else if (slope == 0) {
                    queueAnimation(idx, 22 + entities[idx][15]);
                } else if (slope > 0) {
                    queueAnimation(idx, 24 + entities[idx][15]);
                } else {
                    queueAnimation(idx, 26 + entities[idx][15]);
                }
            }
        }
    }

    /**
     * Close-in state 12. On the player's row it strikes at 30 pixels or less; between that and 60
     * a boss may pick a special move once retreatCount exceeds 1; a non-boss out of reach keeps
     * closing in.
     */
    private void updateAttack(int idx, int slope) {
        int dist = distanceBetween(entities[idx][3], entities[idx][4], game.playerX >> 8, game.playerY >> 8);
        if (this.isWallAhead(idx, 16)) {
            entities[idx][9] = 0;
            this.retreatCount++;
            entities[idx][5] = 4;
            if (entities[idx][19] <= entities[idx][3]) {
                entities[idx][15] = 0;
            } else {
                entities[idx][15] = 1;
            }
            queueAnimation(idx, 2 + entities[idx][15]);
        }
        // The wall check above does not return, so this line test can still replace state 4 with
        // search (state 3) in the same frame; both add to retreatCount.
        if (this.lineBlocked(entities[idx][3] + 12, entities[idx][4] - 26, (game.playerX >> 8) + 11, (game.playerY >> 8) - 30, 4, 1) || game.actionState == 7 || game.actionState == 3) {
            this.retreatCount++;
            entities[idx][9] = 0;
            entities[idx][5] = 3;
            if (entities[idx][0] == 5) {
                queueAnimation(idx, 8 + entities[idx][15]);
            } else {
                queueAnimation(idx, 6 + entities[idx][15]);
            }

        } else if (entities[idx][4] == game.playerY >> 8 && dist <= 30) {
            // A boss picks variant 1 (frame 20) or 2 (frame 22) at random and counts toward
            // retreatCount.
            if (entities[idx][0] == 5) {
                if (game.randomRange(0, 1) == 0) {
                    entities[idx][5] = 8;
                    entities[idx][27] = 1;
                    queueAnimation(idx, 20 + entities[idx][15]);
                } else {
                    entities[idx][5] = 14;
                    entities[idx][5] = 8;
                    entities[idx][27] = 2;
                    queueAnimation(idx, 22 + entities[idx][15]);
                }
                this.retreatCount++;
                return;
            }
            else
            {
            entities[idx][5] = 8;
            if (game.randomRange(0, 1) == 0) {
                entities[idx][27] = 1;
                queueAnimation(idx, 18 + entities[idx][15]);
            } else {
                entities[idx][27] = 2;
                queueAnimation(idx, 20 + entities[idx][15]);
            }
            if (game.randomRange(0, 1) == 0) {
                this.tryFlee(idx);
            }
            return;
            }
        } else if (entities[idx][4] == game.playerY >> 8 && dist <= 60 && this.retreatCount > 1 && game.actionState != 3 && game.actionState != 10) {
            // randomRange(0, 2) picks the boss's move: 0 fires at the player from 11 pixels in
            // front at chest height and enters state 21, 1 fires in state 2, anything else enters
            // state 22; non-bosses do nothing here.
            byte roll;
            if ((roll = game.randomRange(0, 2)) == 0) {
              if (entities[idx][0] == 5) {
                this.retreatCount = 0;
                if (entities[idx][3] >= game.playerX >> 8) {
                    entities[idx][15] = 0;
                    this.spawnEffect(5, entities[idx][3] - 11, entities[idx][4] - 30, 2, 0);
                } else {
                    entities[idx][15] = 1;
                    this.spawnEffect(5, entities[idx][3] + 11, entities[idx][4] - 30, 2, 0);
                }
                // Type 5 projectiles draw with sprite 4 of group 7 (spawnEffect selects it), so
                // that sprite's frame is set to match the facing.
                queueAnimation(idx, 63 + entities[idx][15]);
                game.sprites[7][4].setFrame(51 + entities[idx][15]);
                entities[idx][5] = 21;
                return;
              }
            } else if (roll == 1) {
                if (entities[idx][0] == 5) {
                    entities[idx][5] = 2;
                    game.sound.playOnce(2);
                    this.chooseAnimation(idx, slope);
                    return;
                }
            } else if (entities[idx][0] == 5) {
                this.retreatCount = 0;
                queueAnimation(idx, 65 + entities[idx][15]);
                entities[idx][5] = 22;
                return;
            }
        }
    }

    /**
     * State 20: while the enemy's animation runs, column 26 is set, and once the player's attack
     * sprite (group 7, index 0) passes 70 ticks for attackType 2 or 80 for type 0, the enemy loses
     * column 23 (double for type 0) each frame the player is in action 4. Zero health switches to
     * dying as in state 5.
     */
    private void updateSpecial(int idx) {
        if (this.game.sprites[entities[idx][1]][entities[idx][2]].getElapsed() < attackDuration(idx)) {
            entities[idx][26] = 1;
            if (this.game.attackType == 2 && this.game.sprites[7][0].getElapsed() >= 70 || this.game.attackType == 0 && this.game.sprites[7][0].getElapsed() >= 80) {
                if (entities[idx][6] > 0 && this.game.attackType != 4 && this.game.actionState == 4)
                {
                    if (this.game.attackType == 0) {
                        entities[idx][6] -= entities[idx][23] * 2;
                    } else {
                        entities[idx][6] -= entities[idx][23];
                    }
                }
                if (entities[idx][6] <= 0 && entities[idx][5] != 6) {
                    entities[idx][5] = 6;
                    if (entities[idx][0] == 5) {
                        game.bossDefeated = true;
                        game.heartFlag = true;
                        queueAnimation(idx, 16 + entities[idx][15]);
                        return;
                    }
                    queueAnimation(idx, 14 + entities[idx][15]);
                    return;
                }
            }
        }
        // At the end it takes one more column 23 of damage, clears column 26 and either dies or
        // steps back in state 7 facing the player.
        if (this.game.sprites[entities[idx][1]][entities[idx][2]].getElapsed() >= attackDuration(idx)) {
            entities[idx][6] -= entities[idx][23];
            entities[idx][26] = 0;

            if (entities[idx][6] <= 0 && entities[idx][5] != 6) {
                entities[idx][5] = 6;
                if (entities[idx][0] == 5) {
                    game.bossDefeated = true;
                    game.heartFlag = true;
                    queueAnimation(idx, 16 + entities[idx][15]);
                    return;
                }
                queueAnimation(idx, 14 + entities[idx][15]);
                return;
            }
            entities[idx][5] = 7;
            if (entities[idx][3] <= game.playerX >> 8) {
                entities[idx][15] = 1;
            } else {
                entities[idx][15] = 0;
            }
            queueAnimation(idx, 28 + entities[idx][15]);
        }
        // Tutorial case for enemy 0 on stage 1: near the end of the player's attack, at least 90
        // minus frameStep ticks, the tutorial message counter advances and the enemy is sent to
        // dying.
        if (idx == 0 && game.tutorial && game.stage == 1 && game.attackType == 0) {
            if (this.game.sprites[7][0].getElapsed() >= 90 - this.game.frameStep) {
                this.game.gameState.pendingMessage++;
                entities[idx][5] = 6;
                this.queueAnimation(idx, 14 + this.entities[idx][15]);
            }
        }
    }

    /**
     * Only while the player is in action 4 or 6 does a non-boss cancel into state 10 with frame 4
     * plus facing; the boss never does.
     */
    private void tryFlee(int idx) {
        if (this.game.actionState == 4 || this.game.actionState == 6) {
            if (this.entities[idx][0] != 5) {
                this.entities[idx][5] = 10;
                this.queueAnimation(idx, 4 + this.entities[idx][15]);
            }
        }
    }

    /**
     * Returns the closest active enemy that is not dead, lies on the side the player faces
     * (direction 0 needs it at or left of the player, direction 1 at or right) and has a clear
     * line to the player, or -1 when none does. Skipped slots keep 1000, so any real distance
     * under 1000 beats them. Example: slots at 1000 (skipped), 42 and 17 return the third slot's
     * enemy.
     */
    public final int findNearestActive() {
        int[] values = new int[this.activeCount];
        int[] indices = new int[this.activeCount];
        int found = 0;
        for (int slot = 0; slot < this.activeCount; slot++) {
            indices[slot] = 1000;
            values[slot] = 1000;
        }
        for (int slot = 0; slot < this.activeCount; slot++) {
            byte ent = this.activeIndices[slot];
            if (this.entities[ent][5] != 11 && (game.direction != 0 || game.playerX >> 8 >= this.entities[ent][3]) && (game.direction != 1 || game.playerX >> 8 <= this.entities[ent][3]) && !this.lineBlocked(this.entities[ent][3] + 12, this.entities[ent][4] - 26, (game.playerX >> 8) + 11, (game.playerY >> 8) - 30, 4, 1)) {
                found++;
                values[slot] = distanceBetween(this.entities[ent][3], this.entities[ent][4], game.playerX >> 8, game.playerY >> 8); // Player to enemy
                indices[slot] = ent;
            }
        }

        // Strict less-than keeps the earliest slot on ties.
        if (found > 0 && 0 < values.length) {
            int best = 0;
            for (int slot = 1; slot < values.length; slot++) {
                if (values[slot] < values[best]) {
                    best = slot;
                }
            }
            return indices[best];
        }
        return -1;
    }

    /**
     * Scans listed scenery from last to first for kind 11 or 12 (column 3) within 128 pixels right
     * of scroll x, with column 5 equal to 1, column 7 nonzero and lying on the side the player
     * faces, and appends each to candidates. It returns candidates[candidateIndex], which stays 0
     * from the array's initial value until something is stored there.
     */
    public final int findTurretTarget() {
        int entry;
        for (int i = this.listedCount - 1; i >= 0; i--)
        {
            entry = this.listedEntities[i];
            if (game.entities[entry][0] - game.scrollX <= 128 && game.entities[entry][0] - game.scrollX >= 0) {
                short kind = game.entities[entry][3];
                if (game.entities[entry][5] == 1 && (kind == 11 || kind == 12)) {
                    if (game.direction == 0) {
                        if (game.playerX >> 8 > game.entities[entry][0] && game.entities[entry][7] != 0) {
                            this.candidates[this.candidateCount] = entry;
                            this.candidateCount++;
                        }
                    } else if (game.playerX >> 8 < game.entities[entry][0] && game.entities[entry][7] != 0) {
                        this.candidates[this.candidateCount] = entry;
                        this.candidateCount++;
                    }
                }
            }
        }
        return this.candidates[this.candidateIndex];
    }

    /**
     * For one turret entity, checks each active enemy not staggered (5), dying (6) or dead (11)
     * against the turret's center x: closer than 60 is a front hit, 60 to 120 on either side a
     * back hit. A hit sets state 5 with frame 39 plus facing, raises frontHit or backHit and calls
     * game.hitEnemy. Example: center 200 gives x 230 a front hit, 290 a back hit, and 260 or 330
     * none.
     */
    public final int checkTurretHits(int entry) {
        for (int slot = 0; slot < this.activeCount; slot++) {
            byte ent = this.activeIndices[slot];
            int pass = 0;
            while (pass < 2) {
                // The scroll terms on both sides of each comparison cancel, so the tests run in
                // world x.
                int center = game.entities[entry][0] + (game.sprites[9][entry].getWidth(0) >> 1);
                game.sprites[9][entry].getHeight(0);
                if (this.entities[ent][3] - game.scrollX > center - 60 - game.scrollX && this.entities[ent][3] - game.scrollX < center + 60 - game.scrollX && this.entities[ent][5] != 11 && this.entities[ent][5] != 5 && this.entities[ent][5] != 6) {
                    this.queueAnimation(ent, 39 + this.entities[ent][15]);
                    this.entities[ent][5] = 5;
                    this.frontHit = true;
                    this.game.hitEnemy(ent);
                    break;
                }
                // The loop only repeats the same test; a miss advances pass until 2, so each enemy
                // is hit at most once per call.
                if ((this.entities[ent][3] - game.scrollX <= center - 120 - game.scrollX || this.entities[ent][3] - game.scrollX >= center - 60 - game.scrollX) && (this.entities[ent][3] - game.scrollX >= center + 120 - game.scrollX || this.entities[ent][3] - game.scrollX <= center + 60 - game.scrollX) || this.entities[ent][5] == 11 || this.entities[ent][5] == 5 || this.entities[ent][5] == 6) {
                    pass++;
                    continue;
                }
                this.queueAnimation(ent, 39 + this.entities[ent][15]);
                this.entities[ent][5] = 5;
                this.backHit = true;
                this.game.hitEnemy(ent);
                break;
            }
        }
        return 0;
    }

    /**
     * Draws health for a living, unhidden enemy: the boss gets a fixed HUD gauge, others a 3-pixel
     * vertical bar beside the sprite. Maximum health is 100 for kind 0, 150 for kind 1 and 200 for
     * the boss; any other kind leaves it 0 and the divisions below throw ArithmeticException.
     */
    private void drawStatus(int idx) {
        int barLen;
        if (this.entities[idx][16] != 1 && this.entities[idx][5] != 11 && this.entities[idx][5] != 6)/*alive */ {
            int maxHealth = 0;
            if (this.entities[idx][0] == 0) {
                maxHealth = 100;
            } else if (this.entities[idx][0] == 1) {
                maxHealth = 150;
            } else if (this.entities[idx][0] == 5) {
                maxHealth = 200;
            }
            // Health scaled to 0..12 pixels; example: 75 of 150 gives 6.
            barLen = this.entities[idx][6] * 12 / maxHealth;

            if (this.entities[idx][0] == 5) {
                int ticks;
                // Health scaled to the 21-pixel gauge; values from 1 to 4 are raised by one so a
                // nearly empty gauge still shows. Example: 20 of 200 gives 2, shown as 3.
                if ((ticks = this.entities[idx][6] * 21 / maxHealth) <= 5) {
                    if (ticks <= 5 && ticks >= 4) {
                        ticks = 5;
                    } else if (ticks < 4 && ticks >= 3) {
                        ticks = 4;
                    } else if (ticks < 3 && ticks >= 2) {
                        ticks = 3;
                    } else if (ticks < 2 && ticks >= 1) {
                        ticks = 2;
                    } else if (ticks <= 1 && ticks > 0) {
                        ticks = 1;
                    } else {
                        ticks = 0;
                    }
                }
                this.game.graphics.setColor(0x0000FF);
                BaseCanvas.drawRect(this.game.graphics, 84, 18, 22, 7);
                this.game.graphics.setColor(0);
                BaseCanvas.fillRect(this.game.graphics, 85, 19, 21, 6);
                this.game.graphics.setColor(0xFF0000);
                this.game.graphics.drawArc(108, 15, 13, 13, 180, 360);
                // The red fill ends at x 106, so it shrinks toward the right as health falls.
                BaseCanvas.fillRect(this.game.graphics, 85 + (21 - ticks), 19, ticks, 6);
                this.game.hudSheet.paint(this.game.graphics, 0, 110, 11, 0);
            } else {
                this.game.graphics.setColor(0x00FF00);
                // The bar's x is 20 pixels right of the enemy for facing 0 and 2 pixels right for
                // facing 1; its top drops by 12 - barLen so its bottom stays at y - 1 and it
                // empties from the top.
                BaseCanvas.fillRect(this.game.graphics, this.entities[idx][3] + 2 - 18 * (this.entities[idx][15] - 1) - this.game.scrollX, this.entities[idx][4] + (12 - barLen) - 13 - this.game.scrollY - this.game.bobOffset, 3, barLen);
                int screenX = this.entities[idx][3] - 18 * (this.entities[idx][15] - 1) - this.game.scrollX;
                int screenY = this.entities[idx][4] - this.game.scrollY - this.game.bobOffset;
                this.game.soldierSheet.paint(this.game.graphics, 152, screenX, screenY, 0);
            }
        }
    }

    /**
     * Sets the frame on the enemy's sprite immediately; a later call in the same update replaces
     * an earlier one.
     */
    public final void queueAnimation(int idx, int frame) {
        game.sprites[entities[idx][1]][entities[idx][2]].setFrame(frame);
    }

    /**
     * Walks all 32 command slots: types 1, 2 and 6 play a group 8 sprite until advance returns
     * false, then free the slot and clear effectShown; types 3 and 5 are projectiles that move,
     * test hits, stop on wall or lock tiles or when leaving the 128-pixel view, and draw with a
     * group 7 sprite.
     */
    public final void updateEffects() {
        for (int idx = 0; idx < 32; idx++) {
            int[] command;
            if ((command = this.commandQueue[idx])[0] != 0) {
                switch (command[0]) {
                    case 1: // hit effect on the player
                        if (this.game.sprites[8][command[6]].advance(this.game.frameStep)) {
                            this.game.sprites[8][command[6]].setX(command[2] - this.game.scrollX);
                            this.game.sprites[8][command[6]].setY(command[3] - this.game.scrollY);
                            this.game.sprites[8][command[6]].setTransform(0);
                            this.game.sprites[8][command[6]].paint(this.game.graphics);
                            break;
                        }
                        this.removeEffect(idx);
                        this.effectShown = false;
                        break;
                    case 2: // enemy attack effect
                        if (this.game.sprites[8][command[6]].advance(this.game.frameStep)) {
                            this.game.sprites[8][command[6]].setX(command[2] - this.game.scrollX);
                            this.game.sprites[8][command[6]].setY(command[3] - this.game.scrollY);
                            this.game.sprites[8][command[6]].setTransform(0);
                            this.game.sprites[8][command[6]].paint(this.game.graphics);
                            break;
                        }
                        this.removeEffect(idx);
                        this.effectShown = false;
                        break;
                    case 3:
                    case 5: // projectile
                        int baseX = command[2];
                        int baseY = command[3];
                        int nextX = baseX + command[4];
                        int nextY = baseY + command[5];
                        // A projectile moves only once its sprite's elapsed count reaches 10, so
                        // it first stays at its spawn point.
                        if (this.game.sprites[7][command[13]].getElapsed() >= 10) {
                            command[2] = nextX;
                            command[3] = nextY;
                        }
                        // Mode 1 shots hit every active enemy whose draw box contains them and are
                        // stopped by kind 12 scenery; other modes test targetBox and put the
                        // player in action 18.
                        if (this.aiMode == 1) {
                            for (int slot = 0; slot < this.activeCount; slot++) {
                                byte ent = this.activeIndices[slot];
                                if (this.pointInRect(command[2], command[3], this.drawBoxes[ent][0].x, this.drawBoxes[ent][0].y, this.drawBoxes[ent][0].width, this.drawBoxes[ent][0].height)) {
                                    this.game.enemyBlock = true;
                                    this.game.hitEnemy(ent);
                                }
                            }

                            for (int slot = 0; slot < this.listedLimit; slot++)
                            {
                                int listed = this.listedEntities[slot];
                                // The scenery box is shifted 3 pixels up and left, and the shot's
                                // drawn y, y plus column 10, is tested.
                                if (this.game.entities[listed][3] == 12 && this.game.entities[listed][3] == 12) {
                                    int x = this.game.entityBoxes[listed][0].x;
                                    int y = this.game.entityBoxes[listed][0].y;
                                    int w = this.game.entityBoxes[listed][0].getWidth(0);
                                    int h = this.game.entityBoxes[listed][0].getHeight(0);
                                    if (this.pointInRect(command[2], command[3] + command[10], x - 3, y - 3, w, h)) {
                                        this.game.enemyBlock = true;
                                    }
                                }
                            }

                        } else if(this.pointInRect(command[2], command[3], this.targetBox[0].x, this.targetBox[0].y, this.targetBox[0].width, this.targetBox[0].height))
                        {
                            this.game.enemyBlock = true;
                            game.setAction((byte) 18, game.direction);
                        }
                        int tile;
                        // Tiles from wallMin to wallMax, the single wallExact tile, or lockMin to
                        // lockMax end the shot; enemyBlock is cleared so the next projectile
                        // starts unblocked.
                        if ((tile = this.game.tileAt(command[2], command[3])) >= this.game.wallMin && tile <= this.game.wallMax || tile == this.game.wallExact || tile >= this.game.lockMin && tile <= this.game.lockMax) {
                            this.game.enemyBlock = false;
                            this.removeEffect(idx);
                            break;
                        }

                        // A shot that hit something or left the 0..128 horizontal view is removed
                        // instead of drawn, also clearing enemyBlock.
                        if (command[2] - this.game.scrollX <= 128 && command[2] - this.game.scrollX >= 0 && !this.game.enemyBlock) {
                            this.game.sprites[7][command[13]].setX(command[2] - this.game.scrollX);
                            this.game.sprites[7][command[13]].setY(command[3] + command[10] - this.game.scrollY);
                            this.game.sprites[7][command[13]].setTransform(0);
                            this.game.sprites[7][command[13]].paint(this.game.graphics);
                            this.game.sprites[7][command[13]].advance(this.game.frameStep);
                        } else {
                            this.game.enemyBlock = false;
                            this.removeEffect(idx);
                        }
                        break;
                    case 6:
                        if (this.game.sprites[8][command[6]].advance(this.game.frameStep)) {
                            this.game.sprites[8][command[6]].setX(command[2] - this.game.scrollX);
                            this.game.sprites[8][command[6]].setY(command[3] - this.game.scrollY);
                            this.game.sprites[8][command[6]].setTransform(0);
                            this.game.sprites[8][command[6]].paint(this.game.graphics);
                            break;
                        }
                        this.removeEffect(idx);
                        this.effectShown = false;
                        break;
                    default:
                        break;
                }
            }
        }
        // Indices above 95 can still be used by effects added before this check runs.
        if (this.effectIndex > 95) {
            this.effectIndex = 0;
        }
    }

    /**
     * Must run before addEffect, spawnEffect or updateEffects: allocates the 32 by 17 table and
     * fills freeSlots with 0 to 31 so every slot starts free.
     */
    public final void initEffects() {
        this.commandQueue = new int[32][17];
        this.freeSlots = new byte[32];
        this.queueHead = 0;
        this.queueTail = 0;
        for (int idx = 0; idx < 32; idx++) {
            this.freeSlots[idx] = (byte) idx;
        }
    }

    /**
     * Takes the next free slot and fills columns 0 to 6; with all 32 live the effect is dropped
     * without notice, and columns 7 onward keep whatever an earlier command left.
     */
    public final void addEffect(int type, int angle, int x, int y, int vx, int vy, int extra) {
        if (this.queueHead < this.queueTail + 32) {
            // The mask keeps the ever-growing counter inside the 32-entry ring; example: head 33
            // reads freeSlots[1].
            byte slot = this.freeSlots[this.queueHead++ & 0x1f];
            int[] command;
            (command = this.commandQueue[slot])[0] = type;
            command[1] = angle;
            command[2] = x;
            command[3] = y;
            command[4] = vx;
            command[5] = vy;
            command[6] = extra;
        }
    }

    /**
     * Creates a command starting near (x,y): mode 1 aims at the nearest active enemy if it is on
     * screen, else 128 pixels ahead along the player's direction; mode 2 aims at the player; mode
     * 0 uses angle 0, straight right. The direction becomes a per-step velocity of radius pixels,
     * and aiMode is overwritten for every live projectile.
     */
    public final void spawnEffect(int type, int x, int y, int mode, int extraIn) {
        int extra = extraIn;
        int targetX = 0;
        int targetY = 0;
        int sprite = 0;
        int offsetXv = 0;
        int aimOffsetY = 0;
        int radius = 8;
        this.targetIndex = -1;
        this.aiMode = mode;
        if (mode == 1) { // aim at the nearest enemy
            this.targetIndex = this.findNearestActive();
            short tx = 0;
            short ty = 0;
            if (this.targetIndex != -1) {
                tx = this.entities[this.targetIndex][3];
                ty = this.entities[this.targetIndex][4];
            }
            // The target must lie inside a 128 by 190 area from the scroll position; start and
            // target are then raised 30 pixels to chest height.
            if (this.targetIndex != -1 && tx - this.game.scrollX > 0 && tx - this.game.scrollX < 128 && ty - this.game.scrollY > 0 && ty - this.game.scrollY < 190) {
                targetX = this.entities[this.targetIndex][3];
                targetY = this.entities[this.targetIndex][4];
                y -= 30;
                targetY -= 30;
            } else {
                // Without a target the shot flies level: direction 0 aims 128 pixels left,
                // direction 1 128 pixels right.
                y -= 30;
                targetX = x + (game.direction * 2 - 1) * 128;
                targetY = y;
            }
        } else if (mode == 2) { // aim at the player
            targetX = this.game.playerX >> 8;
            targetY = this.game.playerY >> 8;
            targetY -= 30;
        }
        // Projectile types use sprite 2 (type 3) or 4 (type 5) of group 7, move 16 pixels per
        // step, zero column 6, and take a draw offset of -16, 2 or 15 from aimDirection.
        if (type == 3 || type == 5) {
            if (type == 3) {
                sprite = 2;
            } else {
                sprite = 4;
            }
            radius = 16;
            extra = 0;
            if (game.direction == 0) {
                offsetXv = 20;
            } else {
                offsetXv = 0;
            }
            switch (this.game.aimDirection) {
                case 0:
                    aimOffsetY = -16;
                    break;
                case 1:
                    aimOffsetY = 2;
                    break;
                case 2:
                    aimOffsetY = 15;
                    break;
                default:
                    break;
            }
        }
        int angle = 0;
        // Example: from (100,0) to (0,0) the y nudge gives dy -3 and dx -100, about -1.7 degrees
        // plus 180, so angle 178 and offsetX takes its 90..180 branch, giving a negative vx.
        if (mode != 0) {
            angle = angleBetween(x, y, targetX, targetY);

            if (angle < 0) {
                angle += 360;
            }
            if (angle > 359) {
                angle -= 360;
            }
        }
        // Velocity is truncated to short; updateEffects adds it once per frame after the sprite's
        // first 10 ticks.
        short vx = (short) this.offsetX(radius, angle);
        short vy = (short) this.offsetY(radius, angle);
        // The start x moves by the player's direction: for projectiles x - 20 facing 0 and x + 22
        // facing 1, for other types x or x + 22.
        this.addEffectFull(type, angle, x + game.direction * 22 - offsetXv, y, vx, vy, extra, offsetXv, aimOffsetY, mode, 0, sprite, -1, 0, 0);
    }

    /**
     * Same slot handling as addEffect but fills columns 0 to 7 and 9 to 16, leaving column 8 as it
     * was.
     */
    private void addEffectFull(int type, int angle, int x, int y, int vx, int vy, int extra, int offsetX, int offsetY, int mode, int zero, int sprite, int link, int flagA, int flagB) {
        if (this.queueHead < this.queueTail + 32) {
            byte slot = this.freeSlots[this.queueHead & 0x1f];
            this.queueHead++;
            int[] command;
            (command = this.commandQueue[slot])[0] = type;
            command[1] = angle;
            command[2] = x;
            command[3] = y;
            command[4] = vx;
            command[5] = vy;
            command[6] = extra;
            command[7] = 0;
            command[9] = offsetX;
            command[10] = offsetY;
            command[11] = mode;
            command[12] = zero;
            command[13] = sprite;
            command[14] = link;
            command[15] = flagA;
            command[16] = flagB;
        }
    }

    /**
     * Marks the slot free and appends it at queueTail; it must run once per live slot, since a
     * second call would put the index in the ring twice.
     */
    private void removeEffect(int idx) {
        this.commandQueue[idx][0] = 0;
        this.freeSlots[this.queueTail++ & 0x1f] = (byte) idx;
    }

    /**
     * Restores the free ring to 0 to 31 and zeroes both counters; column 0 of each command is left
     * as it is, so callers that want nothing drawn must clear those too.
     */
    public final void resetEffects() {
        this.queueHead = 0;
        this.queueTail = 0;
        for (int idx = 0; idx < 32; idx++) {
            this.freeSlots[idx] = (byte) idx;
        }
    }
}
