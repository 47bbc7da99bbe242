/*
 * Runs a side-scrolling action game on a fixed 128x160 canvas. On each frame update() polls input.
 * On the play screen (12) it drives the player state machine; on every other screen it dispatches
 * keys by gameState.SCREEN, and render() paints the matching screen. Player motion uses 24.8
 * fixed-point coordinates, checked against per-stage tile-id ranges that initLevel sets. Level
 * data is streamed in through the callbacks createLayers, setTile, handleLoadFlag and
 * readTileCommand, which fill the tile layers, this class's entity table and the enemy table held
 * by level. Stage loading is spread over successive paints of screen 11, keyed on
 * gameState.splashFrame, so sprites, assets and the level are built in a fixed order before play
 * starts.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Shared state such as stage, actionState, direction, jumpHeight, the scroll and camera offsets
 * and the tutorial combo progress is written by the update path and read by the paint path, and
 * the reverse. Both must run on the same canvas cycle for the values to stay consistent.
 */
public final class GameView extends BaseCanvas implements TableData, TransformTable, Tables {
    /**
     * Set to 3 when stage 5 finishes loading; the puzzle's difficulty is derived as puzzleLevel -
     * 1, so 2.
     */
    public byte puzzleLevel = 0;
    public byte stateVersion = 1;
    /**
     * String key drawn on the puzzle help screens 41 to 43, split across two lines; -1 skips that
     * text.
     */
    public short selectedItem = 0;
    /**
     * Created lazily by createPuzzle the first time screen 37 is handled or painted, or when stage
     * 5 loading completes.
     */
    public PipePuzzle puzzle;
    /**
     * Sprite groups indexed by role. Group 7 holds the player, using slots 0, 2 and 4. Group 8 is
     * a pool of 100 effect sprites. Groups 9 and 10 are indexed by entity slot and chosen by the
     * entity's layer column. releaseLevel drops the whole array.
     */
    public AnimatedSprite[][] sprites;
    public GameScreen gameState;
    public EnemyAi level;
    public SoundManager sound;
    public Random random;
    public Image backImage;
    public Glyph[] hudImages;
    public Glyph[] iconGlyphs;
    public SpriteSet iconSheet;
    /**
     * One marker sprite per enemy, sized from enemyTotal once initLevel has counted enemies during
     * the load.
     */
    public AnimatedSprite[][] markerSprites;
    public Glyph[] targetGlyphs;
    public SpriteSet targetSheet;
    /**
     * Single sprite painted over the centre of the currently grabbed type-11/12 entity.
     */
    public AnimatedSprite[] targetMarker;
    /**
     * Chosen on the first screen (submit sets it, help clears it) and toggled from the options and
     * pause menus; the title music only plays when it is set.
     */
    public boolean musicOn;
    /**
     * Copy of the base canvas frame delta, taken at the start of each update and passed to every
     * sprite's advance call.
     */
    public int frameStep = 0;
    public String version = "";
    public String userId = "";
    /**
     * Once set, initGame no longer asks the platform for a device id and keeps the random id it
     * generated.
     */
    public boolean deviceIdGenerated;
    public String checkLoginUrl = "";
    public String registerUrl = "";
    public String scoreUrl = "";
    /**
     * Sent as the appid query parameter when fetching leaderboard pages.
     */
    public String appId = "APP_ID";
    /**
     * Last URL opened through platformRequest from screen 58.
     */
    public String url = "";
    public String tadkaLive = "";
    /**
     * True only when the TadkaLive application property equals "yes" ignoring case; it gates
     * leaderboard paging and where the scoreboard exits to.
     */
    public boolean isTadkaLive;
    public String fbLogin = "";
    /**
     * Read from the fbLogin property; selects screen 57 rather than the exit prompt 19 from the
     * main menu.
     */
    public boolean isFbLogin;
    public String fbGameId = "";
    /**
     * Reset to 0 whenever the scoreboard switches mode or pages back.
     */
    public int leaderScroll = 0;
    /**
     * Trimmed text of the last HTTP response body; parseLeaderboard reads it.
     */
    public String message;
    /**
     * Byte count used when decoding the response body into message.
     */
    private int responseLength;
    /**
     * Counts frames after entering play. Key polling starts once it exceeds 5, after which it is
     * pinned at 10. drawWorld's top-popup timing only runs while it equals 10.
     */
    public int idleTimer = 0;
    /**
     * Clamped to 0..100: pickups cap it at 100, and drawHud clamps negatives to 0 before drawing
     * the bar.
     */
    public int health = 100;
    /**
     * Spent by attacks (3 for attack types 0 and 3, 10 for type 4) and refilled by 25 from type-1
     * pickups, capped at 100. Low energy forces the weapon down.
     */
    public int energy = 100;
    /**
     * Wraps back to 0 after 100; the low-health bar is drawn only when (blinkTimer >> 2) % 2 == 0,
     * giving four frames on and four off.
     */
    public int blinkTimer;
    /**
     * Row of zoneBounds that the player stands in. It stays -1 until isInZone finds a match and is
     * then cached.
     */
    public int zoneIndex = -1;
    public boolean exitReached = false;
    public boolean optionFlag;
    /**
     * Set when the score-entry flow opens the scoreboard; the next submit on screen 36 leaves to
     * the menu or to screen 44.
     */
    public boolean leaderboardOpen;
    public Graphics graphics;
    /**
     * Stays -1 until initGame finishes; update and render both test it to tell setup from normal
     * running. Some screens also store the screen to return to here.
     */
    public int lastScreen = -1;
    /**
     * Screen to return to from the how-to-play screen 6; 14 returns to the pause menu, anything
     * else goes to 17.
     */
    public int returnScreen = -100;
    /**
     * initGame clears the screen on the first three paints and performs setup on the fourth, when
     * the post-increment compares 3.
     */
    public int initCounter = 0;
    /**
     * Maps an action index to the key code tested by isActionPressed and isActionReleased; pollKey
     * and pollTutorialKey use indices 0 to 15.
     */
    public byte[] actionKeys;
    /**
     * Frames spent falling; setAction(8) resets it. Above 22 frames (30 on stage 2) fallDeath is
     * set and the next falling frame kills the player.
     */
    public int fallTimer = 0;
    /**
     * Tile ids probed each frame under and in front of the player; -1 means the probe point is
     * outside the map or was not taken.
     */
    public int tileBelow = -1;
    public int tileAhead = -1;
    /**
     * Entity slot of the single type-5 goal item added by tile command 115; stage 6 activates it
     * directly with the OK key.
     */
    public int itemIndex;
    public boolean fallDeath = false;
    public boolean tutorial = true;
    /**
     * Upper bound for comboStep; comboTable has six rows, so steps run 0 to 5.
     */
    public int comboLength = 5;
    public int comboStep = 0;
    /**
     * Key-state bitmasks that updateCombo rebuilds every frame from the current tutorial row; zero
     * means no key for that column.
     */
    public int comboMaskA;
    public int comboMaskB;
    public int comboMaskC;
    /**
     * Counts rightward 8-pixel pushes while in action state 3; tutorial step 1 needs more than
     * two.
     */
    public int pushCount;
    /**
     * Each row lists up to three action numbers for one tutorial step, with -1 unused. updateCombo
     * turns each number n into the mask 1 << (16 + n) | actionBit(16 + n).
     */
    public int[][] comboTable = {{4, 6, 8}, {2, 6, -1}, {9, -1, -1}, {5, 6, -1}, {7, 6, -1}, {9, 5, -1}};
    /**
     * Fade request: 1 fades out to the death screen 26, 3 fades back in and then resets to 0;
     * drawFade reads it.
     */
    public byte transition;
    public int fadeLevel = 0;
    /**
     * Selects the attack animation, its energy cost and its duration: -1 none, 0, 2, 3 or 4.
     * pollAction sets it from the weapon, and the tutorial overrides it.
     */
    public int attackType;
    /**
     * Weapon slot 0 to 2, cycled by key action 9 and dropped when energy is too low: slot 2 needs
     * 10, slot 1 needs 3.
     */
    public int weapon = 0;
    public boolean enemyBlock = false;
    /**
     * Ensures an attack-type-4 shot spawns once per attack; setAction(4) clears it.
     */
    public int shotFired;
    /**
     * Aim row for attack type 4: 0 when the player's feet are below the nearest enemy's y, 2 when
     * above, 1 when level or when no enemy is found.
     */
    public int aimDirection = -1;
    public int targetEnemy;
    /**
     * During tutorial steps 3 to 5 it blocks repeated attacks until updateCombo releases it.
     */
    public boolean comboLock = false;
    /**
     * Left and top limits for the view, recomputed every updateScroll; minScrollX is raised to
     * zoneX when the zone lock applies.
     */
    public short minScrollX = 0;
    public short minScrollY = 0;
    /**
     * Background layer offset used only on stage 3. It advances by farScrollSpeed each frame and
     * jumps back to 32 once its right edge passes 256.
     */
    public int farScrollX = 0;
    public int farScrollY = 0;
    public int farScrollSpeed = 16;
    /**
     * Vertical bob applied on stage 3. It rises on even ticks 6, 8 and 10 and falls on ticks 16,
     * 18 and 20 of a 21-tick bobTimer cycle, so it nets to zero each cycle.
     */
    public int bobOffset = 0;
    public int bobTimer = 0;
    // Player position in 24.8 fixed point.
    public int playerX = 0;
    /**
     * Same 24.8 format as playerX; playerY >> 8 is the feet line, and jumpHeight is subtracted
     * from it for probes and drawing while airborne.
     */
    public int playerY = 0;
    /**
     * Last action key acted on, or the direction chosen for scripted moves; moveStep sets it to -1
     * when no key is held, which stops walking.
     */
    public byte facing = 0;
    /**
     * 0 faces left and 1 faces right: the forward tile probe sits at x + direction * 22, and key 0
     * pushes playerX down while key 1 pushes it up.
     */
    public byte direction = 0;
    /**
     * Player state number. setAction is the main writer and updatePlayer's switch the main reader;
     * a few loaders write it directly.
     */
    public byte actionState = 0;
    /**
     * When set, loading a stage goes through the intro screen 28 and shows the stage's first
     * popup.
     */
    public boolean firstRun = true;
    public boolean hasSaved = false;
    /**
     * 0 during normal play. Once all enemies are down it counts frames, drives the black bars and
     * the exit walk, and at 25 advances stages other than stage 1.
     */
    private byte levelEndTimer = 0;
    /**
     * Wraps 0..100; timeLeft drops whenever it is a multiple of 10, so roughly once every 10
     * frames.
     */
    public int clockTick = 0;
    public int levelMinutes = 2;
    /**
     * Seconds remaining in the level, 120 with the default two minutes; initLevel resets it.
     */
    public int timeLeft = levelMinutes * 60;
    /**
     * Score weights used by addLevelScore: points per second left, per kill, and the per-hit
     * penalty, which is also the no-hit bonus.
     */
    public int timeBonus = 100;
    public int killCount = 0;
    public int killBonus = 50;
    public int hitCount = 0;
    public int hitPenalty = 1000;
    /**
     * Running totals across stages; addLevelScore adds to them and resetScore clears them.
     */
    public int totalHits = 0;
    public int totalBonus = 0;
    public int totalTime = 0;
    public int totalKills = 0;
    /**
     * Reset when a jump or wall jump starts; a mid-air turn is allowed only while it is below 2.
     */
    public int pushAcc = 0;
    /**
     * Pixels the player is drawn and probed above playerY during arcs; falling code drops it by 8
     * per frame until it reaches 0.
     */
    public int jumpHeight = 0;
    /**
     * Current stage from 1. levelFiles is indexed by stage - 1, and stage 5 is the pipe puzzle
     * rather than a scrolling level.
     */
    public byte stage;
    /**
     * Tile size from setTileSet; tileAt shifts by 3 when tileW is 8 and by 4 otherwise.
     */
    public int tileW;
    public int tileH;
    public int mapCols;
    public int mapRows;
    /**
     * Stage 3 background layer, loaded in load phase 1; it is painted before layerNear, which
     * holds the tiles used for collision.
     */
    public TileMap layerFar;
    public TileMap layerNear;
    /**
     * Next free row in level.entities; readTileCommand fills one row per enemy command.
     */
    public int enemyCount;
    /**
     * Scroll-lock point taken from spawnTable row 0; on stage 4, combat replaces zoneX with
     * level.spawnCount.
     */
    public short zoneX;
    public short zoneY;
    /**
     * World size in pixels, cols * tileW by rows * tileH; the player and the view are clamped to
     * it.
     */
    public int worldW;
    public int worldH;
    /**
     * World position of the view's top-left corner, copied from screenX/screenY by updateScroll.
     */
    public int scrollX;
    public int scrollY;
    public int screenX;
    public int screenY;
    public boolean onGround;
    /**
     * Desired and current on-screen offset of the player. updateCamera eases the current offset
     * toward the target by 8 px per frame in x and 4 in y.
     */
    public short camTargetX;
    public short camTargetY;
    public short camCurX;
    public short camCurY;
    /**
     * Up to 12 rows of x, y and zone type, written by tile command 57; initLevel takes row 0.
     */
    public short[][] spawnTable;
    public byte zoneType;
    public byte spawnIndex;
    /**
     * Tile-id ranges that classify near-layer tiles. The wall range and wallExact count as ground,
     * the lock range blocks forward movement, and the ramp ranges shift the player vertically.
     * initLevel sets them per stage.
     */
    public int wallMin;
    public int wallMax;
    public short wallExact;
    public short lockMin;
    public short lockMax;
    public short rampUpMin;
    public short rampUpMax;
    public short rampDownMin;
    public short rampDownMax;
    /**
     * Extra ground ids accepted only by the idle walk check in action state 0.
     */
    public short tileWallA;
    public short tileWallB;
    /**
     * Level resource per stage, indexed by stage - 1; entries for stages 5 and 6 are -1.
     */
    public int[] levelFiles;
    public int[] zoneFiles;
    /**
     * 1 while the far layer is being loaded and 2 for the near layer; createLayers and setTile
     * route tiles by it.
     */
    public int loadPhase;
    public Glyph[] playerGlyphs;
    public Glyph[] soldierGlyphs;
    public Glyph[] bossGlyphs;
    public Glyph[] effectGlyphs;
    public Glyph[] turretGlyphs;
    public Glyph[] propGlyphs;
    public Glyph[] puzzleGlyphs;
    public SpriteSet playerSheet;
    public SpriteSet soldierSheet;
    public SpriteSet bossSheet;
    public SpriteSet effectSheet;
    public SpriteSet turretSheet;
    public SpriteSet propSheet;
    /**
     * Set when event 1 arrives during stage loading; when loading would enter play, it opens the
     * pause menu 14 instead.
     */
    public boolean reloadPending;
    public Glyph[] hudGlyphs;
    public SpriteSet hudSheet;
    public String language;
    /**
     * Up to 201 rows of 10 shorts. The columns are x, y, used state (0 or 1), type, param (-1
     * means no sprite), kind (1 interactive, 2 pickup), frame, flag, layer and extra. x is -1 in
     * unused rows.
     */
    public short[][] entities;
    public short entityCount;
    public boolean loading;
    public Shape[][] entityBoxes;
    /**
     * Must be -1 for the goal item to advance the stage; initLevel resets it.
     */
    public int lastEntity;
    /**
     * Grab mode: the confirm key locks onto a type-11/12 entity whose slot is stored in
     * grabbedIndex, or -1 when none.
     */
    public boolean grabbing;
    public int grabbedIndex;
    /**
     * Set while a live type-12 entity covers the point just ahead of the player; walking and
     * pushes stop while it is set.
     */
    public boolean blocked;
    public boolean heartFlag;
    /**
     * Must be true before the goal item reacts; activating the item clears it.
     */
    public boolean bossDefeated;
    /**
     * Five name/score rows per leaderboard page, cleared before each fetch.
     */
    public String[] leaderNames;
    public String[] leaderScores;
    public int leaderIndex;
    /**
     * Total entry count parsed from the response header; it bounds paging forward.
     */
    public int leaderTotal;
    /**
     * Number of '$' characters in the response header and the index of the last one, which
     * precedes the total.
     */
    public int dollarCount;
    public int dollarPos;
    public String leaderInput;
    public boolean leaderboardPending;
    public int tileSetId;
    /**
     * Sum of enemy counts reported by handleLoadFlag during loading. It sizes markerSprites and
     * bounds the level-clear check in drawWorld.
     */
    public int enemyTotal;
    /**
     * Per-kind ordinals written into column 2 of each enemy row as enemies are read.
     */
    public byte soldierId;
    public byte bossId;
    /**
     * Number of rows in level.partners and the next row to fill; tile command 75 fills them.
     */
    public int pathCount;
    public byte pathIndex;
    public int itemTotal;
    /**
     * Up to nine rows of [x, first tile, last tile] from tile command 81; isInZone compares the
     * player against them.
     */
    public int[][] zoneBounds;
    public int zoneCount;
    /**
     * Trigger points placed by tile commands. Each armed flag lets its trigger fire once until it
     * is re-armed.
     */
    public int dangerX;
    public int dangerY;
    public boolean dangerArmed;
    public int trapX;
    public int trapY;
    public boolean trapArmed;
    public int startTriggerX;
    public int startTriggerY;
    public boolean startArmed;
    public boolean pushArmed;
    public int hitTriggerX;
    public int hitTriggerY;
    public boolean hitArmed;
    public int jumpTriggerX;
    public int jumpTriggerY;
    public boolean jumpArmed;
    public int exitX;
    public int exitY;
    public boolean exitArmed;

    /**
     * All tutorial triggers start armed; stage and tile-range defaults here are replaced by
     * initLevel when a level loads.
     */
    public GameView(MIDlet midlet) {
        super(midlet);
        int[] colors = new int[8];
        colors[0] = 16777215;
        colors[2] = 16711680;
        colors[3] = 65280;
        colors[4] = 255;
        colors[5] = 3355443;
        colors[6] = 3368550;
        colors[7] = 52326;
        stage = 1;
        enemyCount = 0;
        zoneX = 0;
        zoneY = 0;
        worldW = 0;
        worldH = 0;
        scrollX = 0;
        scrollY = 0;
        screenX = 0;
        screenY = 0;
        onGround = true;
        camTargetX = 0;
        camTargetY = 0;
        camCurX = 0;
        camCurY = 0;
        spawnTable = new short[12][3];
        zoneType = 0;
        spawnIndex = 0;
        wallMin = 0;
        wallMax = 0;
        wallExact = 512;
        lockMin = 512;
        lockMax = 512;
        rampUpMin = 512;
        rampUpMax = 512;
        rampDownMin = 512;
        rampDownMax = 512;
        tileWallA = 3;
        tileWallB = 2;
        // Level resource per stage: stage 1 uses index 0; indices 4 and 5 hold -1.
        levelFiles = new int[]{19462, 19460, 19463, 19461, -1, -1};
        zoneFiles = new int[5];
        zoneFiles[0] = 1;
        loadPhase = 0;
        reloadPending = false;
        language = "";
        entityCount = 0;
        lastEntity = -1;
        grabbedIndex = -1;
        blocked = false;
        leaderNames = new String[5];
        leaderScores = new String[5];
        leaderIndex = 0;
        dollarCount = 0;
        dollarPos = 0;
        leaderInput = "";
        leaderboardPending = false;
        enemyTotal = 0;
        itemTotal = 1;
        zoneCount = 0;
        dangerArmed = true;
        trapArmed = true;
        startArmed = true;
        pushArmed = true;
        hitArmed = true;
        jumpArmed = true;
        exitArmed = true;
    }

    /**
     * Routes lifecycle events: 0 reads properties and loads the HUD sheet, 1 stops sound and
     * redirects screens, 2 and 5 restart the title music on screen 3, and 3 saves state. Every
     * event is then passed to the base canvas handler.
     */
    public final void handleEvent(int event) {
        if (event == 0) {
            loadAppProperties();
            loadHud();
        } else if (event == 1) {
            // On the first screens the intro is flagged to show again on return.
            if (gameState.SCREEN == 2 || gameState.SCREEN == 0) {
                gameState.showIntro = true;
            }
            if (gameState.SCREEN == 3) {
                if (sound != null) {
                    sound.stopAll();
                }
                gameState.SCREEN = 35;
                gameState.updateScreenState();
            }
            // Leaving play, the popup or the puzzle for the pause menu 14 keeps the level loaded,
            // so play can resume from it.
            if (gameState.SCREEN == 12 || gameState.SCREEN == 29 || gameState.SCREEN == 37) {
                sound.stopAll();
                gameState.SCREEN = 14;
                gameState.updateScreenState();
            }
            // An event during loading cannot switch screens yet; updateStageLoading checks
            // reloadPending when loading ends.
            if (gameState.SCREEN == 11) {
                reloadPending = true;
            }
            if (sound != null) {
                sound.stopAll();
            }
        } else if (event == 2) {
            if (gameState.SCREEN == 3 && musicOn) {
                sound.playOnce(0);
            }
        } else if (event == 5) {
            if (gameState.SCREEN == 3 && musicOn) {
                sound.playOnce(0);
            }
        } else if (event == 3) {
            gameState.persistGameState((byte) 0, 1);
        }
        super.handleEvent(event);
    }

    /**
     * String.valueOf turns a missing TadkaLive property into "null", so the flag ends up false. A
     * missing fbLogin throws inside toLowerCase, the catch swallows it, and isFbLogin keeps its
     * previous value.
     */
    private void loadAppProperties() {
        try {
            appId = "APP_ID";
            tadkaLive = super.midlet.getAppProperty("TadkaLive");
            fbGameId = super.midlet.getAppProperty("fbGameId");
            if (String.valueOf(tadkaLive).toLowerCase().equals("yes")) {
                isTadkaLive = true;
            } else {
                isTadkaLive = false;
            }
            fbLogin = super.midlet.getAppProperty("fbLogin");
            if (fbLogin.toLowerCase().equals("yes")) {
                isFbLogin = true;
                return;
            }
            isFbLogin = false;
        } catch (Exception ex) {
        }
    }

    /**
     * Clears the previous response text so a failed request leaves message empty.
     */
    public final void openUrl(String url) {
        clearMessage();
        httpRequest(url, null);
    }

    /**
     * Resets the '$' counters so parseLeaderboard starts fresh, then decodes the first
     * responseLength bytes of the body with the platform's default charset. Request types up to 2
     * go to gameState; a positive mode is treated as a leaderboard page and parsed.
     */
    public final void onResponse(int mode, byte[] body) {
        dollarPos = 0;
        dollarCount = 0;
        this.responseLength = getResponseLength();
        if (body != null) {
            message = new String(body, 0, responseLength);
            message = message.trim();
        }
        if (gameState.requestType <= 2) {
            gameState.handleResponse(gameState.requestType);
        }
        if (mode > 0) {
            // The rank answer to a pending lookup is kept in leaderInput, and key 10 on the
            // scoreboard later turns it into a page number.
            if (leaderboardPending && gameState.SCREEN == 36 && gameState.menuMode == 2) {
                leaderInput = message;
            }
            if (mode >= 0) {
                gameState.menuMode = 1;
                if (gameState.menuMode == 1) {
                    parseLeaderboard();
                }
            }
        }
    }

    private void clearMessage() {
        message = "";
    }

    public final void restoreScreen() {
        gameState.SCREEN = lastScreen;
    }

    /**
     * The old puzzle is released and collected before the new one is built, so both never need
     * memory at once.
     */
    private void createPuzzle() {
        puzzle = null;
        System.gc();
        puzzle = new PipePuzzle(this);
    }

    /**
     * Does nothing until initGame has run and set lastScreen. On play screen 12 it runs the
     * tutorial combo and help-key handling before updatePlayer; every other screen goes to
     * handleScreenInput.
     */
    public final void update() {
        frameStep = super.frameDelta;
        if (lastScreen != -1) {
            updateKeys();
            if (gameState.SCREEN == 12) {
                if (tutorial && stage == 1) {
                    updateCombo();
                }
                // The help key during the stage 1 tutorial ends the tutorial instead of pausing.
                // If enemy 0 was mid-hit at step 3 or unlocked at step 4, it is given animation 14
                // and state 6.
                if (gameState.isHelpPressed() && stage == 1 && tutorial) {
                    if (comboStep == 3 && level.entities[0][5] == 20 || comboStep == 4 && !comboLock) {
                        level.queueAnimation(0, 14);
                        level.entities[0][5] = 6;
                    }
                    comboStep = 0;
                    tutorial = false;
                    gameState.popupShown = true;
                    idleTimer = 10;
                    gameState.popupTimer = 0;
                    gameState.popupMessage = 44;
                    gameState.repaintGame();
                } else if (gameState.isHelpPressed() && levelEndTimer < 2) {
                    gameState.savedIndex = gameState.selectedIndex;
                    gameState.SCREEN = 14;
                    sound.stopAll();
                    gameState.updateScreenState();
                    gameState.repaintGame();
                }
                updatePlayer();
                return;
            }
            handleScreenInput();
        }
    }

    /**
     * The health bar is 22 px wide at 100 health, so 50 health draws 11 px. The energy bar is 19
     * px wide, so 60 energy draws 11 px after integer division. The weapon icon uses HUD frame 7 +
     * weapon.
     */
    private void drawHud() {
        if (health < 0) {
            health = 0;
        }
        graphics.setColor(255);
        graphics.drawArc(5, 11, 16, 16, 180, 360);
        iconSheet.paint(graphics, 1, 13, 19, 0);
        BaseCanvas.drawRect(graphics, 20, 19, 23, 6);
        BaseCanvas.drawRect(graphics, 22, 10, 20, 7);
        graphics.setColor(0);
        BaseCanvas.fillRect(graphics, 21, 20, 22, 5);
        if (health > 0) {
            // At 30 health or less the bar turns red and blinks through blinkTimer.
            if (health <= 30) {
                graphics.setColor(16711680);
                blinkTimer++;
                if (blinkTimer > 100) {
                    blinkTimer = 0;
                }
                if ((blinkTimer >> 2) % 2 == 0) {
                    BaseCanvas.fillRect(graphics, 21, 20, 22 * health / 100, 5);
                }
            } else {
                graphics.setColor(255995);
                BaseCanvas.fillRect(graphics, 21, 20, 22 * health / 100, 5);
            }
        }
        graphics.setColor(0);
        BaseCanvas.fillRect(graphics, 23, 11, 19, 6);
        graphics.setColor(16776960);
        BaseCanvas.fillRect(graphics, 23, 11, 19 * energy / 100, 6);
        hudSheet.paint(graphics, 7 + weapon, 5, 11, 0);
    }

    /**
     * The first call scans every zoneBounds row and keeps the last one whose tile range, times 16
     * px, contains the player's x. After that the cached row decides, and the player is inside
     * while x lies within 100 px right of the row's x.
     */
    private boolean isInZone() {
        boolean inZone = false;
        if (zoneIndex == -1) {
            for (int i = 0; i < 9; i++) {
                if (playerX >> 8 >= zoneBounds[i][1] * 16 && playerX >> 8 <= zoneBounds[i][2] * 16) {
                    zoneIndex = i;
                }
            }
        }
        if (zoneIndex != -1 && playerX >> 8 >= zoneBounds[zoneIndex][0] && playerX >> 8 <= zoneBounds[zoneIndex][0] + 100) {
            inZone = true;
        }
        return inZone;
    }

    /**
     * Hit when the player's pixel x is within 100 px right of the trigger x, and the feet line
     * minus jumpHeight lies within range above the trigger y. For a trigger at (200, 300), a
     * player at x 250 with lifted feet at 280 hits. Range is 100 normally and 500 in wall-jump
     * state 10.
     */
    private boolean isTriggered(int x, int y) {
        boolean hit = false;
        int range = 100;
        int height = this.jumpHeight;
        if (actionState == 10) {
            range = 500;
        }
        if (playerX >> 8 >= x && playerX >> 8 <= x + 100 && (playerY >> 8) - height <= y && (playerY >> 8) - height >= y - range) {
            hit = true;
        }
        return hit;
    }

    /**
     * One case per screen number. Each reacts to that screen's keys and usually ends with
     * updateScreenState and repaintGame, so the new screen's layout is built before the next
     * paint.
     */
    private void handleScreenInput() {
        switch (gameState.SCREEN) {
            // First screen: submit turns music on, help turns it off. Both save the choice and
            // open screen 2.
            case 1: {
                if (gameState.isSubmitPressed()) {
                    musicOn = true;
                    gameState.persistGameState((byte) 0, 1);
                    gameState.SCREEN = 2;
                    gameState.updateScreenState();
                    gameState.repaintGame();
                } else if (gameState.isHelpPressed()) {
                    musicOn = false;
                    gameState.persistGameState((byte) 0, 1);
                    gameState.SCREEN = 2;
                    gameState.updateScreenState();
                    gameState.repaintGame();
                }
                break;
            }
            case 3: {
                // Any key except enter leaves screen 3 for the main menu, and backImage is dropped
                // to free its memory.
                if (getKeyState() != 0 && !gameState.isEnterPressed()) {
                    gameState.SCREEN = 4;
                    gameState.selectedIndex = 0;
                    sound.stopAll();
                    gameState.updateScreenState();
                    gameState.repaintGame();
                    backImage = null;
                }
                break;
            }
            case 4: {
                // The main menu offers indices 0 to 4, or 0 to 5 when gameState.registered is set;
                // both directions wrap through prevOption and nextOption.
                if (gameState.isLeftPressed() || gameState.isSelectPressed()) {
                    int max = 4;
                    if (gameState.registered) {
                        max = 5;
                    }
                    gameState.selectedIndex = (byte) prevOption(max);
                    gameState.repaintGame();
                } else if (gameState.isRightPressed() || gameState.isStartPressed()) {
                    int max = 4;
                    if (gameState.registered) {
                        max = 5;
                    }
                    gameState.selectedIndex = (byte) nextOption(max);
                    gameState.repaintGame();
                } else if (gameState.isSubmitPressed() || gameState.isNextPressed() || gameState.isOkPressed()) {
                    gameState.savedIndex = gameState.selectedIndex;
                    if (gameState.registered) {
                        switch (gameState.selectedIndex) {
                            // Item 0 keeps the current stage and score but reloads the level
                            // through screen 11; a previous save turns off the first-run intro.
                            case 0: {
                                if (hasSaved) {
                                    firstRun = false;
                                }
                                // resetTutorial must run before the reload so the trigger flags
                                // are re-armed before the level's triggers are read.
                                resetTutorial();
                                sound.stopAll();
                                releaseLevel();
                                loading = true;
                                gameState.SCREEN = 11;
                                gameState.updateScreenState();
                                gameState.repaintGame();
                                break;
                            }
                            case 1: {
                                resetTutorial();
                                gameState.SCREEN = 18;
                                gameState.updateScreenState();
                                gameState.repaintGame();
                                break;
                            }
                            case 2: {
                                gameState.SCREEN = 17;
                                gameState.updateScreenState();
                                gameState.repaintGame();
                                break;
                            }
                            case 3: {
                                gameState.SCREEN = 7;
                                gameState.updateScreenState();
                                gameState.repaintGame();
                                break;
                            }
                            case 4: {
                                gameState.menuMode = 2;
                                gameState.SCREEN = 36;
                                gameState.updateScreenState();
                                gameState.repaintGame();
                                break;
                            }
                            case 5: {
                                lastScreen = gameState.SCREEN;
                                if (isFbLogin) {
                                    gameState.SCREEN = 57;
                                } else {
                                    gameState.SCREEN = 19;
                                }
                                gameState.updateScreenState();
                                gameState.repaintGame();
                                break;
                            }
                        }
                    } else {
                        switch (gameState.selectedIndex) {
                            // Without a registration, item 0 starts fresh: score and totals are
                            // cleared, the intro is shown again, and the camera start offsets are
                            // reset before loading.
                            case 0: {
                                resetTutorial();
                                firstRun = true;
                                hasSaved = false;
                                sound.stopAll();
                                resetScore();
                                releaseLevel();
                                loading = true;
                                gameState.SCREEN = 11;
                                setStartPosition();
                                gameState.updateScreenState();
                                gameState.repaintGame();
                                break;
                            }
                            case 1: {
                                gameState.SCREEN = 17;
                                gameState.updateScreenState();
                                gameState.repaintGame();
                                break;
                            }
                            case 2: {
                                gameState.SCREEN = 7;
                                gameState.updateScreenState();
                                gameState.repaintGame();
                                break;
                            }
                            case 3: {
                                gameState.SCREEN = 36;
                                gameState.menuMode = 2;
                                gameState.updateScreenState();
                                gameState.repaintGame();
                                break;
                            }
                            case 4: {
                                lastScreen = gameState.SCREEN;
                                if (isFbLogin) {
                                    gameState.SCREEN = 57;
                                } else {
                                    gameState.SCREEN = 19;
                                }
                                gameState.updateScreenState();
                                gameState.repaintGame();
                                break;
                            }
                        }
                    }
                }
                break;
            }
            case 6:
            case 8:
            case 9: {
                // Help returns to the pause menu only from screen 6 reached from the pause menu;
                // all other cases go to the help menu 17. The font sheet in fontSheets[2] is
                // dropped before collecting.
                if (gameState.isHelpPressed()) {
                    if (gameState.SCREEN == 6 && returnScreen == 14) {
                        gameState.SCREEN = 14;
                    } else {
                        gameState.SCREEN = 17;
                    }
                    gameState.selectedIndex = gameState.savedIndex;
                    gameState.fontSheets[2] = null;
                    System.gc();
                    gameState.updateScreenState();
                    gameState.repaintGame();
                } else if (gameState.isLeftPressed() || gameState.isSelectPressed()) {
                    if (gameState.scrollIndex > 0) {
                        gameState.scrollIndex--;
                    }
                } else if (gameState.isRightPressed() || gameState.isStartPressed()) {
                    if (gameState.scrollIndex < gameState.lastLineIndex) {
                        gameState.scrollIndex++;
                    }
                }
                break;
            }
            case 7: {
                if (gameState.isLeftPressed() || gameState.isSelectPressed()) {
                    gameState.selectedIndex = (byte) prevOption(1);
                    gameState.repaintGame();
                } else if (gameState.isRightPressed() || gameState.isStartPressed()) {
                    gameState.selectedIndex = (byte) nextOption(1);
                    gameState.repaintGame();
                }
                if (gameState.isSubmitPressed() || gameState.isOkPressed() || gameState.isNextPressed()) {
                    switch (gameState.selectedIndex) {
                        // Item 0 toggles music and starts loop 11 when turned on. Item 1 toggles
                        // gameState.soundOn, and the tutorial flag follows it.
                        case 0: {
                            if (!musicOn) {
                                musicOn = true;
                            } else {
                                musicOn = false;
                            }
                            if (musicOn) {
                                sound.playLoop(11);
                            }
                            gameState.repaintGame();
                            break;
                        }
                        case 1: {
                            gameState.soundOn = !gameState.soundOn;
                            if (gameState.soundOn) {
                                tutorial = true;
                            } else {
                                tutorial = false;
                            }
                            gameState.repaintGame();
                            break;
                        }
                    }
                }
                if (gameState.isHelpPressed()) {
                    gameState.selectedIndex = gameState.savedIndex;
                    gameState.SCREEN = 4;
                    gameState.updateScreenState();
                    gameState.repaintGame();
                }
                break;
            }
            case 13: {
                if (gameState.isSubmitPressed()) {
                    gameState.SCREEN = 4;
                    gameState.selectedIndex = 0;
                    sound.stopAll();
                    gameState.updateScreenState();
                    gameState.repaintGame();
                }
                break;
            }
            case 14: {
                // The pause menu's last index comes from gameState.subMode.
                if (gameState.isLeftPressed() || gameState.isSelectPressed()) {
                    gameState.selectedIndex = (byte) prevOption(gameState.subMode);
                    gameState.repaintGame();
                } else if (gameState.isRightPressed() || gameState.isStartPressed()) {
                    gameState.selectedIndex = (byte) nextOption(gameState.subMode);
                    gameState.repaintGame();
                } else if (gameState.isSubmitPressed() || gameState.isOkPressed() || gameState.isNextPressed()) {
                    gameState.savedIndex = gameState.selectedIndex;
                    switch (gameState.selectedIndex) {
                        // Resuming restarts the stage music and returns to play, or to the puzzle
                        // screen 37 on stage 5.
                        case 0: {
                            playLevelMusic();
                            if (stage != 5) {
                                gameState.SCREEN = 12;
                            } else {
                                gameState.SCREEN = 37;
                            }
                            gameState.updateScreenState();
                            gameState.repaintGame();
                            break;
                        }
                        case 1: {
                            if (!musicOn) {
                                musicOn = true;
                            } else {
                                musicOn = false;
                            }
                            if (musicOn) {
                                sound.playLoop(11);
                            }
                            gameState.persistGameState((byte) 0, 1);
                            gameState.repaintGame();
                            break;
                        }
                        case 2: {
                            returnScreen = 14;
                            gameState.SCREEN = 6;
                            gameState.updateScreenState();
                            gameState.repaintGame();
                            break;
                        }
                        // Saves state before showing screen 25, so its submit (menu) and help
                        // (pause) branches start from saved progress.
                        case 3: {
                            gameState.persistGameState((byte) 0, 1);
                            gameState.SCREEN = 25;
                            gameState.updateScreenState();
                            gameState.repaintGame();
                            break;
                        }
                    }
                }
                break;
            }
            case 17: {
                if (gameState.isLeftPressed() || gameState.isSelectPressed()) {
                    gameState.selectedIndex = (byte) prevOption(2);
                    gameState.repaintGame();
                } else if (gameState.isRightPressed() || gameState.isStartPressed()) {
                    gameState.selectedIndex = (byte) nextOption(2);
                    gameState.repaintGame();
                } else if (gameState.isSubmitPressed() || gameState.isNextPressed()) {
                    lastScreen = 17;
                    returnScreen = 17;
                    gameState.savedIndex = gameState.selectedIndex;
                    switch (gameState.selectedIndex) {
                        case 0: {
                            gameState.SCREEN = 6;
                            gameState.updateScreenState();
                            break;
                        }
                        case 1: {
                            gameState.SCREEN = 8;
                            gameState.updateScreenState();
                            break;
                        }
                        // The credits screen needs font sheet 2, which is loaded here and released
                        // when leaving screens 6, 8 and 9.
                        case 2: {
                            gameState.fontSheets[2] = SpriteLoader.loadSpriteSheet(37889);
                            gameState.SCREEN = 9;
                            gameState.updateScreenState();
                            break;
                        }
                    }
                    gameState.repaintGame();
                } else if (gameState.isHelpPressed()) {
                    // Back to the main menu with the cursor on the help entry, whose index depends
                    // on the registered flag.
                    if (gameState.registered) {
                        gameState.selectedIndex = 2;
                    } else {
                        gameState.selectedIndex = 1;
                    }
                    gameState.SCREEN = 4;
                    gameState.updateScreenState();
                    gameState.repaintGame();
                }
                break;
            }
            case 18: {
                // Confirms a full restart. Progress goes back to stage 1 with zero score and hits,
                // the state is saved, and the level is reloaded. Cancelling restores registered.
                if (gameState.isSubmitPressed()) {
                    gameState.registered = false;
                    hitCount = 0;
                    firstRun = true;
                    hasSaved = false;
                    stage = 1;
                    gameState.splashFrame = 0;
                    resetScore();
                    gameState.persistGameState((byte) 0, 1);
                    sound.stopAll();
                    releaseLevel();
                    gameState.SCREEN = 11;
                    setStartPosition();
                    gameState.updateScreenState();
                    gameState.repaintGame();
                } else if (gameState.isHelpPressed()) {
                    gameState.SCREEN = 4;
                    gameState.registered = true;
                    gameState.updateScreenState();
                    gameState.repaintGame();
                }
                break;
            }
            case 19: {
                // Submit saves high scores and exits. Help returns to a stored first screen (3 or
                // lower) or otherwise to the main menu, and restarts the title music when that is
                // screen 3.
                if (gameState.isSubmitPressed()) {
                    gameState.persistHighScores((byte) 0, 3);
                    exitGame(3);
                    gameState.repaintGame();
                } else if (gameState.isHelpPressed()) {
                    if (lastScreen <= 3) {
                        gameState.SCREEN = lastScreen;
                    } else {
                        gameState.SCREEN = 4;
                    }
                    if (gameState.SCREEN == 3 && musicOn) {
                        sound.playOnce(0);
                    }
                    gameState.updateScreenState();
                    gameState.repaintGame();
                }
                break;
            }
            case 25: {
                if (gameState.isSubmitPressed()) {
                    gameState.SCREEN = 4;
                    gameState.updateScreenState();
                    gameState.repaintGame();
                } else if (gameState.isHelpPressed()) {
                    gameState.SCREEN = 14;
                    gameState.updateScreenState();
                    gameState.repaintGame();
                }
                break;
            }
            case 26: {
                // Retry after death: the player returns to idle with full health, the level is
                // released and reloaded through screen 11, and the camera start offsets are reset.
                // stage is unchanged.
                if (gameState.isSubmitPressed()) {
                    actionState = 0;
                    setAction((byte) 0, direction);
                    health = 100;
                    sound.stopAll();
                    gameState.registered = true;
                    releaseLevel();
                    returnScreen = gameState.SCREEN;
                    gameState.SCREEN = 11;
                    setStartPosition();
                    gameState.updateScreenState();
                    gameState.repaintGame();
                } else if (gameState.isHelpPressed()) {
                    gameState.SCREEN = 4;
                    gameState.updateScreenState();
                    gameState.repaintGame();
                }
                break;
            }
            case 28: {
                // Leaving the intro starts play; stages 3, 6 and 7 open their popup text as play
                // begins.
                if (gameState.isSubmitPressed() || gameState.isOkPressed() || gameState.isNextPressed()) {
                    playLevelMusic();
                    gameState.SCREEN = 12;
                    if (stage == 7) {
                        gameState.popupMessage = 104;
                        gameState.popupTimer = 0;
                        gameState.popupShown = true;
                    }
                    if (stage == 3) {
                        gameState.popupMessage = 109;
                        gameState.popupTimer = 0;
                        gameState.popupShown = true;
                    }
                    if (stage == 6) {
                        gameState.popupMessage = 111;
                        gameState.popupTimer = 0;
                        gameState.popupShown = true;
                    }
                    gameState.updateScreenState();
                    gameState.repaintGame();
                } else if (gameState.isLeftPressed() || gameState.isSelectPressed()) {
                    if (gameState.scrollIndex > 0) {
                        gameState.scrollIndex--;
                    }
                } else if (gameState.isRightPressed() || gameState.isStartPressed()) {
                    if (gameState.scrollIndex < gameState.lastLineIndex) {
                        gameState.scrollIndex++;
                    }
                }
                break;
            }
            case 29: {
                if (gameState.isHelpPressed()) {
                    sound.stopAll();
                    lastScreen = gameState.SCREEN;
                    gameState.SCREEN = 14;
                    gameState.updateScreenState();
                    gameState.repaintGame();
                } else if (gameState.pendingMessage == 45 && getKeyState() != 0) {
                    gameState.SCREEN = 12;
                    gameState.updateScreenState();
                    gameState.repaintGame();
                } else if (gameState.pendingMessage == 41 && getKeyState() != 0) {
                    gameState.SCREEN = 12;
                    gameState.updateScreenState();
                    gameState.repaintGame();
                } else if (gameState.pendingMessage == 42 && getKeyState() != 0) {
                    gameState.SCREEN = 12;
                    gameState.updateScreenState();
                    gameState.repaintGame();
                }
                break;
            }
            case 35: {
                if (gameState.isHelpPressed()) {
                    gameState.SCREEN = 3;
                    if (musicOn && gameState.SCREEN == 3) {
                        sound.playOnce(0);
                    }
                    gameState.updateScreenState();
                    gameState.repaintGame();
                }
                break;
            }
            case 36: {
                if (gameState.isHelpPressed() && !leaderboardOpen) {
                    leaderboardPending = false;
                    leaderInput = "";
                    gameState.SCREEN = 4;
                    gameState.updateScreenState();
                    gameState.repaintGame();
                } else if (gameState.isKey10Pressed() && isTadkaLive) {
                    if (gameState.menuMode == 1) {
                        leaderboardPending = false;
                        gameState.menuMode = 2;
                        leaderScroll = 0;
                    } else {
                        leaderboardPending = false;
                        if (!leaderInput.equals("")) {
                            gameState.pageIndex = BaseCanvas.parseInt(leaderInput.trim(), 0) / 5;
                            if (BaseCanvas.parseInt(leaderInput.trim(), 0) % 5 == 0) {
                                gameState.pageIndex--;
                            }
                        } else {
                            gameState.pageIndex = 0;
                            leaderInput = "";
                        }
                        fetchLeaderboard(gameState.pageIndex * 5);
                    }
                    gameState.repaintGame();
                } else if (gameState.menuMode == 1 && (gameState.isClearPressed() || gameState.isUpPressed()) && isTadkaLive) {
                    if (gameState.pageIndex > 0) {
                        gameState.pageIndex--;
                        leaderScroll = 0;
                        fetchLeaderboard(gameState.pageIndex * 5);
                    }
                    gameState.repaintGame();
                } else if (gameState.menuMode == 1 && (gameState.isBackPressed() || gameState.isDownPressed()) && isTadkaLive) {
                    // Pages forward while a further page exists: with leaderTotal 12, pages 0 and
                    // 1 may advance (0 < 7, 5 < 7) but page 2 may not (10 < 7 fails).
                    if (gameState.pageIndex * 5 < leaderTotal - 5) {
                        gameState.pageIndex++;
                        fetchLeaderboard(gameState.pageIndex * 5);
                    }
                    gameState.repaintGame();
                } else if ((gameState.isSubmitPressed() || gameState.isNextPressed()) && leaderboardOpen) {
                    leaderboardOpen = false;
                    if (!isTadkaLive && !isFbLogin) {
                        gameState.SCREEN = 4;
                        gameState.selectedIndex = 0;
                        sound.stopAll();
                        gameState.updateScreenState();
                        gameState.repaintGame();
                    } else {
                        gameState.SCREEN = 44;
                        gameState.selectedIndex = 0;
                        sound.stopAll();
                        gameState.updateScreenState();
                        gameState.repaintGame();
                        backImage = null;
                    }
                }
                break;
            }
            case 37: {
                if (puzzle == null) {
                    createPuzzle();
                }
                puzzle.handleInput();
                break;
            }
            case 38: {
                // Puzzle result: key code 27 resets the puzzle and plays again, key code 29 saves
                // and returns to the menu.
                if (isKeyPressed((byte) 27)) {
                    puzzle.reset();
                    gameState.SCREEN = 37;
                    gameState.updateScreenState();
                }
                if (isKeyPressed((byte) 29)) {
                    gameState.persistGameState((byte) 0, 1);
                    gameState.SCREEN = 4;
                    gameState.updateScreenState();
                }
                break;
            }
            case 41: {
                // Screens 41, 42 and 43 form a forward chain of puzzle help pages; help steps
                // back, and submit on 43 opens the puzzle.
                if (gameState.isSubmitPressed() || gameState.isNextPressed()) {
                    gameState.SCREEN = 42;
                    gameState.scrollIndex = 0;
                    lastScreen = gameState.SCREEN;
                    gameState.updateScreenState();
                    gameState.repaintGame();
                } else if (gameState.isLeftPressed() || gameState.isSelectPressed()) {
                    if (gameState.scrollIndex > 0) {
                        gameState.scrollIndex--;
                    }
                } else if (gameState.isRightPressed() || gameState.isStartPressed()) {
                    if (gameState.scrollIndex < gameState.lastLineIndex) {
                        gameState.scrollIndex++;
                    }
                }
                break;
            }
            case 42: {
                if (gameState.isSubmitPressed() || gameState.isNextPressed()) {
                    gameState.SCREEN = 43;
                    lastScreen = gameState.SCREEN;
                    gameState.scrollIndex = 0;
                    gameState.updateScreenState();
                    gameState.repaintGame();
                } else if (gameState.isHelpPressed()) {
                    gameState.SCREEN = 41;
                    lastScreen = gameState.SCREEN;
                    gameState.scrollIndex = 0;
                    gameState.updateScreenState();
                    gameState.repaintGame();
                } else if (gameState.isLeftPressed() || gameState.isSelectPressed()) {
                    if (gameState.scrollIndex > 0) {
                        gameState.scrollIndex--;
                    }
                } else if (gameState.isRightPressed() || gameState.isStartPressed()) {
                    if (gameState.scrollIndex < gameState.lastLineIndex) {
                        gameState.scrollIndex++;
                    }
                }
                break;
            }
            case 43: {
                if (gameState.isSubmitPressed() || gameState.isNextPressed()) {
                    gameState.SCREEN = 37;
                    lastScreen = gameState.SCREEN;
                    gameState.scrollIndex = 0;
                    gameState.updateScreenState();
                    gameState.repaintGame();
                } else if (gameState.isHelpPressed()) {
                    gameState.SCREEN = 42;
                    lastScreen = gameState.SCREEN;
                    gameState.scrollIndex = 0;
                    gameState.updateScreenState();
                    gameState.repaintGame();
                } else if (gameState.isLeftPressed() || gameState.isSelectPressed()) {
                    if (gameState.scrollIndex > 0) {
                        gameState.scrollIndex--;
                    }
                } else if (gameState.isRightPressed() || gameState.isStartPressed()) {
                    if (gameState.scrollIndex < gameState.lastLineIndex) {
                        gameState.scrollIndex++;
                    }
                }
                break;
            }
            case 44: {
                if (gameState.isLeftPressed() || gameState.isSelectPressed()) {
                    gameState.selectedIndex = (byte) prevOption(gameState.subMode);
                    gameState.repaintGame();
                } else if (gameState.isRightPressed() || gameState.isStartPressed()) {
                    gameState.selectedIndex = (byte) nextOption(gameState.subMode);
                    gameState.repaintGame();
                }
                // The selected item decides what submit does: 0 opens the registration form 45,
                // and 1 hands a URL carrying userId and the score to the platform. Any exception
                // from the platform request is ignored.
                switch (gameState.selectedIndex) {
                    case 0: {
                        if (gameState.isSubmitPressed() || gameState.isNextPressed()) {
                            gameState.resetInput();
                            gameState.SCREEN = 45;
                            gameState.updateScreenState();
                            gameState.repaintGame();
                        }
                        break;
                    }
                    case 1: {
                        if (gameState.isSubmitPressed() || gameState.isNextPressed()) {
                            gameState.resetInput();
                            String loginUrl = "http://promo.example/getpromo/loginfb.php?id=" + userId + "&gameid=" + "GAME_ID" + "&score=" + gameState.score;
                            try {
                                platformRequest(loginUrl);
                            } catch (Exception ex) {
                            }
                            gameState.updateScreenState();
                            gameState.repaintGame();
                        }
                        break;
                    }
                }
                if (gameState.isHelpPressed()) {
                    gameState.SCREEN = 4;
                    gameState.selectedIndex = 0;
                    sound.stopAll();
                    gameState.updateScreenState();
                    gameState.repaintGame();
                    backImage = null;
                    gameState.repaintGame();
                }
                break;
            }
            case 45: {
                gameState.updateInput();
                // On the form, active field 2 submits request 0 with trimmed input, and field 3
                // clears the form and moves to screen 46.
                if ((gameState.isSubmitPressed() || gameState.isNextPressed()) && gameState.hasInput) {
                    gameState.hasInput = false;
                    if (gameState.activeField == 2) {
                        gameState.trimInputs();
                        gameState.SCREEN = 53;
                        gameState.updateScreenState();
                        gameState.submitRequest(0);
                    } else if (gameState.activeField == 3) {
                        gameState.activeField = 0;
                        gameState.resetInput();
                        gameState.hasSavedCredentials = false;
                        gameState.SCREEN = 46;
                        gameState.updateScreenState();
                    }
                    gameState.repaintGame();
                }
                if (gameState.isHelpPressed()) {
                    gameState.SCREEN = 4;
                    gameState.updateScreenState();
                    gameState.repaintGame();
                }
                break;
            }
            case 46: {
                gameState.updateInput();
                // The name form submits request 1 only when more than three characters have been
                // typed.
                if ((gameState.isSubmitPressed() || gameState.isNextPressed()) && gameState.hasInput && gameState.usernamePos > 3) {
                    gameState.trimInputs();
                    gameState.SCREEN = 53;
                    gameState.updateScreenState();
                    gameState.submitRequest(1);
                    gameState.repaintGame();
                }
                if (gameState.isHelpPressed()) {
                    gameState.resetInput();
                    gameState.SCREEN = 45;
                    gameState.updateScreenState();
                    gameState.repaintGame();
                }
                break;
            }
            case 47: {
                if (gameState.isSubmitPressed()) {
                    gameState.resetInput();
                    gameState.SCREEN = 45;
                    gameState.updateScreenState();
                    gameState.repaintGame();
                }
                if (gameState.isHelpPressed()) {
                    gameState.SCREEN = 4;
                    gameState.selectedIndex = 0;
                    sound.stopAll();
                    gameState.updateScreenState();
                    gameState.repaintGame();
                    backImage = null;
                    gameState.updateScreenState();
                    gameState.repaintGame();
                }
                break;
            }
            case 48: {
                gameState.updateInput();
                if ((gameState.isSubmitPressed() || gameState.isNextPressed()) && gameState.hasInput) {
                    if (gameState.activeField == 2) {
                        gameState.trimInputs();
                        gameState.SCREEN = 53;
                        gameState.updateScreenState();
                        gameState.submitRequest(0);
                    }
                    gameState.repaintGame();
                }
                break;
            }
            case 49: {
                if (gameState.isSubmitPressed() || gameState.isNextPressed()) {
                    gameState.resetInput();
                    gameState.SCREEN = 46;
                    gameState.updateScreenState();
                    gameState.repaintGame();
                }
                if (gameState.isHelpPressed()) {
                    gameState.SCREEN = 4;
                    gameState.updateScreenState();
                    gameState.repaintGame();
                }
                break;
            }
            case 50: {
                if (gameState.isSubmitPressed() || gameState.isNextPressed()) {
                    gameState.SCREEN = 53;
                    gameState.submitRequest(2);
                    gameState.updateScreenState();
                    gameState.repaintGame();
                }
                break;
            }
            case 51: {
                if (gameState.isSubmitPressed() || gameState.isNextPressed()) {
                    gameState.SCREEN = 4;
                    gameState.updateScreenState();
                    gameState.repaintGame();
                }
                break;
            }
            case 52: {
                if (gameState.isSubmitPressed() || gameState.isNextPressed()) {
                    gameState.SCREEN = 4;
                    gameState.updateScreenState();
                    gameState.repaintGame();
                }
                break;
            }
            case 54: {
                gameState.updateInput();
                // Score-name entry inserts the score locally, then shows the scoreboard in mode 2
                // and frees font sheet 2.
                if ((gameState.isSubmitPressed() || gameState.isNextPressed()) && gameState.hasInput) {
                    gameState.registered = false;
                    gameState.trimInputs();
                    gameState.insertScore();
                    gameState.menuMode = 2;
                    gameState.fontSheets[2] = null;
                    gameState.SCREEN = 36;
                    gameState.updateScreenState();
                    gameState.repaintGame();
                }
                break;
            }
            case 55: {
                if (gameState.isSubmitPressed() || gameState.isOkPressed() || gameState.isNextPressed()) {
                    // A free high-score slot opens name entry with the input font loaded; without
                    // a slot the flow returns to the menu.
                    if (gameState.findScoreSlot() != -1) {
                        leaderboardOpen = true;
                        gameState.SCREEN = 54;
                        gameState.fontSheets[2] = SpriteLoader.loadSpriteSheet(37889);
                        gameState.resetInput();
                        gameState.updateScreenState();
                        gameState.repaintGame();
                    } else {
                        gameState.registered = false;
                        gameState.SCREEN = 4;
                        gameState.updateScreenState();
                        gameState.repaintGame();
                    }
                    System.gc();
                } else if (gameState.isLeftPressed() || gameState.isSelectPressed()) {
                    if (gameState.scrollIndex > 0) {
                        gameState.scrollIndex--;
                    }
                } else if (gameState.isRightPressed() || gameState.isStartPressed()) {
                    if (gameState.scrollIndex < gameState.lastLineIndex) {
                        gameState.scrollIndex++;
                    }
                }
                break;
            }
            case 57: {
                if (gameState.isSubmitPressed()) {
                    gameState.resetInput();
                    // Opens the platform browser with the user id and fbGameId; help goes to the
                    // exit prompt.
                    String authUrl = "http://promo.example/getpromo/fbauth.php?id=" + userId + "&gameid=" + fbGameId;
                    try {
                        platformRequest(authUrl);
                    } catch (Exception ex) {
                    }
                    gameState.updateScreenState();
                    gameState.repaintGame();
                }
                if (gameState.isHelpPressed()) {
                    lastScreen = gameState.SCREEN;
                    gameState.SCREEN = 19;
                    gameState.updateScreenState();
                    gameState.repaintGame();
                }
                break;
            }
            case 58: {
                if (gameState.isSubmitPressed()) {
                    gameState.resetInput();
                    url = "http://promo.example/getpromo/fbauth.php?id=" + userId + "&gameid=" + fbGameId + "&score=" + gameState.score;
                    try {
                        platformRequest(url);
                        Thread.sleep(100L);
                    } catch (Exception ex) {
                    }
                    gameState.updateScreenState();
                    gameState.repaintGame();
                }
                if (gameState.isHelpPressed()) {
                    gameState.SCREEN = 44;
                    gameState.selectedIndex = 0;
                    sound.stopAll();
                    gameState.updateScreenState();
                    gameState.repaintGame();
                    gameState.updateScreenState();
                    gameState.repaintGame();
                }
                break;
            }
        }
    }

    public final String getText(int key) {
        return getString(key);
    }

    /**
     * Wraps to max below index 0; with max 4, index 0 becomes 4 and index 3 becomes 2.
     */
    private int prevOption(int max) {
        if (gameState.selectedIndex > 0) {
            return gameState.selectedIndex - 1;
        }
        return max;
    }

    /**
     * Wraps to 0 past max; with max 4, index 4 becomes 0.
     */
    private int nextOption(int max) {
        if (gameState.selectedIndex < max) {
            return gameState.selectedIndex + 1;
        }
        return 0;
    }

    /**
     * Stores the Graphics for the other paint helpers. It runs initGame until setup is done,
     * paints play or the current screen, overlays the soft-key icons in the bottom corners of the
     * 128x160 area, and then sleeps 100 ms on every paint.
     */
    public final void render(Graphics g) {
        graphics = g;
        if (lastScreen == -1) {
            initGame();
            return;
        }
        if (gameState.SCREEN == 12) {
            paintPlaying();
        } else {
            paintScreen();
        }
        if (gameState.softKeyFlag != -1) {
            hudImages[gameState.softKeyFlag].draw(graphics, 0, 160 - hudImages[gameState.softKeyFlag].height, 0);
        }
        // During the stage 1 tutorial the right soft key shows HUD image 5. Otherwise the right
        // icon is hidden once the level-end timer passes 1.
        if (gameState.softKeyType != -1 && gameState.SCREEN == 12 && stage == 1 && tutorial) {
            hudImages[5].draw(graphics, 128 - hudImages[5].width, 160 - hudImages[5].height, 0);
        } else if (gameState.softKeyType != -1 && levelEndTimer <= 1) {
            hudImages[gameState.softKeyType].draw(graphics, 128 - hudImages[gameState.softKeyType].width, 160 - hudImages[gameState.softKeyType].height, 0);
        }
        try {
            Thread.sleep(100L);
        } catch (Exception ex) {
        }
    }

    /**
     * Score and energy are clamped to zero before drawWorld draws them.
     */
    private void paintPlaying() {
        if (gameState.score < 0) {
            gameState.score = 0;
        }
        if (energy < 0) {
            energy = 0;
        }
        drawWorld();
        if (tutorial && !gameState.popupShown && stage == 1) {
            gameState.drawBottomPopup();
        }
    }

    private void paintScreen() {
        switch (gameState.SCREEN) {
            case 1: {
                gameState.drawRetryScreen();
                break;
            }
            case 2: {
                gameState.updateSplash();
                break;
            }
            case 3: {
                gameState.drawLoadingScreen();
                break;
            }
            case 4: {
                gameState.drawRegisterOption();
                break;
            }
            case 6: {
                gameState.drawHowToPlay();
                break;
            }
            case 7: {
                gameState.drawInfoScreen();
                break;
            }
            case 8: {
                gameState.drawAboutScreen();
                break;
            }
            case 9: {
                gameState.drawCreditsScreen();
                break;
            }
            case 11: {
                updateStageLoading();
                break;
            }
            case 13: {
                gameState.drawSubtitle();
                break;
            }
            case 14: {
                gameState.drawConfirmScreen();
                break;
            }
            case 17: {
                gameState.drawHelpScreen();
                break;
            }
            case 18: {
                gameState.drawStartPrompt();
                break;
            }
            case 19: {
                gameState.drawExitPrompt();
                break;
            }
            case 25: {
                gameState.drawGameOverText();
                break;
            }
            case 26: {
                gameState.drawMainMenu();
                break;
            }
            case 28: {
                gameState.drawLevelScreen();
                break;
            }
            case 29: {
                gameState.drawBottomPopup();
                break;
            }
            case 35: {
                gameState.drawNoticeScreen();
                break;
            }
            case 36: {
                gameState.drawScoreboard();
                break;
            }
            case 37: {
                if (puzzle == null) {
                    createPuzzle();
                }
                puzzle.render(graphics);
                break;
            }
            case 38: {
                graphics.setColor(0);
                BaseCanvas.fillRect(graphics, 0, 0, 128, 160);
                gameState.clearScreen();
                gameState.drawWrappedText(getText(17), 64, 108, 3, 60, 17, 0, 0);
                gameState.drawWrappedText(getText(18), 64, 108, 3, 90, 17, 0, 0);
                break;
            }
            case 39: {
                // Screen 39 performs a reset while painting: stage 1, registration cleared, state
                // and high scores saved, then screen 55.
                graphics.setColor(0);
                BaseCanvas.fillRect(graphics, 0, 0, 128, 160);
                stage = 1;
                gameState.splashFrame = 0;
                gameState.registered = false;
                gameState.persistGameState((byte) 0, 1);
                gameState.persistHighScores((byte) 1, 3);
                gameState.SCREEN = 55;
                gameState.selectedIndex = 0;
                sound.stopAll();
                gameState.updateScreenState();
                gameState.repaintGame();
                backImage = null;
                break;
            }
            case 41:
            case 42:
            case 43: {
                graphics.setColor(0);
                BaseCanvas.fillRect(graphics, 0, 0, 128, 160);
                graphics.setColor(13434879);
                BaseCanvas.fillRect(graphics, 6, 40, 112, 97);
                graphics.setColor(26367);
                BaseCanvas.fillRect(graphics, 7, 41, 110, 95);
                graphics.setColor(10053375);
                BaseCanvas.fillRect(graphics, 22, 95, 84, 40);
                drawFrame(graphics, puzzleGlyphs, 13312, 92, 0, 0, 0);
                // The string is split around one skipped character: index 11 on screens 42 and 43,
                // index 13 on screen 41. It must be longer than that index, or substring throws.
                if (selectedItem != -1) {
                    if (gameState.SCREEN == 43) {
                        drawText(graphics, getString(selectedItem).substring(0, 11), 64, 77, 17);
                        drawText(graphics, getString(selectedItem).substring(12), 64, 85, 17);
                    } else if (gameState.SCREEN == 42) {
                        drawText(graphics, getString(selectedItem).substring(0, 11), 64, 77, 17);
                        drawText(graphics, getString(selectedItem).substring(12), 64, 85, 17);
                    } else {
                        drawText(graphics, getString(selectedItem).substring(0, 13), 64, 77, 17);
                        drawText(graphics, getString(selectedItem).substring(14), 64, 85, 17);
                    }
                }
                // Text key 163 plus the page offset gives 163, 164 and 165 for screens 41, 42 and
                // 43.
                gameState.drawWrappedText(getString(163 + gameState.SCREEN - 41), 64, 80, 3, 100, 17, 0, 0);
                if (gameState.SCREEN == 41) {
                    drawFrame(graphics, puzzleGlyphs, 13312, 93, 0, 0, 0);
                    drawFrame(graphics, puzzleGlyphs, 13312, 5, 45, 62, 0);
                    drawFrame(graphics, puzzleGlyphs, 13312, 0, 75, 62, 0);
                    drawFrame(graphics, puzzleGlyphs, 13312, 31, 45, 62, 0);
                    drawFrame(graphics, puzzleGlyphs, 13312, 90, 60, 62, 0);
                } else if (gameState.SCREEN == 42) {
                    drawFrame(graphics, puzzleGlyphs, 13312, 94, 0, 0, 0);
                    drawFrame(graphics, puzzleGlyphs, 13312, 13, 40, 55, 0);
                    drawFrame(graphics, puzzleGlyphs, 13312, 3, 40, 69, 0);
                    drawFrame(graphics, puzzleGlyphs, 13312, 11, 54, 55, 0);
                    drawFrame(graphics, puzzleGlyphs, 13312, 5, 85, 55, 0);
                    drawFrame(graphics, puzzleGlyphs, 13312, 12, 40, 55, 0);
                    drawFrame(graphics, puzzleGlyphs, 13312, 2, 40, 69, 0);
                    drawFrame(graphics, puzzleGlyphs, 13312, 34, 54, 55, 0);
                    drawFrame(graphics, puzzleGlyphs, 13312, 4, 85, 55, 0);
                    drawFrame(graphics, puzzleGlyphs, 13312, 90, 69, 52, 0);
                    drawFrame(graphics, puzzleGlyphs, 13312, 90, 69, 60, 2);
                } else if (gameState.SCREEN == 43) {
                    drawFrame(graphics, puzzleGlyphs, 13312, 95, 0, 0, 0);
                    drawFrame(graphics, puzzleGlyphs, 13312, 13, 40, 69, 0);
                    drawFrame(graphics, puzzleGlyphs, 13312, 13, 54, 55, 0);
                    drawFrame(graphics, puzzleGlyphs, 13312, 7, 54, 69, 0);
                    drawFrame(graphics, puzzleGlyphs, 13312, 5, 68, 55, 0);
                    drawFrame(graphics, puzzleGlyphs, 13312, 5, 82, 55, 0);
                    graphics.setColor(16711680);
                    BaseCanvas.fillRect(graphics, 34, 62, 13, 13);
                    BaseCanvas.fillRect(graphics, 47, 49, 13, 13);
                    BaseCanvas.fillRect(graphics, 47, 63, 13, 13);
                    BaseCanvas.fillRect(graphics, 60, 49, 13, 13);
                    BaseCanvas.fillRect(graphics, 73, 49, 13, 13);
                    drawFrame(graphics, puzzleGlyphs, 13312, 12, 40, 69, 0);
                    drawFrame(graphics, puzzleGlyphs, 13312, 12, 54, 55, 0);
                    drawFrame(graphics, puzzleGlyphs, 13312, 6, 54, 69, 0);
                    drawFrame(graphics, puzzleGlyphs, 13312, 4, 68, 55, 0);
                    drawFrame(graphics, puzzleGlyphs, 13312, 4, 82, 55, 0);
                }
                break;
            }
            case 44: {
                gameState.drawOptionChoice();
                break;
            }
            case 45: {
                gameState.drawRegisterScreen();
                break;
            }
            case 46: {
                gameState.drawConfirmNameScreen();
                break;
            }
            case 47: {
                gameState.drawServerError();
                break;
            }
            case 48: {
                gameState.drawLoginScreen();
                break;
            }
            case 49: {
                gameState.drawLoginError();
                break;
            }
            case 50: {
                gameState.drawNetworkError();
                break;
            }
            case 51: {
                gameState.drawTimeoutScreen();
                break;
            }
            case 52: {
                gameState.drawSaveResult();
                break;
            }
            case 53: {
                gameState.drawConnectError();
                break;
            }
            case 54: {
                gameState.drawScoreBreakdown();
                break;
            }
            case 55: {
                gameState.drawHelpPage();
                break;
            }
            case 57: {
                gameState.drawWelcome();
                break;
            }
            case 58: {
                gameState.drawGoodbye();
                break;
            }
        }
    }

    /**
     * Runs once levelEndTimer reaches 2. Stages other than 1 advance after 25 frames (past stage 4
     * the game returns to the menu). Stage 1 first walks the player toward the zone start, then
     * plays the scripted exit in state 12.
     */
    private void updateTransition(Graphics g) {
        if (stage != 1 && levelEndTimer >= 25) {
            if (stage < 4) {
                stage++;
                addLevelScore();
                releaseLevel();
                loading = true;
                sound.stopAll();
                gameState.SCREEN = 11;
                gameState.updateScreenState();
                firstRun = true;
                hasSaved = false;
                levelEndTimer = 0;
            } else {
                loading = true;
                sound.stopAll();
                gameState.SCREEN = 4;
                gameState.updateScreenState();
                firstRun = true;
                hasSaved = false;
                levelEndTimer = 0;
            }
        } else if (stage == 1 && levelEndTimer < 30 && actionState != 12) {
            // Stage 1's counter only rises while the player stands in the exit zone or exitReached
            // is set, and the player is stopped in idle first.
            if (isInZone() || exitReached) {
                if (actionState != 0) {
                    setAction((byte) 0, direction);
                }
                levelEndTimer++;
            }
            // On frame 2 the player turns toward the zone start (left when already at or past it)
            // and begins walking.
            if (levelEndTimer == 2) {
                if (playerX >> 8 >= zoneBounds[zoneIndex][0]) {
                    direction = 0;
                } else {
                    direction = 1;
                }
                facing = direction;
                if (actionState != 1 && actionState == 0) {
                    setAction((byte) 1, direction);
                }
            }
        } else if (actionState != 12) {
            if (stage == 1) {
                setAction((byte) 12, direction);
            }
        } else {
            levelEndTimer--;
        }
        int barHeight;
        // Bar height is levelEndTimer capped at 20, so each black bar grows to at most 40 px at
        // the top and bottom.
        if (levelEndTimer > 20) {
            barHeight = levelEndTimer - (levelEndTimer - 20);
        } else {
            barHeight = levelEndTimer;
        }
        g.setColor(0);
        BaseCanvas.fillRect(g, 0, 0, 128, barHeight * 2);
        BaseCanvas.fillRect(g, 0, 160 - barHeight * 2, 128, barHeight * 2);
    }

    /**
     * Setup waits for the fourth paint. It loads fonts and HUD images, restores saved high scores
     * and game state, takes the tutorial flag from soundOn, reads the version and the user id,
     * then saves and opens screen 1.
     */
    private void initGame() {
        graphics.setColor(0);
        BaseCanvas.fillRect(graphics, 0, 0, 128, 160);
        if (initCounter++ == 3) {
            actionKeys = new byte[]{1, 6, 2, 5, 18, 24, 20, 22, 8, 23, 25, 17, 10, 3, 16, 19};
            language = "en";
            gameState = new GameScreen(this);
            level = new EnemyAi(this);
            gameState.updateScreenState();
            setRepeatDelay(10);
            setRepeatInterval(10);
            gameState.activeFont = SpriteLoader.loadSpriteSheet(1026);
            gameState.arrowSprite = SpriteLoader.loadSpriteSet(1024);
            gameState.arrowSprite.parts = gameState.activeFont;
            iconGlyphs = SpriteLoader.loadSpriteSheet(16387);
            iconSheet = SpriteLoader.loadSpriteSet(16385);
            iconSheet.parts = iconGlyphs;
            hudImages = SpriteLoader.loadSpriteSheet(2048);
            gameState.splashImage = SpriteLoader.getImage(61440);
            gameState.persistHighScores((byte) 1, 3);
            gameState.persistGameState((byte) 1, 1);
            tutorial = gameState.soundOn;
            gameState.shutdownGame();
            readVersion();
            if (!deviceIdGenerated) {
                try {
                    userId = BaseCanvas.getDeviceId();
                } catch (Exception ex) {
                }
            }
            // Without a device id, a ten-character id is built from digits of four random numbers;
            // deviceIdGenerated stops later runs from replacing it.
            if ((userId == null || userId.equals("") || userId == "" || userId == " ") && !deviceIdGenerated) {
                deviceIdGenerated = true;
                Random rnd = new Random();
                userId = new StringBuffer().append(Math.abs(rnd.nextInt() * 1000))
                    .append(Math.abs(rnd.nextInt() * 1000))
                    .append(Math.abs(rnd.nextInt() * 1000))
                    .append(Math.abs(rnd.nextInt() * 10))
                    .toString()
                    .substring(0, 10);
            }
            gameState.persistGameState((byte) 0, 1);
            gameState.SCREEN = 1;
            lastScreen = gameState.SCREEN;
            gameState.updateScreenState();
        }
    }

    /**
     * The start offset comes from row 1 (facing right) of the parameter table's columns 4 and 5;
     * stage 4 forces the vertical offset to 80.
     */
    private void setStartPosition() {
        facing = 1;
        camTargetX = (short) TableData.paramTables[facing][4];
        camTargetY = (short) TableData.paramTables[facing][5];
        if (stage == 4) {
            camTargetY = 80;
        }
        camCurX = camTargetX;
        camCurY = camTargetY;
    }

    /**
     * An action mapped to key code 21 is also triggered by key code 8.
     */
    private boolean isActionPressed(int index) {
        boolean pressed;
        if (!(pressed = isKeyPressed(actionKeys[index])) && actionKeys[index] == 21) {
            pressed = isKeyPressed((byte) 8);
        }
        return pressed;
    }

    private boolean isActionReleased(int index) {
        return isKeyReleased(actionKeys[index]);
    }

    /**
     * Resolves a player hit on enemy slot. Column 5 is the enemy's state, 6 its health, 15 its
     * facing, 23 the damage it takes and 26 selects flinch or damage. The result is either a dodge
     * (state 23), a hit reaction, or damage with an effect sprite.
     */
    public final void hitEnemy(int slot) {
        // Enemies with no health left are ignored unless they are in state 6.
        if (level.entities[slot][6] <= 0 && level.entities[slot][5] != 6) {
            return;
        }
        // Enemies in states 5, 11 or 20 are already reacting and ignore further hits.
        if (level.entities[slot][5] != 5 && level.entities[slot][5] != 11 && level.entities[slot][5] != 20) {
            // Kind-5 enemies, read from commands 16 and 17, have their own reactions: attack type
            // 4 dodges or takes a hit with even odds, and on stage 4 attack type 3 dodges one time
            // in three.
            if (level.entities[slot][0] == 5) {
                if (attackType == 4) {
                    if (randomRange(0, 1) == 0) {
                        enemyBlock = false;
                        level.entities[slot][5] = 23;
                        // A dodging enemy turns to face the player: facing 1 when it stands at or
                        // left of the player's x, 0 otherwise.
                        if (level.entities[slot][3] <= playerX >> 8) {
                            level.entities[slot][15] = 1;
                        } else {
                            level.entities[slot][15] = 0;
                        }
                        level.queueAnimation(slot, 44 + level.entities[slot][15]);
                    } else {
                        level.queueAnimation(slot, 34 + level.entities[slot][15]);
                        level.entities[slot][5] = 20;
                    }
                } else if (level.entities[slot][26] == 0) {
                    if (attackType == 3 && level.entities[slot][6] > 0) {
                        if (stage == 4 && randomRange(0, 2) == 0) {
                            level.entities[slot][5] = 23;
                            if (level.entities[slot][3] <= playerX >> 8) {
                                level.entities[slot][15] = 1;
                            } else {
                                level.entities[slot][15] = 0;
                            }
                            level.queueAnimation(slot, 44 + level.entities[slot][15]);
                        } else {
                            level.queueAnimation(slot, 18 + level.entities[slot][15]);
                        }
                    } else {
                        level.queueAnimation(slot, 18 + level.entities[slot][15]);
                    }
                    level.entities[slot][5] = 5;
                }
                if (attackType == 3 && !level.effectShown) {
                    level.effectShown = true;
                    sprites[8][0 + level.effectIndex].setFrame(0);
                    level.addEffect(6, 0, level.entities[slot][3] + 11 - 10, level.entities[slot][4] - 40 + 12, 0, 0, 0 + level.effectIndex++);
                }
                return;
            }
            if (attackType == 4) {
                // In the stage 1 tutorial, enemy 0 always takes the type-4 hit, and pendingMessage
                // advances to the next tutorial text.
                if (slot == 0 && stage == 1 && tutorial) {
                    gameState.pendingMessage++;
                    level.entities[slot][6] -= level.entities[slot][23];
                    level.queueAnimation(slot, 34);
                    level.entities[slot][5] = 20;
                } else if (randomRange(0, 1) == 0) {
                    enemyBlock = false;
                    level.entities[slot][5] = 23;
                    if (level.entities[slot][3] <= playerX >> 8) {
                        level.entities[slot][15] = 1;
                    } else {
                        level.entities[slot][15] = 0;
                    }
                    level.queueAnimation(slot, 42 + level.entities[slot][15]);
                } else {
                    level.queueAnimation(slot, 32 + level.entities[slot][15]);
                    level.entities[slot][5] = 20;
                }
            } else if (level.entities[slot][5] != 25 && level.entities[slot][5] != 23) {
                // With column 26 at 0 the enemy only flinches, with an animation per attack type.
                // Otherwise only attack type 3 deals damage, and reaching 0 health puts it in
                // state 6 with death animation 14 + facing.
                if (level.entities[slot][26] == 0) {
                    if (attackType == 3) {
                        level.queueAnimation(slot, 37 + level.entities[slot][15]);
                    } else if (attackType == 0) {
                        level.queueAnimation(slot, 39 + level.entities[slot][15]);
                    } else {
                        level.queueAnimation(slot, 16 + level.entities[slot][15]);
                    }
                    level.entities[slot][5] = 5;
                } else if (attackType == 3) {
                    level.entities[slot][6] -= level.entities[slot][23];
                    if (level.entities[slot][6] <= 0 && level.entities[slot][5] != 6) {
                        level.entities[slot][5] = 6;
                        level.queueAnimation(slot, 14 + level.entities[slot][15]);
                        return;
                    }
                }
            }
            // Each type-3 hit spawns one impact effect near the enemy, taking the next slot of the
            // effect pool; effectShown stops a second effect for the same attack.
            if (attackType == 3 && level.entities[slot][5] != 25 && level.entities[slot][5] != 23 && !level.effectShown) {
                level.effectShown = true;
                sprites[8][0 + level.effectIndex].setFrame(0);
                level.addEffect(6, 0, level.entities[slot][3] + 11 - 10 - (direction - 1) * 1, level.entities[slot][4] - 40 + 12, 0, 0, 0 + level.effectIndex++);
            }
        }
    }

    /**
     * Prompts once for each type-5 entity while the player is not in states 2 or 3.
     */
    private void drawItemPrompt() {
        if (actionState != 2 && actionState != 3) {
            for (int i = 0; i < entityCount; i++) {
                switch (entities[i][3]) {
                    case 5:
                        gameState.drawMenuCursor();
                        gameState.drawWrappedText(getText(43), 64, 88, 3, 36, 17, 0, 0);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Extra key-state bits for some tutorial actions; updateCombo ORs them with bit 16 + n so
     * either bit matches the step.
     */
    private static int actionBit(int state) {
        switch (state) {
            case 18:
                return 1 << 1;
            case 20:
                return 1 << 2;
            case 21:
                return 1 << 8;
            case 22:
                return 1 << 5;
            case 24:
                return 1 << 6;
            default:
                return 0;
        }
    }

    /**
     * Per-frame player logic. It polls an action, probes the tiles under and ahead of the player,
     * advances the state machine in actionState, then applies stage-specific locks and triggers,
     * and finally eases the camera and scroll.
     */
    private void updatePlayer() {
        if (!onGround) {
            gameState.repaintGame();
        }
        byte key = -1;
        if (gameState.SCREEN == 12) {
            // Input is read only after five settling frames and never during the level-end
            // sequence; idleTimer is then pinned to 10.
            if (idleTimer > 5 && levelEndTimer == 0) {
                key = pollAction();
                idleTimer = 10;
            } else {
                idleTimer++;
                // On the fifth frame of a first run each stage opens its opening popup. Stage 1
                // instead keeps the tutorial running when soundOn is set.
                if (idleTimer == 5 && firstRun) {
                    if (stage == 1) {
                        if (gameState.soundOn) {
                            if (gameState.soundOn) {
                                tutorial = true;
                            }
                        } else {
                            gameState.popupMessage = 44;
                            gameState.popupTimer = 0;
                            gameState.popupShown = true;
                        }
                    } else if (stage == 2) {
                        gameState.popupMessage = 49;
                        gameState.popupTimer = 0;
                        gameState.popupShown = true;
                    } else if (stage == 3) {
                        gameState.popupMessage = 50;
                        gameState.popupTimer = 0;
                        gameState.popupShown = true;
                    } else if (stage == 4) {
                        gameState.popupMessage = 155;
                        gameState.popupTimer = 0;
                        gameState.popupShown = true;
                    } else if (stage == 6) {
                        gameState.popupMessage = 52;
                        gameState.popupTimer = 0;
                        gameState.popupShown = true;
                    }
                }
            }
        }
        tileBelow = -1;
        tileAhead = -1;
        // Probes run only for directions 0 and 1. byteTables gives the under-foot x offset, and
        // the ahead probe is the player's left edge when facing left or 22 px right when facing
        // right.
        if (direction < 2) {
            tileBelow = tileAt((playerX >> 8) + TableData.byteTables[direction][0], (playerY >> 8) - jumpHeight);
            tileAhead = tileAt((playerX >> 8) + direction * 22, (playerY >> 8) - jumpHeight);
        }
        switch (actionState) {
            case 0: {
                // During the level-end sequence the idle state only advances the counter and
                // ignores input.
                if (levelEndTimer > 0) {
                    levelEndTimer++;
                    return;
                }
                // On stage 6, OK activates the goal item when its flag is clear.
                if (gameState.isOkPressed() && stage == 6 && entities[itemIndex][7] == 0) {
                    entities[itemIndex][2] = 1;
                    sprites[9][itemIndex].setFrame(entities[itemIndex][6]);
                    gameState.repaintGame();
                    return;
                }
                if (key != -1) {
                    switch (key) {
                        case 0:
                        case 1:
                            // Walking starts only from ground, ramp or extra wall tiles, never
                            // from a lock tile. A lock tile ahead blocks only walking further in
                            // the current direction, so turning away is still allowed.
                            if ((tileBelow >= wallMin && tileBelow <= wallMax || tileBelow == wallExact || tileBelow == tileWallB || tileBelow == tileWallA
                                    || tileBelow >= rampUpMin && tileBelow <= rampUpMax || tileBelow >= rampDownMin && tileBelow <= rampDownMax)
                                    && (tileBelow < lockMin || tileBelow > lockMax) && (tileAhead < lockMin || tileAhead > lockMax || key != direction)) {
                                setAction((byte) 1, key);
                            }
                            break;
                        case 2:
                            setAction((byte) 2, direction);
                            break;
                        case 3:
                            pushAcc = 0;
                            pushCount = 0;
                            setAction((byte) 3, direction);
                            break;
                        case 4:
                            setAction((byte) 4, direction);
                            sound.playOnce(1);
                            break;
                        case 7:
                            setAction((byte) 0, direction);
                            gameState.repaintGame();
                            break;
                        case 8:
                        case 9:
                            // Action keys 8 and 9 enter state 11 facing left or right
                            // respectively.
                            direction = (byte) (key - 8);
                            setAction((byte) 11, direction);
                            break;
                        default:
                            break;
                    }
                    facing = key;
                } else if ((tileBelow < wallMin || tileBelow > wallMax) && tileBelow != wallExact && (tileBelow < lockMin || tileBelow > lockMax)
                        && (tileBelow < rampUpMin || tileBelow > rampUpMax) && (tileBelow < rampDownMin || tileBelow > rampDownMax)) {
                    playerX += TableData.paramTables[direction][0] * 2 << 8;
                    setAction((byte) 8, direction);
                }
                // Drops to a weapon the remaining energy can pay for: slot 2 needs 10, slot 1
                // needs 3.
                if (weapon != 0) {
                    if (weapon > 1 && energy < 10) {
                        weapon = 1;
                    } else if (weapon > 0 && energy < 3) {
                        weapon = 0;
                    }
                }
                // Requests posted by the enemy logic are answered here while the player is idle. A
                // pending run puts that enemy in state 12. A pending attack makes the player
                // recoil in state 19, except for saved modes 3 and 10, which restart the enemy's
                // run instead.
                if (level.runPending) {
                    level.entities[level.pendingIndex][5] = 12;
                    level.queueAnimation(level.pendingIndex, 4 + level.entities[level.pendingIndex][15]);
                    level.runPending = false;
                }
                if (level.attackPending) {
                    if (level.savedMode != 3 && level.savedMode != 10) {
                        setAction((byte) 19, direction);
                    } else {
                        level.entities[level.pendingIndex][5] = 12;
                        level.queueAnimation(level.pendingIndex, 4 + level.entities[level.pendingIndex][15]);
                    }
                    level.attackPending = false;
                }
                break;
            }
            case 1: {
                moveStep(key, tileBelow, tileAhead);
                break;
            }
            case 2: {
                if (key != 2) {
                    setAction((byte) 0, direction);
                }
                break;
            }
            case 3:
            case 10: {
                // Landing checks wait until the arc animation is past frame 6, or frame 3 on stage
                // 4, so the player cannot land on the take-off tile.
                int minFrame = 6;
                if (stage == 4) {
                    minFrame = 3;
                }
                int below = -1;
                int ahead = -1;
                camCurX = (short) ((playerX >> 8) - scrollX);
                camCurY = (short) ((playerY >> 8) - scrollY);
                // During state 3, after the first two frames, keys move the player 8 px (2048 in
                // 24.8) per frame while no lock or wall tile is ahead or below. Only rightward
                // moves count toward pushCount.
                if (actionState == 3 && sprites[7][0].sequenceIndex > 1 && (tileAhead < lockMin || tileAhead > lockMax) && (tileAhead < wallMin || tileAhead > wallMax)
                        && (tileBelow < lockMin || tileBelow > lockMax) && (tileBelow < wallMin || tileBelow > wallMax)) {
                    if (key == 0 && !blocked) {
                        playerX -= 2048;
                    } else if (key == 1 && !blocked) {
                        playerX += 2048;
                        pushCount++;
                    }
                }
                // The wall jump follows the animation's own deltas. It scans the under-foot tiles
                // at 0, 8 and 16 px below the lifted feet and stops at the first solid one;
                // horizontal motion is skipped when a lock tile is ahead.
                if (actionState == 10) {
                    jumpHeight -= sprites[7][0].getDeltaY();
                    for (int offset = 0; offset < 24; offset += 8) {
                        ahead = tileAt((playerX >> 8) + direction * 22, (playerY >> 8) - jumpHeight + offset);
                        if ((below = tileAt((playerX >> 8) + TableData.byteTables[direction][0], (playerY >> 8) - jumpHeight + offset)) >= wallMin && below <= wallMax || below == wallExact) {
                            break;
                        }
                    }
                    if (ahead < lockMin || ahead > lockMax) {
                        playerX += sprites[7][0].getDeltaX() << 8;
                    }
                    if (sprites[7][0].sequenceIndex > minFrame
                            && (below >= wallMin && below <= wallMax || below == wallExact || below >= rampUpMin && below <= rampUpMax || below >= rampDownMin && below <= rampDownMax)) {
                        // Landing folds jumpHeight into playerY and snaps the feet to a multiple
                        // of 8: a feet line at 197 has 197 % 8 = 5 removed and becomes 192.
                        playerY -= jumpHeight << 8;
                        if ((playerY >> 8) % 8 != 0) {
                            playerY -= (playerY >> 8) % 8 << 8;
                        }
                        jumpHeight = 0;
                        camCurX = (short) ((playerX >> 8) - scrollX);
                        camCurY = (short) ((playerY >> 8) - scrollY);
                        setAction((byte) 8, direction);
                    }
                }
                // The state-3 arc rises 8 px per frame on frames 2 to 5 and falls 8 px per frame
                // after frame 5.
                if (actionState == 3) {
                    if (sprites[7][0].sequenceIndex > 5) {
                        jumpHeight -= 8;
                    } else if (sprites[7][0].sequenceIndex > 1) {
                        jumpHeight += 8;
                    }
                }
                // On stage 1 a lock tile underfoot pushes the player two steps forward.
                if (stage == 1 && tileBelow >= lockMin && tileBelow <= lockMax) {
                    playerX += TableData.paramTables[direction][0] * 2 << 8;
                }
                if (playerX < 0) {
                    playerX = 0;
                }
                // Keeps the 22 px wide player inside the world: x never exceeds worldW - 22.
                if ((playerX >> 8) + 22 > worldW) {
                    playerX = worldW - 22 << 8;
                }
                if (sprites[7][0].sequenceIndex > minFrame && actionState == 3) {
                    if (tileBelow >= wallMin && tileBelow <= wallMax || tileBelow == wallExact || tileBelow >= rampUpMin && tileBelow <= rampUpMax || tileBelow >= rampDownMin && tileBelow <= rampDownMax) {
                        // Landing from state 3 lifts the feet an extra 4 px before snapping to the
                        // 8 px grid; dropping below the start height turns the arc into a fall.
                        playerY -= jumpHeight + 4 << 8;
                        if ((playerY >> 8) % 8 != 0) {
                            playerY -= (playerY >> 8) % 8 << 8;
                        }
                        jumpHeight = 0;
                        camCurX = (short) ((playerX >> 8) - scrollX);
                        camCurY = (short) ((playerY >> 8) - scrollY);
                        setAction((byte) 0, direction);
                        break;
                    }
                    if (jumpHeight < 0) {
                        setAction((byte) 8, direction);
                    }
                }
                // Safety timeouts end the arc as a fall: elapsed 110 for state 3 and 140 for state
                // 10.
                if (actionState == 3 && sprites[7][0].getElapsed() == 110 || actionState == 10 && sprites[7][0].getElapsed() == 140) {
                    jumpHeight = 0;
                    camCurX = (short) ((playerX >> 8) - scrollX);
                    camCurY = (short) ((playerY >> 8) - scrollY);
                    setAction((byte) 8, direction);
                }
                // A mid-air turn restarts state 3 facing the other way, but resumes one frame past
                // the current sequence index so the arc height carries on.
                if (key != -1 && actionState == 3 && key != direction && key < 2 && jumpHeight > 0 && facing != 5 && facing != 6 && pushAcc < 2) {
                    if (key < 2) {
                        direction = key;
                    } else {
                        direction = (byte) (key - 5);
                    }
                    short seq = sprites[7][0].sequenceIndex;
                    setAction((byte) 3, direction);
                    sprites[7][0].setSequenceIndex(seq + 1);
                }
                break;
            }
            case 4: {
                // A type-4 shot spawns once, when the animation reaches elapsed 40.
                if (attackType == 4 && sprites[7][0].getElapsed() >= 40 && shotFired == 0) {
                    shotFired = 1;
                    level.spawnEffect(3, playerX >> 8, playerY >> 8, 1, 0);
                    return;
                }
                // Each attack type ends at its own elapsed time: type 2 at 80, type 0 at 90, type
                // 3 at 60, type 4 at 40. Type -1 ends at once.
                if (attackType == 2 && sprites[7][0].getElapsed() >= 80 || attackType == 0 && sprites[7][0].getElapsed() >= 90
                        || attackType == 3 && sprites[7][0].getElapsed() >= 60 || attackType == 4 && sprites[7][0].getElapsed() >= 40 || attackType == -1) {
                    setAction((byte) 0, direction);
                    if (attackType == 3) {
                        attackType = -1;
                    }
                }
                // Melee resolution: type 3 always strikes the enemy chosen when the attack began,
                // while other types strike the first active enemy whose box overlaps the sight
                // box. At most one enemy is hit per frame.
                for (int i = 0; i < level.activeCount; i++) {
                    byte active = level.activeIndices[i];
                    int target;
                    boolean inSight;
                    if (attackType == 3) {
                        target = this.targetEnemy;
                        inSight = true;
                    } else {
                        target = active;
                        inSight = level.sightBox[0].intersects(level.drawBoxes[target][0]);
                    }
                    if (target != -1 && inSight && level.entities[target][5] != 5 && level.entities[target][5] != 6 && level.entities[target][5] != 11
                            && level.entities[active][5] != 23 && level.entities[active][5] != 25 && attackType != 4) {
                        hitEnemy(target);
                        break;
                    }
                }
                break;
            }
            case 6: {
                if (sprites[7][0].getElapsed() >= 20) {
                    setAction((byte) 0, direction);
                }
                break;
            }
            case 7: {
                fallDeath = false;
                // After the death animation reaches elapsed 70, a fade to the death screen is
                // requested and the hit is counted.
                if (sprites[7][0].getElapsed() >= 70) {
                    transition = 1;
                    hitCount++;
                }
                break;
            }
            case 8:
            case 16: {
                // Falling ends on ground or ramp tiles. Otherwise the player drops 8 px per frame
                // once jumpHeight has run out, counting frames in fallTimer.
                if (tileBelow >= wallMin && tileBelow <= wallMax || tileBelow == wallExact || tileBelow >= rampUpMin && tileBelow <= rampUpMax || tileBelow >= rampDownMin && tileBelow <= rampDownMax) {
                    setAction((byte) 0, direction);
                } else if (jumpHeight <= 0) {
                    if (stage == 1 && tileBelow >= lockMin && tileBelow <= lockMax) {
                        playerX += TableData.paramTables[direction][0] * 2 << 8;
                    }
                    fallTimer++;
                    playerY += 2048;
                    jumpHeight = 0;
                }
                if (jumpHeight > 0) {
                    jumpHeight -= 8;
                }
                // fallDeath set on an earlier frame kills the player here: health 0 and the death
                // state.
                if (fallDeath && actionState != 7) {
                    health = 0;
                    fallDeath = false;
                    setAction((byte) 7, direction);
                    jumpHeight = 0;
                }
                int fallLimit;
                if (stage == 2) {
                    fallLimit = 30;
                } else {
                    fallLimit = 22;
                }
                // With the limit of 22 frames, a fall of 23 frames or more, at least 184 px, is
                // fatal; stage 2 allows 30.
                if (fallTimer > fallLimit) {
                    fallDeath = true;
                }
                break;
            }
            case 9: {
                if (sprites[7][0].getElapsed() >= 10) {
                    setAction((byte) 0, direction);
                }
                break;
            }
            case 11: {
                // Action 5 or 6 (key 11 or 15 released) launches the wall jump, facing left for 5
                // and right for 6; without input the hold animation restarts every 40.
                if (key == 5 || key == 6) {
                    pushAcc = 0;
                    direction = (byte) (key - 5);
                    setAction((byte) 10, direction);
                    gameState.repaintGame();
                }
                if (sprites[7][0].getElapsed() >= 40) {
                    setAction((byte) 11, direction);
                }
                break;
            }
            case 12: {
                // Scripted exit or entry: motion comes from the animation's deltas. After elapsed
                // 150, stage 1 advances to the next stage and other stages drop into a fall facing
                // right.
                playerX += sprites[7][0].getDeltaX() << 8;
                jumpHeight = sprites[7][0].getDeltaY();
                playerY += jumpHeight << 8;
                camCurX = (short) ((playerX >> 8) - scrollX);
                camCurY = (short) ((playerY >> 8) - scrollY);
                if (sprites[7][0].getElapsed() >= 150) {
                    if (stage == 1) {
                        stage++;
                        addLevelScore();
                        loading = true;
                        sound.stopAll();
                        gameState.SCREEN = 11;
                        gameState.updateScreenState();
                        firstRun = true;
                        hasSaved = false;
                        levelEndTimer = 0;
                    } else {
                        actionState = 8;
                        setAction((byte) 8, (byte) 1);
                    }
                }
                break;
            }
            case 17: {
                if (attackType == 3 && sprites[7][0].getElapsed() >= 60) {
                    setAction((byte) 0, direction);
                }
                break;
            }
            case 18: {
                if (sprites[7][0].getElapsed() >= 80) {
                    setAction((byte) 0, direction);
                }
                break;
            }
            case 19: {
                if (sprites[7][0].getElapsed() >= 60) {
                    // On stage 4 the recoil also restarts the pending enemy's run.
                    if (stage == 4) {
                        level.entities[level.pendingIndex][5] = 12;
                        level.queueAnimation(level.pendingIndex, 4 + level.entities[level.pendingIndex][15]);
                    }
                    setAction((byte) 0, direction);
                }
                break;
            }
            case 20: {
                if (sprites[7][0].getElapsed() >= 20) {
                    setAction((byte) 0, direction);
                }
                break;
            }
            case 21: {
                // Stage 2 entry animation set by initLevel; after elapsed 140 it becomes a fall
                // facing right.
                playerX += sprites[7][0].getDeltaX() << 8;
                jumpHeight -= sprites[7][0].getDeltaY();
                if (sprites[7][0].getElapsed() >= 140) {
                    actionState = 8;
                    setAction((byte) 8, (byte) 1);
                }
                break;
            }
        }
        // Stage 4 arena: once the player passes level.spawnCount and is no lower than spawnLimit +
        // 50, combat starts and the left edge is pinned at spawnCount for both player and view.
        if (stage == 4) {
            if (playerX >> 8 >= level.spawnCount && playerY >> 8 <= level.spawnLimit + 50) {
                level.inCombat = true;
            }
            if (level.inCombat && playerX >> 8 < level.spawnCount) {
                playerX = level.spawnCount << 8;
            }
            if (level.inCombat) {
                zoneX = (short) level.spawnCount;
                zoneType = 0;
                camCurX = (short) ((playerX >> 8) - scrollX);
                camCurY = (short) ((playerY >> 8) - scrollY);
            }
        }
        // Stage 2 tutorial triggers each fire once, opening the popup screen 29 with their
        // message.
        if (stage == 2 && isTriggered(dangerX, dangerY) && dangerArmed && tutorial) {
            dangerArmed = false;
            gameState.pendingMessage = 45;
            gameState.SCREEN = 29;
            gameState.updateScreenState();
            gameState.repaintGame();
        }
        if (stage == 2 && isTriggered(trapX, trapY) && trapArmed && tutorial) {
            trapArmed = false;
            gameState.pendingMessage = 41;
            gameState.SCREEN = 29;
            gameState.updateScreenState();
            gameState.repaintGame();
        }
        if (stage == 2 && isTriggered(exitX, exitY) && exitArmed && tutorial) {
            exitArmed = false;
            gameState.pendingMessage = 42;
            gameState.SCREEN = 29;
            gameState.updateScreenState();
            gameState.repaintGame();
        }
        // The camera target only follows direction changes while the player is not idle.
        if (actionState != 0) {
            updateCameraTarget();
        }
        updateCamera();
    }

    /**
     * Continues or ends walking. Releasing keys stops the walk, except during the stage 1 exit
     * walk at levelEndTimer 2. Holding the same key in the facing direction advances one step with
     * ramp and edge handling, and other keys start new actions.
     */
    private void moveStep(byte key, int tileBelow, int tileAhead) {
        if (key == -1 && levelEndTimer != -1 && levelEndTimer != 2) {
            setAction((byte) 0, direction);
            this.facing = key;
        }
        if (actionState != 0 && (key == this.facing && direction == this.facing || stage == 1 && levelEndTimer == 2)) {
            if (playerX < 0) {
                playerX = 0;
            }
            if ((playerX >> 8) + 22 > worldW) {
                playerX = worldW - 22 << 8;
            }
            if ((tileBelow >= wallMin && tileBelow <= wallMax || tileBelow == wallExact || tileBelow >= rampUpMin && tileBelow <= rampUpMax || tileBelow >= rampDownMin && tileBelow <= rampDownMax)
                    && !blocked && (tileAhead < lockMin || tileAhead > lockMax)) {
                // On ramps the step is 4 px shorter. A ramp-down tile raises the player 4 px (1024
                // in 24.8) moving right and lowers it moving left; a ramp-up tile does the
                // reverse. Flat ground snaps the feet to the 8 px grid.
                if (tileBelow >= rampUpMin && tileBelow <= rampUpMax || tileBelow >= rampDownMin && tileBelow <= rampDownMax) {
                    playerX += TableData.paramTables[direction][0] - 4 << 8;
                } else {
                    playerX += TableData.paramTables[direction][0] << 8;
                }
                if (tileBelow >= rampDownMin && tileBelow <= rampDownMax) {
                    if (direction == 1) {
                        playerY -= 1024;
                    } else if (direction == 0) {
                        playerY += 1024;
                    }
                } else if (tileBelow >= rampUpMin && tileBelow <= rampUpMax) {
                    if (direction == 1) {
                        playerY += 1024;
                    } else if (direction == 0) {
                        playerY -= 1024;
                    }
                } else if ((playerY >> 8) % 8 != 0) {
                    playerY -= (playerY >> 8) % 8 << 8;
                }
            } else if (!blocked && (tileBelow < lockMin || tileBelow > lockMax) && (tileAhead < lockMin || tileAhead > lockMax)
                    && (tileBelow < rampUpMin || tileBelow > rampUpMax) && (tileBelow < rampDownMin || tileBelow > rampDownMax)) {
                playerX += TableData.paramTables[direction][0] * 2 << 8;
                setAction((byte) 8, direction);
            }
            this.facing = key;
            return;
        }
        if (key != -1) {
            if (key < 2) {
                setAction((byte) 1, key);
            } else if (key == 3 && tileAhead != -1) {
                pushAcc = 0;
                setAction((byte) 3, direction);
            } else if (key == 2) {
                setAction((byte) 2, direction);
            } else if (key == 4) {
                setAction((byte) 4, direction);
            }
            this.facing = key;
        }
    }

    /**
     * Transition 1 ends on the death screen 26 with sound stopped; transition 3 returns to 0.
     */
    private void drawFade() {
        graphics.setColor(0);
        BaseCanvas.fillRect(graphics, 0, 0, gameState.getScreenWidth(), gameState.getScreenHeight());
        if (transition == 1) {
            fadeLevel = 255;
            if (fadeLevel < 250) {
                fadeLevel += 25;
                return;
            }
            transition = 2;
            fadeLevel = 255;
            gameState.SCREEN = 26;
            sound.stopAll();
            gameState.updateScreenState();
            gameState.repaintGame();
            return;
        }
        if (transition == 3) {
            fadeLevel = 0;
            if (fadeLevel > 25) {
                fadeLevel -= 25;
                return;
            }
            transition = 0;
            fadeLevel = 0;
        }
    }

    /**
     * Inclusive range from min to max: for (0, 2) the remainder of nextInt by 3 lies in -2..2, and
     * its absolute value gives 0..2. The result is cast to byte.
     */
    public final byte randomRange(int min, int max) {
        return (byte) (Math.abs(random.nextInt() % (max + 1 - min)) + min);
    }

    /**
     * Switches the player to newState. Most animations use two frames, base + dir, for left and
     * right. actionState is assigned only after the switch, so cases 4 and 17 still see the
     * previous state.
     */
    public final void setAction(byte newState, byte dir) {
        switch (newState) {
            case 0:
                sprites[7][0].setFrame(0 + dir);
                if (weapon == 0) {
                    attackType = -1;
                }
                break;
            case 1:
                sprites[7][0].setFrame(20 + dir);
                direction = dir;
                break;
            case 2:
                sprites[7][0].setFrame(2 + dir);
                break;
            case 3:
            case 10:
                // State 10 picks its frame from the current direction before dir is applied.
                if (newState == 10) {
                    sprites[7][0].setFrame(49 + direction);
                } else if (newState == 3) {
                    sprites[7][0].setFrame(6 + dir);
                }
                if (dir < 2) {
                    direction = dir;
                }
                break;
            case 4:
                // An attack starts only when not already attacking, so holding the key does not
                // charge energy again.
                if (actionState != 4) {
                    switch (attackType) {
                        case 0:
                            energy -= 3;
                            sprites[7][0].setFrame(43 + dir);
                            break;
                        case 2:
                            sprites[7][0].setFrame(10 + dir);
                            break;
                        case 3:
                            energy -= 3;
                            // Type 3 aims at the nearest active enemy: frame set 14 when the
                            // player's feet are below it, 12 when above, and 16 when level or when
                            // none is found.
                            targetEnemy = level.findNearestActive();
                            if (targetEnemy != -1) {
                                if (playerY >> 8 > level.entities[targetEnemy][4]) {
                                    sprites[7][0].setFrame(14 + dir);
                                } else if (playerY >> 8 < level.entities[targetEnemy][4]) {
                                    sprites[7][0].setFrame(12 + dir);
                                } else {
                                    sprites[7][0].setFrame(16 + dir);
                                }
                            } else {
                                sprites[7][0].setFrame(16 + dir);
                            }
                            break;
                        case 4: {
                            energy -= 10;
                            // Type 4 costs 10 energy. The main sprite and overlay slot 2 use
                            // frames by aim row: 30 level, 34 enemy above, 38 enemy below. An
                            // enemy in state 26 is always treated as level.
                            int nearest = level.findNearestActive();
                            aimDirection = 1;
                            if (nearest != -1) {
                                if (level.entities[nearest][5] == 26) {
                                    aimDirection = 1;
                                } else if (playerY >> 8 > level.entities[nearest][4]) {
                                    aimDirection = 0;
                                } else if (playerY >> 8 < level.entities[nearest][4]) {
                                    aimDirection = 2;
                                }
                            }
                            if (aimDirection == 1) {
                                sprites[7][0].setFrame(30 + dir);
                                sprites[7][2].setFrame(32 + direction);
                            } else if (aimDirection == 0) {
                                sprites[7][0].setFrame(34 + dir);
                                sprites[7][2].setFrame(32 + direction);
                            } else if (aimDirection == 2) {
                                sprites[7][0].setFrame(38 + dir);
                                sprites[7][2].setFrame(32 + direction);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    shotFired = 0;
                    actionState = 4;
                }
                direction = dir;
                break;
            case 6:
                sprites[7][0].setFrame(26 + dir);
                direction = dir;
                facing = direction;
                break;
            case 7:
                sound.playOnce(5);
                sprites[7][0].setFrame(24 + dir);
                direction = dir;
                facing = direction;
                break;
            case 8:
                fallTimer = 0;
                sprites[7][0].setFrame(8 + dir);
                direction = dir;
                break;
            case 9:
                sprites[7][0].setFrame(18 + dir);
                direction = dir;
                facing = direction;
                break;
            case 11:
                sprites[7][0].setFrame(4 + direction);
                jumpHeight = 0;
                break;
            case 12:
                sprites[7][0].setFrame(42);
                jumpHeight = 0;
                break;
            case 17:
                if (actionState != 4) {
                    // The grab-shot frame is chosen against the grabbed entity's y, with a 40 px
                    // band counting as level.
                    if (playerY >> 8 > entities[grabbedIndex][1] + 40) {
                        sprites[7][0].setFrame(14 + dir);
                    } else if (playerY >> 8 < entities[grabbedIndex][1] - 40) {
                        sprites[7][0].setFrame(12 + dir);
                    } else {
                        sprites[7][0].setFrame(16 + dir);
                    }
                }
                shotFired = 0;
                attackType = 3;
                direction = dir;
                break;
            case 18:
                sprites[7][0].setFrame(45 + dir);
                break;
            case 19:
                sprites[7][0].setFrame(28 + dir);
                break;
            case 20:
                sprites[7][0].setFrame(47 + dir);
                break;
            case 21:
                sprites[7][0].setFrame(58);
                jumpHeight = 0;
                break;
            default:
                break;
        }
        actionState = newState;
    }

    /**
     * Only acts when gameState.soundOn is set. It re-arms every tutorial trigger, clears the combo
     * masks, step and lock, and on stage 2 restores message 49.
     */
    public final void resetTutorial() {
        if (!gameState.soundOn) {
            return;
        }
        if (stage == 2) {
            gameState.pendingMessage = 49;
        }
        tutorial = true;
        comboLock = false;
        dangerArmed = true;
        trapArmed = true;
        startArmed = true;
        pushArmed = true;
        hitArmed = true;
        jumpArmed = true;
        exitArmed = true;
        comboMaskA = 0;
        comboMaskB = 0;
        comboMaskC = 0;
        comboStep = 0;
        if (!tutorial) {
            level.entities[0][10] = 0;
            level.entities[4][10] = 0;
            level.entities[0][6] = 100;
            level.entities[4][6] = 100;
        }
        jumpHeight = 0;
    }

    /**
     * Rebuilds the current tutorial step's three key masks, then advances the step once a matching
     * key is down and that step's condition holds. In 1 << 16 + n the addition binds first, so row
     * {4, 6, 8} gives bits 20, 22 and 24 plus actionBit's bits 2, 5 and 6.
     */
    private void updateCombo() {
        comboMaskA = 1 << 16 + comboTable[comboStep][0] | actionBit(16 + comboTable[comboStep][0]);
        if (comboTable[comboStep][1] != -1) {
            // The second column is only offered in some situations: step 1 while in state 3, step
            // 3 while enemy 0 is in state 20, step 4 while it is in state 11, step 5 with weapon
            // 1.
            if (comboStep == 1) {
                if (actionState == 3) {
                    comboMaskB = 1 << 16 + comboTable[comboStep][1] | actionBit(16 + comboTable[comboStep][1]);
                } else {
                    comboMaskB = 0;
                }
            } else if (comboStep == 3) {
                if (level.entities[0][5] == 20) {
                    comboMaskB = 1 << 16 + comboTable[comboStep][1] | actionBit(16 + comboTable[comboStep][1]);
                } else {
                    comboMaskB = 0;
                }
            } else if (comboStep == 4) {
                if (level.entities[0][5] == 11) {
                    comboMaskB = 1 << 16 + comboTable[comboStep][1] | actionBit(16 + comboTable[comboStep][1]);
                } else {
                    comboMaskB = 0;
                }
            } else if (comboStep == 5) {
                if (weapon == 1) {
                    comboMaskB = 1 << 16 + comboTable[comboStep][1] | actionBit(16 + comboTable[comboStep][1]);
                } else {
                    comboMaskB = 0;
                }
            } else {
                comboMaskB = 1 << 16 + comboTable[comboStep][1] | actionBit(16 + comboTable[comboStep][1]);
            }
        } else {
            comboMaskB = 0;
        }
        if (comboTable[comboStep][2] != -1) {
            comboMaskC = 1 << 16 + comboTable[comboStep][2] | actionBit(16 + comboTable[comboStep][2]);
        } else {
            comboMaskC = 0;
        }
        if ((getKeyState() & comboMaskA) != 0 || (getKeyState() & comboMaskB) != 0 || (getKeyState() & comboMaskC) != 0) {
            if (comboStep <= comboLength) {
                switch (comboStep) {
                    // Step 0 needs the start trigger, step 1 more than two pushes, step 2 any step
                    // key (it grants weapon 2), step 3 the hit trigger, step 4 the jump trigger.
                    // Step 5 sets weapon 1 and stays.
                    case 0:
                        if (isTriggered(startTriggerX, startTriggerY) && startArmed) {
                            startArmed = false;
                            gameState.pendingMessage++;
                            if (comboStep < comboLength) {
                                comboStep++;
                            }
                            pushCount = 0;
                        }
                        return;
                    case 1:
                        if (pushCount > 2 && pushArmed) {
                            pushCount = 0;
                            pushArmed = false;
                            gameState.pendingMessage++;
                            if (comboStep < comboLength) {
                                comboStep++;
                            }
                        }
                        return;
                    case 2:
                        weapon = 2;
                        attackType = 4;
                        gameState.pendingMessage++;
                        if (comboStep < comboLength) {
                            comboStep++;
                        }
                        return;
                    case 3:
                        if (isTriggered(hitTriggerX, hitTriggerY) && hitArmed) {
                            comboLock = false;
                            hitArmed = false;
                            gameState.pendingMessage++;
                            if (comboStep < comboLength) {
                                comboStep++;
                            }
                        }
                        return;
                    case 4:
                        if (isTriggered(jumpTriggerX, jumpTriggerY) && jumpArmed) {
                            jumpArmed = false;
                            gameState.pendingMessage++;
                            if (comboStep < comboLength) {
                                comboStep++;
                            }
                        }
                        return;
                    case 5:
                        comboLock = false;
                        weapon = 1;
                        attackType = 3;
                        break;
                    default:
                        break;
                }
                return;
            }
            // Only reached when comboStep is above comboLength; the tutorial restarts from step 0.
            comboStep = 0;
        }
    }

    /**
     * True when no key is held or one mask's keys are down without another's. A held key outside
     * all three masks returns false, so pollAction yields nothing during the stage 1 tutorial.
     */
    private boolean isComboKeyFree() {
        if ((getKeyState() & comboMaskA) != 0 && (getKeyState() & comboMaskB) == 0
                || (getKeyState() & comboMaskB) != 0 && (getKeyState() & comboMaskA) == 0
                || (getKeyState() & comboMaskA) != 0 && (getKeyState() & comboMaskC) == 0
                || (getKeyState() & comboMaskC) != 0 && (getKeyState() & comboMaskB) == 0
                || getKeyState() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Same raw codes as pollKey, but each is accepted only at the tutorial steps that teach it.
     * For example, code 2 (the arc) needs step 1, and the weapon cycle, code 9, needs step 2 or 5.
     */
    private int pollTutorialKey() {
        int action;
        if ((action = (isActionPressed(0) || isActionPressed(4)) && comboStep == 1 ? 2 : -1) != -1) {
            return action;
        }
        if ((action = (isActionPressed(2) || isActionPressed(6)) && comboStep == 0 ? 4 : -1) != -1) {
            return action;
        }
        if ((action = (isActionPressed(3) || isActionPressed(7)) && (comboStep == 0 || comboStep == 1 || comboStep == 3 || comboStep == 4) ? 6 : -1) != -1) {
            return action;
        }
        if ((action = (isActionPressed(1) || isActionPressed(5)) && comboStep == 0 ? 8 : -1) != -1) {
            return action;
        }
        if ((action = (isActionPressed(8) || gameState.isOkPressed()) && actionState != 4 && !grabbing ? 5 : -1) != -1) {
            return action;
        }
        if ((action = isActionPressed(15) && stage != 1 && !exitArmed ? 31 : -1) != -1) {
            return action;
        }
        if ((action = isActionPressed(11) && stage != 1 && !exitArmed ? 11 : -1) != -1) {
            return action;
        }
        if ((action = isActionReleased(15) && stage != 1 && !exitArmed ? 30 : -1) != -1) {
            return action;
        }
        if ((action = isActionReleased(11) && stage != 1 && !exitArmed ? 10 : -1) != -1) {
            return action;
        }
        if ((action = isActionPressed(10) && (comboStep == 2 || comboStep == 5) ? 9 : -1) != -1) {
            return action;
        }
        if ((action = isActionPressed(9) && actionState == 0 && comboStep == 4 ? 7 : -1) != -1) {
            return action;
        }
        return -1;
    }

    /**
     * Raw action codes by priority, first match wins. Keys 0 and 4 give 2, keys 2 and 6 give 4,
     * keys 3 and 7 give 6, keys 1 and 5 give 8, key 8 or OK gives 5, keys 15 and 11 pressed or
     * released give 31, 11, 30 and 10, key 10 gives 9, and key 9 gives 7.
     */
    private int pollKey() {
        int action;
        if ((action = (isActionPressed(0) || isActionPressed(4)) && actionState != 11 ? 2 : -1) != -1) {
            return action;
        }
        if ((action = (isActionPressed(2) || isActionPressed(6)) && actionState != 11 ? 4 : -1) != -1) {
            return action;
        }
        if ((action = (isActionPressed(3) || isActionPressed(7)) && actionState != 11 ? 6 : -1) != -1) {
            return action;
        }
        if ((action = (isActionPressed(1) || isActionPressed(5)) && (actionState == 0 || actionState == 2) ? 8 : -1) != -1) {
            return action;
        }
        if ((action = (isActionPressed(8) || gameState.isOkPressed()) && actionState != 4 && !grabbing && actionState != 11 ? 5 : -1) != -1) {
            return action;
        }
        if ((action = isActionPressed(15) && stage != 1 && (!exitArmed || !tutorial) ? 31 : -1) != -1) {
            return action;
        }
        if ((action = isActionPressed(11) && stage != 1 && (!exitArmed || !tutorial) ? 11 : -1) != -1) {
            return action;
        }
        if ((action = isActionReleased(15) && stage != 1 && (!exitArmed || !tutorial) ? 30 : -1) != -1) {
            return action;
        }
        if ((action = isActionReleased(11) && stage != 1 && (!exitArmed || !tutorial) ? 10 : -1) != -1) {
            return action;
        }
        if ((action = isActionPressed(10) ? 9 : -1) != -1) {
            return action;
        }
        if ((action = isActionPressed(9) && actionState == 0 ? 7 : -1) != -1) {
            return action;
        }
        return -1;
    }

    /**
     * Maps the raw code to an updatePlayer key: 2 gives the arc (3), 4 and 6 walk left and right
     * (0, 1), 8 gives 2, 5 and 7 attack (4), 9 cycles weapons (7), 10 and 30 release the hold (5,
     * 6), and 11 and 31 start it (8, 9).
     */
    private byte pollAction() {
        if (stage == 1 && tutorial && !isComboKeyFree()) {
            return -1;
        }
        int action = -1;
        int raw;
        if (tutorial && stage == 1) {
            raw = pollTutorialKey();
        } else {
            raw = pollKey();
        }
        switch (raw) {
            case 2:
                action = 3;
                break;
            case 4:
                action = 0;
                break;
            case 5:
                // The tutorial's comboLock only throttles attacks on stage 1; outside the tutorial
                // and on stage 2 it is cleared first.
                if (!tutorial) {
                    comboLock = false;
                }
                if (stage == 2) {
                    comboLock = false;
                }
                if (!comboLock) {
                    action = 4;
                }
                if ((comboStep == 3 || comboStep == 5) && tutorial) {
                    comboLock = true;
                }
                if (weapon == 0) {
                    attackType = 2;
                } else if (weapon == 1) {
                    attackType = 3;
                    gameState.repaintGame();
                } else if (weapon == 2) {
                    attackType = 4;
                    gameState.repaintGame();
                }
                break;
            case 6:
                action = 1;
                break;
            case 7:
                if (energy >= 3) {
                    if (!tutorial || stage > 1) {
                        comboLock = false;
                    }
                    if (!comboLock) {
                        action = 4;
                        attackType = 0;
                    }
                    if (comboStep == 4 && tutorial) {
                        comboLock = true;
                    }
                }
                break;
            case 8:
                action = 2;
                break;
            case 9:
                if (!grabbing) {
                    action = 7;
                }
                // Weapon cycling: 2 wraps to 0, and any slot the energy cannot pay for also drops
                // to 0. With weapon 1 and energy 8, 2 is rejected because 8 < 10.
                if (stage == 1) {
                    if ((!tutorial || comboStep > 3 && comboStep != 5) && !grabbing) {
                        weapon++;
                    }
                } else if (!grabbing) {
                    weapon++;
                }
                attackType = -1;
                if (weapon > 2) {
                    weapon = 0;
                } else if (weapon > 1 && energy < 10) {
                    weapon = 0;
                } else if (weapon > 0 && energy < 3) {
                    weapon = 0;
                }
                gameState.repaintGame();
                break;
            case 10:
                action = 5;
                break;
            case 11:
                action = 8;
                break;
            case 30:
                action = 6;
                break;
            case 31:
                action = 9;
                break;
            default:
                break;
        }
        return (byte) action;
    }

    /**
     * Converts a world pixel to a near-layer tile id. With 16 px tiles, (50, 100) reads column 3,
     * row 6. The id keeps the low 12 bits; points outside the map return -1.
     */
    public final int tileAt(int x, int y) {
        int shift = tileW == 8 ? 3 : 4;
        if (x >> shift < mapCols && y >> shift < mapRows && x >> shift > -1 && y >> shift > -1) {
            return layerNear.getTile(x >> shift, y >> shift) & 0x1fff & 0xfff;
        }
        return -1;
    }

    /**
     * Copies the tile found 8 px left of x and near the top of the area into widthPx / 16 cells of
     * one row. The column offset (i * 8) >> 4 grows every second iteration, so a 32 px width
     * writes column x >> 4 twice.
     */
    private void fillTiles(int x, int y, int widthPx, int heightPx) {
        int count = widthPx >> 4;
        int sourceTile = tileAt(x - 8, y - heightPx + 8);
        for (int i = 0; i < count; i++) {
            layerNear.setTile((x >> 4) + (i * 8 >> 4), (y >> 4) - (heightPx - 8 >> 4), sourceTile);
        }
    }

    /**
     * The target offset comes from the parameter table row for the current direction. During the
     * level end, stages 2 and 3 only change the vertical offset to 107, and other stages centre at
     * (64, 80).
     */
    private void updateCameraTarget() {
        if (facing != -1 && direction <= 1) {
            camTargetX = (short) TableData.paramTables[direction][4];
            camTargetY = (short) TableData.paramTables[direction][5];
            if (levelEndTimer > 0) {
                if (stage == 2 || stage == 3) {
                    camTargetY = 107;
                    return;
                }
                if (stage != 3) {
                    camTargetX = 64;
                    camTargetY = 80;
                }
            }
        }
    }

    /**
     * Eases the current offset toward the target, 8 px per frame horizontally and 4 vertically,
     * clamping on overshoot: current 60 with target 64 steps to 68 and is clamped to 64.
     */
    private void updateCamera() {
        int step = 4;
        if (camCurX != camTargetX) {
            if (camCurX < camTargetX) {
                camCurX += 8;
                if (camCurX > camTargetX) {
                    camCurX = camTargetX;
                }
            } else if (camCurX > camTargetX) {
                camCurX -= 8;
                if (camCurX < camTargetX) {
                    camCurX = camTargetX;
                }
            }
        }
        if (camCurY != camTargetY) {
            if (camCurY < camTargetY) {
                camCurY += step;
                if (camCurY > camTargetY) {
                    camCurY = camTargetY;
                }
            } else if (camCurY > camTargetY) {
                camCurY -= step;
                if (camCurY < camTargetY) {
                    camCurY = camTargetY;
                }
            }
        }
        updateScroll();
    }

    /**
     * The view origin is the player's pixel position minus the camera offset, clamped to the
     * world: with worldW 512, an origin of 400 becomes 384 so that 384 + 128 fits.
     */
    private void updateScroll() {
        minScrollX = 0;
        minScrollY = 0;
        if (stage == 3) {
            farScrollX += farScrollSpeed;
        }
        screenX = (playerX >> 8) - camCurX;
        screenY = (playerY >> 8) - camCurY;
        int maxY = worldH;
        int maxX = worldW;
        switch (zoneType) {
            case 0:
                // Zone type 0 locks the left edge at zoneX once that point, or the point 150 px
                // below it, is inside the view and the view has drifted left of it.
                if ((isInside(zoneX, zoneY, screenX, screenY, 128, 160) || isInside(zoneX, zoneY + 150, screenX, screenY, 128, 160)) && screenX < zoneX) {
                    minScrollX = zoneX;
                }
                break;
            default:
                break;
        }
        if (screenY < minScrollY) {
            screenY = minScrollY;
        } else if (screenY + 160 > maxY) {
            screenY = maxY - 160;
        }
        if (screenX < minScrollX) {
            screenX = minScrollX;
        } else if (screenX + 128 > maxX) {
            screenX = maxX - 128;
        }
        if (stage == 3) {
            if (farScrollX < minScrollX) {
                farScrollX = minScrollX;
            } else if (farScrollX + 128 > 256) {
                farScrollX = 32;
            }
        }
        scrollX = screenX;
        scrollY = screenY;
        if (stage == 3) {
            layerFar.setView(farScrollX, farScrollY);
            bobTimer++;
            if (bobTimer >= 5 && bobTimer <= 10) {
                if (bobTimer % 2 == 0) {
                    bobOffset++;
                }
            } else if (bobTimer >= 15 && bobTimer <= 20 && bobTimer % 2 == 0) {
                bobOffset--;
            }
            if (bobTimer > 20) {
                bobTimer = 0;
            }
        } else {
            bobOffset = 0;
        }
        layerNear.setView(screenX, screenY + bobOffset);
    }

    /**
     * Strict bounds: a point on the rectangle's edge counts as outside.
     */
    private static boolean isInside(int targetX, int targetY, int x, int y, int w, int h) {
        if (targetX > x && targetX < x + w && targetY > y && targetY < y + h) {
            return true;
        }
        return false;
    }

    /**
     * Builds the enemy sprites and resets their animations once the level and player sheet are
     * loaded.
     */
    private void startLevel() {
        level.createSprites();
        gameState.registered = true;
        direction = 1;
        level.resetAnimations();
    }

    /**
     * Paint order matters: sky, layers, entities, enemies, then the player. Entity interactions
     * therefore test the player's boxes from the previous frame, because drawPlayer refreshes
     * targetBox after updateEntities.
     */
    public final void drawWorld() {
        if (!loading) {
            graphics.setColor(8905201);
            BaseCanvas.fillRect(graphics, 0, 0, 128, 160);
            if (stage == 3) {
                layerFar.paint(graphics);
            }
            layerNear.paint(graphics);
        }
        if (!loading) {
            level.clearActive();
            level.clearListed();
            updateEntities();
        }
        if (!loading) {
            level.updateEnemies();
            drawPlayer();
        }
        if (!loading) {
            level.updateEffects();
        }
        // Top popup: once input is live it shows for about 31 frames, then popupTimer is parked at
        // 95 and the popup hides. During the stage 1 tutorial it stays hidden.
        if (!loading && idleTimer == 10) {
            if (gameState.popupTimer <= 30) {
                gameState.popupTimer++;
                if (stage == 1 && tutorial) {
                    gameState.popupShown = false;
                } else {
                    gameState.popupShown = true;
                }
            } else {
                gameState.popupTimer = 95;
                gameState.popupShown = false;
            }
            if (gameState.popupShown) {
                gameState.drawTopPopup();
            }
        }
        if (!loading) {
            if (levelEndTimer == 0 && stage != 4 && stage != 3) {
                // The level is clear when every one of the first enemyTotal enemies is in state
                // 11: the loop stops at the first that is not, and only reaches the last index
                // when all are. Stages 3 and 4 skip this check.
                for (int i = 0; i < enemyTotal && level.entities[i][5] == 11; i++) {
                    if (i == enemyTotal - 1) {
                        sound.stopAll();
                        levelEndTimer = 1;
                        if (stage != 3) {
                            camTargetX = 64;
                            camTargetY = 80;
                        }
                        setAction((byte) 0, direction);
                    }
                }
            }
            // Stage 3 ends on the enemy logic's final-phase flag instead.
            if (levelEndTimer == 0 && stage == 3 && level.finalPhase) {
                level.finalPhase = false;
                sound.stopAll();
                levelEndTimer = 1;
                if (stage != 3) {
                    camTargetX = 64;
                    camTargetY = 80;
                }
                setAction((byte) 0, direction);
            }
        }
        if (!loading) {
            drawHud();
            drawTimer(graphics, stage);
        }
        if (!loading && levelEndTimer >= 2) {
            // Reaching a lock tile while walking on frame 2 of the stage 1 exit marks the exit as
            // reached and recentres the camera.
            if (stage == 1 && tileAhead >= lockMin && tileAhead <= lockMax && levelEndTimer == 2 && actionState == 1) {
                exitReached = true;
                camTargetX = 64;
                camTargetY = 80;
            }
            updateTransition(graphics);
        }
        if (!loading && (transition == 1 || transition == 3)) {
            drawFade();
        }
    }

    /**
     * Draws m:ss with HUD digit frames 14 + d and frame 13 as the colon: 125 seconds draws 2,
     * colon, 0, 5. Minutes use a single digit. The clock pauses during the stage 1 tutorial and
     * the level end.
     */
    private void drawTimer(Graphics g, int stageNumber) {
        if (timeLeft < 0) {
            timeLeft = 0;
        }
        int minutes = timeLeft / 60;
        int seconds = timeLeft % 60;
        clockTick++;
        if (clockTick > 100) {
            clockTick = 0;
        }
        if (clockTick % 10 == 0 && (!tutorial && stageNumber == 1 || stageNumber > 1) && levelEndTimer == 0) {
            timeLeft--;
        }
        hudSheet.paint(g, 14, 24, 10, 0);
        hudSheet.paint(g, 14 + minutes, 28, 10, 0);
        hudSheet.paint(g, 13, 32, 10, 0);
        if (seconds < 10) {
            hudSheet.paint(g, 14, 34, 10, 0);
            hudSheet.paint(g, 14 + seconds, 38, 10, 0);
            return;
        }
        hudSheet.paint(g, 14 + seconds / 10, 34, 10, 0);
        hudSheet.paint(g, 14 + seconds % 10, 38, 10, 0);
    }

    /**
     * Score formula: timeLeft * 100 + kills * 50 - hits * 1000, plus 1000 when the stage had no
     * hits. With 60 s left, 3 kills and no hits the stage adds 7150. After stage 4, a whole game
     * without hits adds another 1000.
     */
    private void addLevelScore() {
        int bonus = 0;
        if (hitCount == 0) {
            bonus = 1;
        }
        gameState.score += timeLeft * timeBonus
            + killCount * killBonus
            - hitCount * hitPenalty
            + bonus * hitPenalty;
        totalTime += timeLeft;
        totalKills += killCount;
        totalHits += hitCount;
        totalBonus += bonus;
        hitCount = 0;
        if (stage == 4 && totalHits == 0) {
            gameState.score += hitPenalty;
        }
    }

    private void resetScore() {
        gameState.score = 0;
        totalTime = 0;
        totalKills = 0;
        killCount = 0;
        totalHits = 0;
        totalBonus = 0;
        hitCount = 0;
    }

    /**
     * Draws the player at its view position; arcs lift the sprite by jumpHeight and stage 3 bobs
     * it. It then rebuilds targetBox (collision slot 0) and sightBox (slot 1) in world
     * coordinates. A target box left at (0, 0) is placed above the lifted feet by its own height.
     */
    private void drawPlayer() {
        sprites[7][0].setX((playerX >> 8) - scrollX);
        if (actionState != 3 && actionState != 10 && actionState != 21) {
            sprites[7][0].setY((playerY >> 8) - scrollY - bobOffset);
        } else {
            sprites[7][0].setY((playerY >> 8) - scrollY - jumpHeight);
        }
        sprites[7][0].setTransform(0);
        sprites[7][0].paint(graphics);
        sprites[7][0].advance(frameStep);
        level.targetBox[0].x = 0;
        level.targetBox[0].y = 0;
        level.sightBox[0].x = 0;
        level.sightBox[0].y = 0;
        sprites[7][0].collide(level.targetBox, 0);
        sprites[7][0].collide(level.sightBox, 1);
        if (level.targetBox[0].y == 0 && level.targetBox[0].x == 0) {
            level.targetBox[0].x += playerX >> 8;
            level.targetBox[0].y += (playerY >> 8) - jumpHeight - level.targetBox[0].height;
        } else {
            level.targetBox[0].x += playerX >> 8;
            level.targetBox[0].y += playerY >> 8;
        }
        level.sightBox[0].x += playerX >> 8;
        level.sightBox[0].y += playerY >> 8;
    }

    private void playLevelMusic() {
        if (stage != 5) {
            sound.playPriority(6);
        }
    }

    /**
     * Resets per-level state, allocates the entity and enemy tables, streams the level through the
     * load callbacks, then sets the tile ranges, tutorial flags and start state for the stage.
     */
    private void initLevel() {
        gameState.hasSavedCredentials = false;
        timeLeft = levelMinutes * 60;
        killCount = 0;
        level.ready = false;
        exitReached = false;
        level.groupTriggered = false;
        level.groupCounter = 0;
        level.groupActive = false;
        level.finalPhase = false;
        heartFlag = false;
        bossDefeated = false;
        // Exit triggers only exist on stages 1 and 2.
        if (stage > 2) {
            exitArmed = false;
        }
        grabbing = false;
        loading = false;
        blinkTimer = 0;
        levelEndTimer = 0;
        grabbedIndex = -1;
        level.resetEffects();
        attackType = -1;
        if (stage == 1) {
            weapon = 0;
        }
        level.inCombat = false;
        fallDeath = false;
        zoneCount = 0;
        zoneBounds = new int[9][3];
        gameState.popupTimer = 0;
        gameState.popupShown = false;
        idleTimer = 0;
        lastEntity = -1;
        fadeLevel = 0;
        transition = 0;
        pathIndex = 0;
        enemyTotal = 0;
        level.activeIndices = new byte[25];
        level.listedEntities = new int[200];
        soldierId = 0;
        bossId = 0;
        enemyCount = 0;
        // The entity table is rebuilt before loading because tile commands append to it.
        initEntities();
        health = 100;
        energy = 100;
        if (layerNear != null) {
            layerNear.setFlags(0, false);
        }
        // Enemy rows must exist before loading; readTileCommand fills one row per enemy command,
        // up to 100.
        level.entities = new short[100][];
        loadPhase = 1;
        // Stage 3 loads its background in phase 1 first. Phase 2 then loads the collision layer
        // from levelFiles[stage - 1], and createLayers takes the world size from it because it
        // loads last.
        if (stage == 3) {
            loadLevel(19464);
        }
        loadPhase = 2;
        loadLevel(levelFiles[stage - 1]);
        SpriteLoader.loadBank(null);
        // The scroll-lock zone starts from spawn table row 0.
        spawnIndex = 0;
        zoneX = spawnTable[spawnIndex][0];
        zoneY = spawnTable[spawnIndex][1];
        zoneType = (byte) spawnTable[spawnIndex][2];
        // Per-stage tile classes. Only stage 4 sets ramps, and stages 1 and 2 turn off the extra
        // idle-walk walls.
        switch (stage) {
            case 1:
                wallMin = 147;
                wallMax = 147;
                wallExact = 150;
                lockMin = 151;
                lockMax = 154;
                tileWallA = 512;
                tileWallB = 512;
                break;
            case 2:
                wallMin = 2;
                wallMax = 2;
                wallExact = 111;
                lockMin = 3;
                lockMax = 108;
                tileWallA = 512;
                tileWallB = 512;
                break;
            case 3:
                wallMin = 76;
                wallMax = 83;
                lockMin = 512;
                lockMax = 512;
                wallExact = 73;
                tileWallA = 512;
                tileWallB = 512;
                break;
            case 4:
                wallMin = 1;
                wallMax = 10;
                lockMin = 43;
                lockMax = 43;
                rampUpMin = 11;
                rampUpMax = 12;
                rampDownMin = 13;
                rampDownMax = 14;
                wallExact = 22;
                tileWallA = 512;
                tileWallB = 512;
                break;
            default:
                break;
        }
        // Stage 2's tutorial follows soundOn, and turning it off also disarms the danger trigger.
        // Stages above 2 never run the tutorial.
        dangerArmed = true;
        trapArmed = true;
        exitArmed = true;
        if (stage == 2 && gameState.soundOn) {
            tutorial = true;
        } else if (stage == 2) {
            tutorial = false;
            dangerArmed = false;
        }
        if (stage == 1 && !gameState.soundOn) {
            tutorial = false;
        }
        if (stage > 2) {
            exitArmed = false;
            tutorial = false;
        }
        // Stage 2 opens with the scripted entry state 21; other stages start idle.
        if (stage != 2) {
            setAction((byte) 0, direction);
            return;
        }
        setAction((byte) 21, direction);
    }

    /**
     * Drops every level-specific layer, sheet and sprite so the collector can reclaim them before
     * the next stage loads; the HUD and icon sheets are kept.
     */
    private void releaseLevel() {
        layerFar = null;
        layerNear = null;
        soldierGlyphs = null;
        soldierSheet = null;
        zoneCount = 0;
        zoneBounds = null;
        bossGlyphs = null;
        bossSheet = null;
        turretGlyphs = null;
        turretSheet = null;
        propGlyphs = null;
        propSheet = null;
        effectGlyphs = null;
        effectSheet = null;
        playerGlyphs = null;
        playerSheet = null;
        sprites = null;
        System.gc();
    }

    /**
     * Staged loader driven by painting screen 11. Each paint advances splashFrame. Frames 5, 10,
     * 20, 40, 45 and 50 load the player, effects, assets, level, target marker and enemy sprites
     * in that order, and frame 101 picks the next screen. The loading text blinks every four
     * frames.
     */
    private void updateStageLoading() {
        graphics.setColor(0);
        BaseCanvas.fillRect(graphics, 0, 0, gameState.getScreenWidth(), gameState.getScreenHeight());
        if ((gameState.splashFrame >> 2) % 2 == 0) {
            gameState.drawWrappedText(getText(71), gameState.getScreenWidth() >> 1, gameState.getScreenWidth() - 20, 3, gameState.getScreenHeight() - 60, 17, 0, 0);
        }
        // Stage 5 loads nothing here: after 100 frames it prepares the puzzle at difficulty 2 and
        // shows the first puzzle help page.
        if (stage == 5) {
            if (gameState.splashFrame++ > 100) {
                if (puzzle == null) {
                    createPuzzle();
                }
                puzzleLevel = 3;
                puzzle.difficulty = (byte) (puzzleLevel - 1);
                puzzle.reset();
                gameState.registered = true;
                gameState.SCREEN = 41;
                gameState.updateScreenState();
            }
            return;
        }
        if (gameState.splashFrame++ > 100) {
            gameState.splashFrame = 0;
            // Stages other than 1 and 4 enter play directly. Stages 1 and 4 skip their intro only
            // when firstRun is false, and otherwise show intro screen 28 with message 31, or 110
            // on stage 6.
            if (stage != 1 && stage != 4) {
                if (stage == 2) {
                    gameState.popupMessage = 49;
                    gameState.popupTimer = 0;
                    gameState.popupShown = true;
                } else if (stage == 7) {
                    gameState.popupMessage = 101;
                    gameState.popupTimer = 0;
                    gameState.popupShown = true;
                }
                playLevelMusic();
                gameState.SCREEN = 12;
            } else if (!firstRun) {
                playLevelMusic();
                gameState.SCREEN = 12;
                gameState.updateScreenState();
                gameState.repaintGame();
            } else {
                if (stage == 6) {
                    gameState.pendingMessage = 110;
                } else {
                    gameState.pendingMessage = 31;
                }
                gameState.SCREEN = 28;
            }
            updateCameraTarget();
            SpriteLoader.loadBank(null);
            gameState.updateScreenState();
            // A pause event received during loading opens the pause menu now that play would
            // start.
            if (reloadPending && gameState.SCREEN == 12) {
                reloadPending = false;
                gameState.SCREEN = 14;
                sound.stopAll();
                gameState.updateScreenState();
            }
        } else {
            switch (gameState.splashFrame) {
                case 5:
                    if (firstRun && stage == 7) {
                        releaseLevel();
                    }
                    level.releaseSprites();
                    if (sprites == null) {
                        sprites = new AnimatedSprite[13][];
                    }
                    playerGlyphs = SpriteLoader.loadSpriteSheet(8193);
                    playerSheet = SpriteLoader.loadSpriteSet(8192);
                    playerSheet.parts = playerGlyphs;
                    // Player slot 0 is the body, slot 2 the type-4 aim overlay (frame 32) and slot
                    // 4 a second overlay (frame 51); stage 1 starts on frame 1.
                    sprites[7] = new AnimatedSprite[5];
                    sprites[7][0] = new AnimatedSprite();
                    sprites[7][0].sheet = playerSheet;
                    if (stage == 1) {
                        sprites[7][0].setFrame(1);
                    } else {
                        sprites[7][0].setFrame(0);
                    }
                    sprites[7][2] = new AnimatedSprite();
                    sprites[7][2].sheet = playerSheet;
                    sprites[7][4] = new AnimatedSprite();
                    sprites[7][4].sheet = playerSheet;
                    sprites[7][2].setFrame(32);
                    sprites[7][4].setFrame(51);
                    return;
                case 10:
                    effectGlyphs = SpriteLoader.loadSpriteSheet(10241);
                    effectSheet = SpriteLoader.loadSpriteSet(10240);
                    effectSheet.parts = effectGlyphs;
                    // The 100 effect sprites are reused across loads; only missing slots are
                    // created.
                    if (sprites[8] == null) {
                        sprites[8] = new AnimatedSprite[100];
                    }
                    for (int i = 0; i < 100; i++) {
                        if (sprites[8][i] == null) {
                            sprites[8][i] = new AnimatedSprite();
                            sprites[8][i].sheet = effectSheet;
                        }
                    }
                    return;
                case 20:
                    loadLevelAssets();
                    return;
                case 40:
                    initLevel();
                    gameState.registered = true;
                    iconGlyphs = SpriteLoader.loadSpriteSheet(16387);
                    iconSheet = SpriteLoader.loadSpriteSet(16385);
                    iconSheet.parts = iconGlyphs;
                    // markerSprites is sized here because enemyTotal is only known after initLevel
                    // has streamed the level.
                    markerSprites = new AnimatedSprite[enemyTotal][];
                    for (int i = 0; i < enemyTotal; i++) {
                        markerSprites[i] = new AnimatedSprite[1];
                        markerSprites[i][0] = new AnimatedSprite();
                        markerSprites[i][0].sheet = iconSheet;
                    }
                    return;
                case 45:
                    targetGlyphs = SpriteLoader.loadSpriteSheet(16386);
                    targetSheet = SpriteLoader.loadSpriteSet(16384);
                    targetSheet.parts = targetGlyphs;
                    targetMarker = new AnimatedSprite[1];
                    for (int i = 0; i < 1; i++) {
                        targetMarker[0] = new AnimatedSprite();
                        targetMarker[0].sheet = targetSheet;
                        targetMarker[0].setFrame(0);
                    }
                    return;
                case 50:
                    startLevel();
                    break;
                default:
                    break;
            }
        }
    }

    private void loadHud() {
        hudGlyphs = SpriteLoader.loadSpriteSheet(11265);
        hudSheet = SpriteLoader.loadSpriteSet(11264);
        hudSheet.parts = hudGlyphs;
    }

    /**
     * Loads the sheets each stage needs: stages 1 and 2 share soldier, prop and turret sheets,
     * stages 3 and 4 need soldiers, stage 4 adds boss and turret, and stage 5 loads the puzzle
     * sheet once.
     */
    private void loadLevelAssets() {
        sound.onLevelChange(stage);
        if (stage == 1) {
            soldierGlyphs = SpriteLoader.loadSpriteSheet(6145);
            soldierSheet = SpriteLoader.loadSpriteSet(6144);
            soldierSheet.parts = soldierGlyphs;
            propGlyphs = SpriteLoader.loadSpriteSheet(12289);
            propSheet = SpriteLoader.loadSpriteSet(12288);
            propSheet.parts = propGlyphs;
            turretGlyphs = SpriteLoader.loadSpriteSheet(31745);
            turretSheet = SpriteLoader.loadSpriteSet(31744);
            turretSheet.parts = turretGlyphs;
            return;
        }
        if (stage == 2) {
            soldierGlyphs = SpriteLoader.loadSpriteSheet(6145);
            soldierSheet = SpriteLoader.loadSpriteSet(6144);
            soldierSheet.parts = soldierGlyphs;
            propGlyphs = SpriteLoader.loadSpriteSheet(12289);
            propSheet = SpriteLoader.loadSpriteSet(12288);
            propSheet.parts = propGlyphs;
            turretGlyphs = SpriteLoader.loadSpriteSheet(31745);
            turretSheet = SpriteLoader.loadSpriteSet(31744);
            turretSheet.parts = turretGlyphs;
            return;
        }
        if (stage != 3 && stage != 4) {
            if (stage == 5) {
                if (puzzleGlyphs == null) {
                    puzzleGlyphs = SpriteLoader.loadSpriteSheet(13313);
                }
                loadResource(13312);
                setupBank(3, 13312, 0);
            }
        } else {
            soldierGlyphs = SpriteLoader.loadSpriteSheet(6145);
            soldierSheet = SpriteLoader.loadSpriteSet(6144);
            soldierSheet.parts = soldierGlyphs;
            if (stage == 4) {
                bossGlyphs = SpriteLoader.loadSpriteSheet(4097);
                bossSheet = SpriteLoader.loadSpriteSet(4096);
                bossSheet.parts = bossGlyphs;
                turretGlyphs = SpriteLoader.loadSpriteSheet(31745);
                turretSheet = SpriteLoader.loadSpriteSet(31744);
                turretSheet.parts = turretGlyphs;
            }
        }
    }

    /**
     * A failure to read the version leaves it at its previous value.
     */
    private void readVersion() {
        try {
            version = super.midlet.getAppProperty("MIDlet-Version");
        } catch (Exception e) {
        }
    }

    public final void freeMemory() {
        BaseCanvas.clearCache();
        loadResource(37892);
        System.gc();
    }

    public final void loadMenuImage() {
        gameState.fontSheets[0] = null;
        gameState.fontSheets[1] = null;
        gameState.fontSheets[2] = null;
        gameState.fontSheets[0] = SpriteLoader.loadSpriteSheet(37888);
    }

    /**
     * Fresh table of 201 rows; x = -1 marks each row unused.
     */
    private void initEntities() {
        entityCount = 0;
        entities = null;
        entities = new short[201][10];
        for (short i = 0; i < 201; i++) {
            entities[i][0] = -1;
        }
    }

    /**
     * Appends one row at entityCount with its used state at 0.
     */
    private void addEntity(int x, int y, short type, short param, byte kind, short frame, byte flag, byte layer, byte extra) {
        entities[entityCount][0] = (short) x;
        entities[entityCount][1] = (short) y;
        entities[entityCount][2] = 0;
        entities[entityCount][3] = type;
        entities[entityCount][4] = param;
        entities[entityCount][5] = kind;
        entities[entityCount][6] = frame;
        entities[entityCount][7] = flag;
        entities[entityCount][8] = layer;
        entities[entityCount][9] = extra;
        entityCount++;
    }

    /**
     * Collects the entities within 180 px of the player, then paints and animates each one and
     * runs its interaction. Kind 1 covers the goal, hazards and grab targets; kind 2 covers energy
     * and health pickups.
     */
    private void updateEntities() {
        if (entityCount <= 0) {
            return;
        }
        for (int i = entityCount - 1; i >= 0; i--) {
            if (EnemyAi.distanceBetween(entities[i][0], entities[i][1], playerX >> 8, playerY >> 8) <= 180) {
                level.addListed(i);
            }
        }
        for (int i = 0; i < level.listedCount; i++) {
            level.listedLimit = level.listedCount;
            int idx = level.listedEntities[i];
            short type = entities[idx][3];
            short ex = entities[idx][0];
            short ey = entities[idx][1];
            short kind = entities[idx][5];
            short layer = entities[idx][8];
            entityBoxes[idx][0].x = 0;
            entityBoxes[idx][0].y = 0;
            if (entities[idx][4] != -1) {
                // Layer 0 entities use sprite group 10 and never bob; others use group 9 and
                // follow the stage 3 bob. Type 4 animates without being painted.
                if (layer == 0) {
                    sprites[10][idx].collide(entityBoxes[idx], 0);
                    entityBoxes[idx][0].x += ex;
                    entityBoxes[idx][0].y += ey;
                    sprites[10][idx].setX(ex - scrollX);
                    sprites[10][idx].setY(ey - scrollY);
                    sprites[10][idx].setTransform(0);
                    if (type != 4) {
                        sprites[10][idx].paint(graphics);
                    }
                    sprites[10][idx].advance(frameStep);
                } else {
                    sprites[9][idx].collide(entityBoxes[idx], 0);
                    entityBoxes[idx][0].x += ex;
                    entityBoxes[idx][0].y += ey;
                    sprites[9][idx].setX(ex - scrollX);
                    sprites[9][idx].setY(ey - scrollY - bobOffset);
                    sprites[9][idx].setTransform(0);
                    sprites[9][idx].paint(graphics);
                    // Grab targets of type 11 or 12 with flag 1 show target frame 2 drawn 28 px
                    // above them.
                    if (entities[idx][7] == 1 && (type == 11 || type == 12)) {
                        targetSheet.paint(graphics, 2, ex - scrollX, ey - scrollY - 28, 0);
                    }
                    sprites[9][idx].advance(frameStep);
                }
            }
            if (kind == 1) {
                switch (type) {
                    case 5: {
                        // Touching the unused goal readies it only after bossDefeated. Once
                        // activated, its animation reaching elapsed 40 advances to the next stage
                        // through screen 11.
                        if (entityBoxes[idx][0].intersects(level.targetBox[0]) && entities[idx][2] == 0) {
                            entities[idx][7] = 0;
                            if (bossDefeated) {
                                level.ready = true;
                                drawItemPrompt();
                            } else {
                                level.ready = false;
                            }
                        } else {
                            if (heartFlag) {
                                heartFlag = false;
                                System.out.println("HEART IDLE init");
                                entities[idx][7] = 1;
                            }
                            level.ready = false;
                        }
                        if (entities[idx][2] == 1) {
                            level.ready = true;
                            if (lastEntity == -1 && sprites[9][idx].getElapsed() >= 40) {
                                stage++;
                                addLevelScore();
                                releaseLevel();
                                loading = true;
                                sound.stopAll();
                                gameState.SCREEN = 11;
                                gameState.updateScreenState();
                                firstRun = true;
                                hasSaved = false;
                                return;
                            }
                        }
                        if (entities[idx][7] == 0 && gameState.isMenuPressed() && bossDefeated) {
                            bossDefeated = false;
                            entities[idx][2] = 1;
                            sprites[9][idx].setFrame(7);
                            level.ready = true;
                            gameState.repaintGame();
                        }
                        break;
                    }
                    case 10:
                    case 19: {
                        // Touching an unused hazard while idle or walking damages the player once:
                        // a multiple of level.entities[i][7], doubled for type 10 and tripled for
                        // type 19, with a hurt state. It kills the player at 0 health.
                        if (entityBoxes[idx][0].intersects(level.targetBox[0])
                                && entities[idx][2] == 0
                                && (actionState == 0 || actionState == 1)) {
                            entities[idx][7] = 0;
                            if (entities[idx][7] == 0) {
                                entities[idx][2] = 1;
                                if (type == 10 && actionState != 6) {
                                    sprites[9][idx].setFrame(4);
                                    health -= level.entities[i][7] * 2;
                                    setAction((byte) 6, direction);
                                } else if (actionState != 18) {
                                    health -= level.entities[i][7] * 3;
                                    setAction((byte) 18, direction);
                                }
                                if (health <= 0 && actionState != 7) {
                                    health = 0;
                                    setAction((byte) 7, direction);
                                    return;
                                }
                            }
                            break;
                        }
                        // Type 19 re-arms when the player steps off, so it can hurt again; type 10
                        // stays used.
                        if (type == 19 && entities[idx][2] == 1
                                && !entityBoxes[idx][0].intersects(level.targetBox[0])
                                && (actionState == 0 || actionState == 1)) {
                            entities[idx][2] = 0;
                        }
                        entities[idx][7] = 1;
                        break;
                    }
                    case 11:
                    case 12: {
                        // The confirm key picks a grab target if energy is above 3 and the danger
                        // tutorial is done. Pressing it again cycles through candidates until they
                        // run out, which cancels the grab.
                        if (gameState.isConfirmPressed() && energy > 3 && !dangerArmed) {
                            weapon = 1;
                            attackType = 3;
                            grabbing = true;
                            grabbedIndex = level.findTurretTarget();
                            if (level.candidateCount < level.candidateIndex) {
                                level.candidateCount++;
                            } else {
                                grabbing = false;
                                level.candidateCount = 0;
                                grabbedIndex = -1;
                            }
                            level.candidateIndex = 0;
                            gameState.repaintGame();
                        }
                        // Firing at the grabbed target marks it used and shows frame 4. A type-12
                        // target also copies a nearby tile across its area with fillTiles.
                        if ((gameState.isOkPressed() || gameState.isNextPressed()) && grabbedIndex != -1
                                && entities[grabbedIndex][7] != 0) {
                            level.candidateCount = 0;
                            setAction((byte) 17, direction);
                            if (grabbedIndex == -1) {
                                return;
                            }
                            if (grabbing && entities[grabbedIndex][2] == 0
                                    && (actionState == 0 || actionState == 1 || actionState == 17)) {
                                level.checkTurretHits(grabbedIndex);
                                entities[grabbedIndex][7] = 0;
                                if (entities[grabbedIndex][2] == 0) {
                                    entities[grabbedIndex][2] = 1;
                                    sprites[9][grabbedIndex].setFrame(4);
                                    if (entities[grabbedIndex][3] == 12) {
                                        fillTiles(entities[grabbedIndex][0], entities[grabbedIndex][1],
                                                sprites[9][grabbedIndex].getWidth(0),
                                                sprites[9][grabbedIndex].getHeight(0));
                                    }
                                }
                                grabbing = false;
                            } else {
                                entities[grabbedIndex][7] = 1;
                            }
                            gameState.repaintGame();
                        }
                        if (entities[idx][3] == 12 && entities[idx][2] == 0) {
                            int boxX = entityBoxes[idx][0].x;
                            int boxY = entityBoxes[idx][0].y;
                            int boxW = entityBoxes[idx][0].getWidth(0);
                            int boxH = entityBoxes[idx][0].getHeight(0);
                            // The blocking probe lies 8 px beyond the player's leading edge: x +
                            // 30 facing right, x - 8 facing left.
                            if (EnemyAi.pointInRect((playerX >> 8) + direction * 22 + (direction * 2 - 1) * 8, (playerY >> 8) - jumpHeight, boxX, boxY, boxW, boxH)) {
                                blocked = true;
                            } else {
                                blocked = false;
                            }
                            if (grabbedIndex != -1 && entities[grabbedIndex][2] == 1) {
                                blocked = false;
                            }
                        }
                        // The grab is dropped once the target leaves 0..240 px from the view's
                        // left edge.
                        if (grabbing && (entities[grabbedIndex][0] - scrollX < 0
                                || entities[grabbedIndex][0] - scrollX > 240)) {
                            grabbing = false;
                            level.candidateCount = 0;
                            grabbedIndex = -1;
                        }
                        if (grabbedIndex != -1 && entities[grabbedIndex][7] != 0) {
                            // The marker is centred on the target, whose y is its bottom edge, so
                            // half the height is subtracted.
                            int centerX = entities[grabbedIndex][0] + (sprites[9][grabbedIndex].getWidth(0) >> 1);
                            int centerY = entities[grabbedIndex][1] - (sprites[9][grabbedIndex].getHeight(0) >> 1);
                            targetMarker[0].setX(centerX - scrollX);
                            targetMarker[0].setY(centerY - scrollY);
                            targetMarker[0].setTransform(0);
                            targetMarker[0].paint(graphics);
                            targetMarker[0].advance(frameStep);
                        }
                        break;
                    }
                    default:
                        break;
                }
            } else if (kind == 2) {
                switch (type) {
                    case 1:
                    case 2: {
                        // Pickups fire when touched while idle or walking. Type 1 adds 25 energy
                        // up to 100 and counts as a kill; type 2 adds 25 health only when below
                        // 100.
                        if (entityBoxes[idx][0].intersects(level.targetBox[0]) && entities[idx][2] == 0
                                && (actionState == 0 || actionState == 1)) {
                            entities[idx][7] = 0;
                            if (type == 1) {
                                sprites[10][idx].setFrame(entities[idx][6]);
                                energy += 25;
                                killCount++;
                                if (energy >= 100) {
                                    energy = 100;
                                }
                                entities[idx][2] = 1;
                                entities[idx][7] = 0;
                                sound.playOnce(4);
                                break;
                            }
                            if (type == 2 && health < 100) {
                                sprites[10][idx].setFrame(entities[idx][6]);
                                health += 25;
                                if (health >= 100) {
                                    health = 100;
                                }
                                sound.playOnce(4);
                                entities[idx][2] = 1;
                            }
                            break;
                        }
                        if (type != 2 && type != 1) {
                            entities[idx][7] = 1;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Parses a page response. The header runs to the first '#', and the total follows its last
     * '$'; a '-' in the header skips the rows. Rows follow as name$score#. On the final page only
     * leaderTotal % 5 rows are read: total 12 on page 2 fills rows 0 and 1. Parse errors leave the
     * cleared rows.
     */
    private void parseLeaderboard() {
        try {
            String response = this.message;
            String header = response.substring(0, response.indexOf("#"));
            for (int i = 0; i < header.length(); i++) {
                if (header.charAt(i) == '$') {
                    dollarCount++;
                    dollarPos = i;
                }
            }
            String totalText = header.substring(dollarPos + 1, response.indexOf("#"));
            if (header.indexOf("-") == -1) {
                leaderTotal = BaseCanvas.parseInt(totalText, 0);
                String content = response.substring(header.length() + 1, response.length());
                for (int i = 0; i < 5; i++) {
                    int rem = leaderTotal % 5;
                    int pages = leaderTotal / 5;
                    if (gameState.pageIndex != pages || i <= rem - 1) {
                        leaderNames[i] = content.substring(0, content.indexOf("$"));
                        String rest = content.substring(content.indexOf("$") + 1, content.length());
                        leaderScores[i] = rest.substring(0, rest.indexOf("#"));
                        content = rest.substring(rest.indexOf("#") + 1, rest.length());
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    private void openUrlPath(String path) {
        httpRequest(path, null);
    }

    /**
     * Clears the five rows first so a failed request shows blanks. The query sends the encoded
     * username, the one-based page start / 5 + 1, page size 5 and appId.
     */
    private void fetchLeaderboard(int start) {
        try {
            for (int i = 0; i <= 4; i++) {
                leaderNames[i] = "";
                leaderScores[i] = "";
            }
            openUrlPath(new StringBuffer("http://leaderboard.example/app/api2/leaderboard.jsp?u=").append(encode(gameState.username)).append("&p=")
                    .append(start / 5 + 1).append("&s=").append(5).append("&appid=").append(appId).toString());
        } catch (Exception ex) {
        }
    }

    // Percent-encodes a value for use as a URL query parameter.
    static String encode(String value) {
        // A null value becomes the text "null". Characters are encoded as UTF-8 bytes, falling
        // back to the platform default.
        String text = String.valueOf(value);
        byte[] bytes;
        try {
            bytes = text.getBytes("UTF-8");
        } catch (Exception e) {
            bytes = text.getBytes();
        }
        String hex = "0123456789ABCDEF";
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            int c = bytes[i] & 0xff;
            // Letters, digits, '-', '_' and '.' pass through; every other byte becomes '%' and two
            // upper-case hex digits, so a space becomes %20.
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '-' || c == '_' || c == '.') {
                out.append((char) c);
            } else {
                out.append('%');
                out.append(hex.charAt(c >> 4));
                out.append(hex.charAt(c & 15));
            }
        }
        return out.toString();
    }

    /**
     * Must be called before createLayers, which reads the image id and tile size.
     */
    public final void setTileSet(int imageId, int w, int h) {
        this.tileSetId = imageId;
        this.tileW = w;
        this.tileH = h;
    }

    /**
     * Phase 1 builds the background layer (never on stage 4) and phase 2 the collision layer. The
     * world size is recomputed on each call, so the last layer loaded defines it.
     */
    public final void createLayers(int cols, int rows) {
        this.mapCols = cols;
        this.mapRows = rows;
        if (loadPhase == 1 && stage != 4) {
            layerFar = TileMap.create(128, 160);
            layerFar.init(cols, rows, SpriteLoader.getImage(tileSetId), tileW, tileH);
        } else if (loadPhase == 2) {
            if (stage == 4) {
                layerFar = null;
            }
            layerNear = TileMap.create(128, 160);
            layerNear.init(cols, rows, SpriteLoader.getImage(tileSetId), tileW, tileH);
        }
        worldW = cols * tileW;
        worldH = rows * tileH;
        if (loadPhase == 2) {
            layerNear.setFlags(350, false);
        }
    }

    /**
     * Routes each tile to the layer of the current load phase; phase 1 tiles are discarded on
     * stage 4.
     */
    public final void setTile(int tx, int ty, int tile) {
        if (loadPhase == 1 && stage != 4) {
            layerFar.setTile(tx, ty, tile);
            return;
        }
        if (loadPhase == 2) {
            layerNear.setTile(tx, ty, tile);
        }
    }

    /**
     * Each enemy-type record adds its count to enemyTotal. Record 75 allocates the partner table
     * before command 75 rows arrive.
     */
    public final void handleLoadFlag(int type, int value) {
        switch (type) {
            case 16:
            case 17:
            case 61:
            case 62:
            case 63:
            case 64:
            case 92:
            case 93:
            case 94:
            case 95:
                enemyTotal += value;
                break;
            case 30:
                return;
            case 57:
                return;
            case 75:
                this.pathCount = value;
                level.partners = new short[this.pathCount][4];
                return;
            case 121:
                return;
            default:
                break;
        }
    }

    private void stampOnMap(SpriteFrame frame, int x, int y, int flip) {
        layerNear.stamp(frame, x, y, flip);
    }

    /**
     * Handles one placed object from the level stream. Commands that carry extra fields read them
     * with readBits(16) in a fixed order. Reading too few or too many fields desynchronises every
     * later command.
     */
    public final void readTileCommand(int command, int x, int y) {
        switch (command) {
            case 9:
                stampOnMap(propSheet.getAltFrame(4), x, y, 0);
                return;
            case 15:
                return;
            case 16:
            case 17:
            case 61:
            case 62:
            case 63:
            case 64: {
                // Enemy row layout: 0 kind (5 for commands 16 and 17, otherwise 0), 1 class, 2
                // ordinal, 3 and 4 position, 19 and 20 a copy of it, and 15 and 21 facing.
                level.entities[enemyCount] = new short[28];
                if (command != 16 && command != 17) {
                    level.entities[enemyCount][1] = 0;
                    level.entities[enemyCount][2] = soldierId;
                    soldierId++;
                    level.entities[enemyCount][0] = 0;
                } else {
                    level.entities[enemyCount][1] = 3;
                    level.entities[enemyCount][2] = bossId;
                    bossId++;
                    level.entities[enemyCount][0] = 5;
                }
                level.entities[enemyCount][3] = (short) x;
                level.entities[enemyCount][4] = (short) y;
                level.entities[enemyCount][6] = (short) readBits(16);
                level.entities[enemyCount][13] = (short) readBits(16);
                level.entities[enemyCount][14] = (short) readBits(16);
                level.entities[enemyCount][18] = (short) readBits(16);
                level.entities[enemyCount][9] = 0;
                level.entities[enemyCount][10] = (short) readBits(16);
                int first = 0;
                int second = 0;
                if (stage == 1) {
                    if (level.entities[enemyCount][18] == 0) {
                        first = enemyCount;
                    }
                    if (level.entities[enemyCount][18] == 1) {
                        second = enemyCount;
                    }
                    // During the stage 1 tutorial an enemy whose column 18 is 0 or 1 gets column
                    // 10 cleared, so it takes the fixed-bounds branch below.
                    if (tutorial) {
                        level.entities[first][10] = 0;
                        level.entities[second][10] = 0;
                    }
                }
                // Column 10 = 1 makes a patrol between x ± n tiles (state 1); otherwise the two
                // values are stored as read, with state 0.
                if (level.entities[enemyCount][10] == 1) {
                    level.entities[enemyCount][11] = (short) (x - readBits(16) * tileW);
                    level.entities[enemyCount][12] = (short) (x + readBits(16) * tileW);
                    level.entities[enemyCount][5] = 1;
                } else {
                    level.entities[enemyCount][11] = (short) readBits(16);
                    level.entities[enemyCount][12] = (short) readBits(16);
                    level.entities[enemyCount][5] = 0;
                }
                level.entities[enemyCount][16] = (short) readBits(16);
                level.entities[enemyCount][17] = (short) readBits(16);
                if (command == 16 || command == 61 || command == 92 || command == 93 || command == 63) {
                    level.entities[enemyCount][15] = 0;
                } else if (command == 17 || command == 62 || command == 95 || command == 94 || command == 64) {
                    level.entities[enemyCount][15] = 1;
                }
                level.entities[enemyCount][7] = (short) readBits(16);
                level.entities[enemyCount][8] = (short) readBits(16);
                level.entities[enemyCount][19] = (short) x;
                level.entities[enemyCount][20] = (short) y;
                level.entities[enemyCount][21] = level.entities[enemyCount][15];
                level.entities[enemyCount][22] = 0;
                level.entities[enemyCount][23] = (short) readBits(16);
                level.entities[enemyCount][24] = -1;
                level.entities[enemyCount][25] = 0;
                enemyCount++;
                return;
            }
            case 20:
                addEntity(x, y, (short) 1, (short) 1, (byte) 2, (short) 3, (byte) 1, (byte) 0, (byte) 0);
                return;
            case 26:
                hitTriggerX = x;
                hitTriggerY = y;
                return;
            case 30:
                // Records 30, 41 and 42 carry fields that are read and discarded to keep the
                // stream aligned.
                readBits(16);
                readBits(16);
                readBits(16);
                readBits(16);
                return;
            case 31:
                jumpTriggerX = x;
                jumpTriggerY = y;
                return;
            case 34:
                addEntity(x, y, (short) 2, (short) 0, (byte) 2, (short) 2, (byte) 1, (byte) 0, (byte) 0);
                return;
            case 36:
                // Player start point. Command 36 faces left, 37 faces right, and the camera offset
                // is taken from that direction's row. On stage 2, 37 starts the scripted state 12.
                playerX = x << 8;
                playerY = y << 8;
                facing = 0;
                direction = facing;
                camCurX = (short) TableData.paramTables[direction][4];
                camCurY = (short) TableData.paramTables[direction][5];
                if (stage == 4) {
                    camCurY = 80;
                }
                actionState = 0;
                return;
            case 37:
                playerX = x << 8;
                playerY = y << 8;
                facing = 1;
                direction = facing;
                camCurX = (short) TableData.paramTables[direction][4];
                camCurY = (short) TableData.paramTables[direction][5];
                if (stage == 4) {
                    camCurY = 80;
                }
                if (stage != 2) {
                    actionState = 0;
                    return;
                }
                actionState = 12;
                setAction((byte) 12, direction);
                return;
            case 40:
                startTriggerX = x;
                startTriggerY = y;
                return;
            case 41:
                readBits(16);
                readBits(16);
                readBits(16);
                readBits(16);
                readBits(16);
                readBits(16);
                break;
            case 42:
                readBits(16);
                readBits(16);
                readBits(16);
                readBits(16);
                readBits(16);
                readBits(16);
                return;
            case 43:
                return;
            case 50:
                trapX = x;
                trapY = y;
                return;
            case 52:
                // Stage 4 arena edge and vertical limit used by updatePlayer's combat lock.
                level.spawnCount = x;
                level.spawnLimit = y;
                return;
            case 57: {
                // The zone type and the table row are read from the stream; the row is used
                // unchecked against the 12-row spawnTable.
                int zone = readBits(16);
                int slot = readBits(16);
                spawnTable[slot][0] = (short) x;
                spawnTable[slot][1] = (short) y;
                spawnTable[slot][2] = (short) zone;
                return;
            }
            case 75:
                level.partners[pathIndex][0] = (short) readBits(16);
                level.partners[pathIndex][1] = (short) readBits(16);
                level.partners[pathIndex][2] = (short) readBits(16);
                level.partners[pathIndex][3] = 1;
                pathIndex++;
                return;
            case 81:
                // Adds a zone row of x and two tile columns; isInZone multiplies the columns by
                // 16.
                zoneBounds[zoneCount][0] = x;
                zoneBounds[zoneCount][1] = readBits(16);
                zoneBounds[zoneCount][2] = readBits(16);
                zoneCount++;
                return;
            case 111:
                // Grab targets: commands 111 and 112 add type-11 entities on layer 1 with params 2
                // and 3.
                addEntity(x, y, (short) 11, (short) 2, (byte) 1, (short) -1, (byte) 1, (byte) 1, (byte) 0);
                return;
            case 112:
                addEntity(x, y, (short) 11, (short) 3, (byte) 1, (short) -1, (byte) 1, (byte) 1, (byte) 0);
                return;
            case 115:
                // Records the goal item's slot before adding it, since addEntity advances
                // entityCount.
                itemIndex = entityCount;
                addEntity(x, y, (short) 5, (short) 5, (byte) 1, (short) 7, (byte) 1, (byte) 1, (byte) 0);
                return;
            case 116:
                stampOnMap(propSheet.getAltFrame(0), x, y, 0);
                return;
            case 117:
                stampOnMap(propSheet.getAltFrame(3), x, y, 0);
                return;
            case 121:
                // Hazard entity of type 10; itemTotal counts them.
                addEntity(x, y, (short) 10, (short) 0, (byte) 1, (short) -1, (byte) 1, (byte) 1, (byte) 0);
                itemTotal++;
                return;
            case 125:
                exitX = x;
                exitY = y;
                return;
            case 137:
                dangerX = x;
                dangerY = y;
                return;
            default:
                break;
        }
    }
}
