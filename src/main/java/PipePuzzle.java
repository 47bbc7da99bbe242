/*
 * Runs a 6x6 pipe-flow puzzle. reset builds the board, either from a fixed layout (while
 * engine.stateVersion is 0) or at random from per-difficulty tile counts. handleInput moves a
 * cursor and reveals or swaps tiles, and render both draws and advances the water once per call. A
 * cell holds a tile type, plus 2000 while hidden. The water head (pipeRow, pipeCol, flowDir) walks
 * through tiles using transforms[tile][entryDir], which gives the exit direction or -1 when that
 * tile cannot take that entry. The round ends on screen 39 at the end marker or on screen 38 after
 * a leak.
 */
import javax.microedition.lcdui.Graphics;

/**
 * transforms is not declared here, so it comes from the implemented interfaces.
 */
public final class PipePuzzle implements TableData, TransformTable, Tables {

    public GameView engine;
    /**
     * Indexed [row][col]; static, so every instance shares it and reset replaces it; revealed
     * values pick sprite frames and transforms rows, and 10 and 11 get no base frame and can't be
     * swapped.
     */
    public static int[][] board;// 二维游戏板：管道网格，值≥2000 表示尚未翻开
    /**
     * Once a cell is nonzero here, handleInput will no longer swap it.
     */
    public static byte[][] visited;// 二维已访问标记：追踪水流路径 1=流经中 2=已填满
    /**
     * Each difficulty's counts add up to 36, one per board cell.
     */
    public static byte[] tileCounts;// 各水管类型计数：按难度分配的 tile 数量
    public static int heldTile;// 玩家手中待交换的管子类型

    /**
     * reset reads this to pick tileTypeCount and tileCounts, so it must be set before reset is
     * called.
     */
    public byte difficulty = 2;// 游戏难度：0~2
    /**
     * One less than the length of tileCounts; used as the upper bound when rolling heldTile.
     */
    public byte tileTypeCount = 5;// tile 类型数：5/7/11 对应不同难度
    /**
     * While tiles are placed, the live part deck[0..deckRemaining-1] lists the cells not yet
     * filled; generateLevel later reuses the field for side and offset draws.
     */
    public byte[] deck;// 抽取池：剩余未放置的格子编号
    public int deckRemaining = 36;// 抽取池剩余数量
    /**
     * Counts down from the highest type toward 0 as each type's count runs out.
     */
    public byte countIndex = 0;// tileCounts 索引：当前放置的 tile 类型
    public byte startSide = 0;// 流水起点方向：0=左 1=右 2=上 3=下
    public byte startOffset = 0;// 流水起点偏移：在起点边上的位置 0-5
    public byte endSide = 0;// 流水终点方向
    public byte endOffset = 0;// 流水终点偏移
    public byte pipeRow = 0;// 水流当前所在行
    public byte pipeCol = 0;// 水流当前所在列
    public int fillProgress = 0;// 填充动画进度：0~12
    /**
     * The water does not move until this reaches 300; the fast-mode key also waits for it.
     */
    public int flowTimer = 0;// 准备延迟计时器
    /**
     * Grows every call, and crossing 30 advances fillProgress in normal mode.
     */
    public int speedCounter = 0;// 速度累积计数器
    public int cursorRow = 0;// 光标行
    public int cursorCol = 0;// 光标列
    /**
     * Uses the same numbers as startSide, so water entering from side 0 (left) flows 0 (right).
     */
    public byte flowDir = 0;// 当前流向：0=向右 1=向左 2=向下 3=向上
    public byte flowState = 0;// 流状态：0=正常 1=漏水
    public byte blinkFrame = 0;// 漏水动画帧 0~3
    public int blinkTimer = 0;// 漏水动画计时器
    public int currentTile = 0;// 当前管子类型
    public byte fastMode = 0;// 快速模式：0=正常 1=加速
    /**
     * A stored 0 is read as not yet set.
     */
    public int[] endpoints = new int[4];// 值为10/11的格子在board中的一维索引

    public PipePuzzle(GameView engine) {
        this.engine = engine;
    }

    //// 全局对象初始化

    public final void reset()
    {
        // Every per-round field is cleared here; difficulty is kept, since it chooses the counts
        // below.
        deckRemaining = 36;
        startSide = 0;
        startOffset = 0;
        endSide = 0;
        endOffset = 0;
        pipeRow = 0;
        pipeCol = 0;
        fillProgress = 0;
        flowTimer = 0;
        speedCounter = 0;
        cursorRow = 0;
        cursorCol = 0;
        flowDir = 0;
        flowState = 0;
        blinkFrame = 0;
        blinkTimer = 0;
        currentTile = 0;
        fastMode = 0;
        board = new int[6][6];
        visited = new byte[6][6];
        deck = new byte[36];
        // Identity list: deck[k] = k names cell k (row k/6, column k%6).
        for (byte index = 0; index < deck.length; index += 1) {
            deck[index] = index;
        }

        heldTile = 0;
        // 6x6, 4x4+4x5 and 12x3 each make 36, so the 36 placements in generateLevel use up every
        // count exactly.
        if (difficulty == 0) {
            tileTypeCount = 5;
            tileCounts = (new byte[]{6, 6, 6, 6, 6, 6});
        }
        else if (difficulty == 1) {
            tileTypeCount = 7;
            tileCounts = (new byte[]{4, 4, 4, 4, 5, 5, 5, 5});
        }
        else if (difficulty == 2) {
            tileTypeCount = 11;
            tileCounts = (new byte[]{3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3});
        }

        // Tile types are handed out starting from the highest index.
        countIndex = (byte) (tileCounts.length - 1);
        // The glyph sheet is loaded once and then cached on the engine.
        if (engine.puzzleGlyphs == null) {
            engine.puzzleGlyphs = SpriteLoader.loadSpriteSheet(13313);
        }

        engine.loadResource(13312);
        engine.setupBank(3, 13312, 0);
        // markFinished sets stateVersion to 1 after a win, so only rounds before the first win use
        // the fixed board.
        if (engine.stateVersion == 0) {
            setupFixedBoard();
        } else {
            generateLevel();
        }
    }

    private void setupFixedBoard()
    {
        // generateLevel still runs to fill the random state; every cell and the flow setup below
        // then overwrite its board.
        generateLevel();
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 6; j++) {
                visited[i][j] = 0;
            }
        }

        // 预设关卡：值≥2000 的格子尚未翻开
        board[0][0] = 2005;
        board[0][1] = 2000;
        board[0][2] = 2003;
        board[0][3] = 2005;
        board[0][4] = 2003;
        board[0][5] = 2004;
        board[1][0] = 2004;
        board[1][1] = 2003;
        board[1][2] = 2000;
        board[1][3] = 2003;
        board[1][4] = 2005;
        board[1][5] = 2003;
        board[2][0] = 2002;
        board[2][1] = 2005;
        board[2][2] = 2002;
        board[2][3] = 2004;
        board[2][4] = 2004;
        board[2][5] = 2000;
        // Only (3,0), (3,1), (4,1), (5,0) and (5,1) start revealed; (3,0) is the start cell.
        board[3][0] = 1;
        board[3][1] = 3;
        board[3][2] = 2001;
        board[3][3] = 2005;
        board[3][4] = 2000;
        board[3][5] = 2003;
        board[4][0] = 2001;
        board[4][1] = 0;
        board[4][2] = 2000;
        board[4][3] = 2004;
        board[4][4] = 2002;
        board[4][5] = 2005;
        board[5][0] = 1;
        board[5][1] = 2;
        board[5][2] = 2002;
        board[5][3] = 2003;
        board[5][4] = 2005;
        board[5][5] = 2004;

        // Water starts at (3,0) flowing right; the exit lies below column 3, so a win needs
        // pipeRow 6 with pipeCol 3.
        startSide = 0;
        endSide = 3;
        startOffset = 3;
        endOffset = 3;
        flowDir = 0;
        pipeRow = 3;
        pipeCol = 0;

        // Forced to 2 so the fill speed follows difficulty 2; tileCounts stay as reset chose them.
        difficulty = 2;
        heldTile = 2;
    }

    private void placeRandomTile()
    {
        // Picks an index into the live part of deck, so the chosen cell has not been used yet.
        byte pick = engine.randomRange(0, deckRemaining - 1);

        byte cell = deck[pick];
        byte tileType = 0;
        // When the current type is used up, step to the next lower one; every starting count is at
        // least 3. Example at difficulty 2: calls 1 to 3 give type 11, and the 4th finds
        // tileCounts[11] at 0 and moves to type 10.
        if (tileCounts[countIndex] > 0) {
            tileType = countIndex;
        }
        else {
            countIndex -= 1;
            tileType = countIndex;
        }

        tileCounts[countIndex] -= 1;
        // Flat cell index to row and column: cell 20 gives row 3, column 2.
        int i = cell / 6;
        int j = cell % 6;
        board[i][j] = tileType;
        // Swap-remove: the last live entry fills the picked slot, so the drawn cell leaves the
        // pool. With deckRemaining 36 and pick 5, deck[5] takes deck[35] and the live part shrinks
        // to 0..34.
        if (pick != deckRemaining - 1) {
            deck[pick] = deck[(deckRemaining - 1)];
        }

        deckRemaining -= 1;
    }

    private void generateLevel()
    {
        for (int n = 0; n < 36; n += 1) {
            placeRandomTile();
        }

        for (int i = 0; i < 6; i += 1) {
            for (int j = 0; j < 6; j += 1) {
                // Records the first and second cells holding 10 and 11 as flat indexes i*6+j.
                if ((board[i][j] == 10) && (endpoints[0] == 0)) {
                    endpoints[0] = (i * 6 + j);
                }
                else {
                    if ((board[i][j] == 10) && (endpoints[0] != 0)) {
                        endpoints[1] = (i * 6 + j);
                    }
                    else {
                        if ((board[i][j] == 11) && (endpoints[2] == 0)) {
                            endpoints[2] = (i * 6 + j);
                        }
                        else {
                            if ((board[i][j] == 11) && (endpoints[2] != 0)) {
                                endpoints[3] = (i * 6 + j);
                            }
                        }
                    }
                }
                // Hides every cell and clears its visited mark.
                board[i][j] += 2000;
                visited[i][j] = 0;
            }
        }

        // 起点与终点各占不同的边
        deck = new byte[4];
        for (byte index = 0; index < deck.length; index += 1) {
            deck[index] = index;
        }
        // The picked slot is overwritten by the last entry, so the first three slots hold the
        // other three sides. With pick 1, deck becomes {0,3,2,3} and endSide comes from {0,3,2},
        // never equal to startSide.
        byte pick = engine.randomRange(0, 3);
        startSide = deck[pick];

        deck[pick] = deck[(deck.length - 1)];

        endSide = deck[engine.randomRange(0, 2)];

        // Same trick for offsets, so in a generated level startOffset and endOffset always differ.
        deck = new byte[6];
        for (byte index = 0; index < deck.length; index += 1) {
            deck[index] = index;
        }
        pick = engine.randomRange(0, 5);
        startOffset = deck[pick];
        deck[pick] = deck[(deck.length - 1)];
        endOffset = deck[engine.randomRange(0, 4)];

        flowDir = startSide;

        if (startSide == 0) {
            pipeRow = startOffset;
            pipeCol = 0;
        }
        else if (startSide == 1) {
            pipeRow = startOffset;
            pipeCol = 5;
        }
        else if (startSide == 2) {
            pipeRow = 0;
            pipeCol = startOffset;
        }
        else if (startSide == 3) {
            pipeRow = 5;
            pipeCol = startOffset;
        }

        // Counts the start cell as already revealed.
        int revealed = 1;

        // 起点格放置一个能接住入水方向的管子
        if (startSide == 0) {
            // Each roll picks a tile that render draws for that entry direction: flowing right 1,
            // 2 or 3; left 1, 4 or 5; down 0, 2 or 4; up 0, 3 or 5. The value stays below 2000, so
            // the start cell is revealed.
            board[pipeRow][pipeCol] = engine.randomRange(1, 3);
        }
        else if (startSide == 1) {
            byte roll = engine.randomRange(1, 3);
            board[pipeRow][pipeCol] = (roll == 1 ? 1 : roll == 2 ? 4 : 5);
        }
        else if (startSide == 2) {
            byte roll = engine.randomRange(1, 3);
            board[pipeRow][pipeCol] = (roll == 1 ? 0 : roll == 2 ? 2 : 4);
        }
        else if (startSide == 3) {
            byte roll = engine.randomRange(1, 3);
            board[pipeRow][pipeCol] = (roll == 1 ? 0 : roll == 2 ? 3 : 5);
        }

        // The end edge cell is re-rolled to a hidden tile 0-5, replacing any type placed there,
        // including 10 or 11.
        if (endSide == 0) {
            board[endOffset][0] = (2000 + engine.randomRange(0, 5));
        }
        else if (endSide == 1) {
            board[endOffset][5] = (2000 + engine.randomRange(0, 5));
        }
        else if (endSide == 2) {
            board[0][endOffset] = (2000 + engine.randomRange(0, 5));
        }
        else if (endSide == 3) {
            board[5][endOffset] = (2000 + engine.randomRange(0, 5));
        }

        // 按难度在其他行预先翻开少量格子
        for (int i = pipeRow - 1; i >= 0; i--) {
            if (((difficulty == 0) && (revealed < 5)) || ((difficulty == 1) && (revealed < 4))
                    || ((difficulty == 2) && (revealed < 3))) {
                byte column = engine.randomRange(0, 5);
                board[i][column] -= 2000;
                revealed++;
            }
        }

        // The same count carries on below, so rows under the start row get reveals only if the
        // rows above left some over; with pipeRow 0, all of them fall here.
        for (int i = pipeRow + 1; i < 6; i++) {
            if (((difficulty == 0) && (revealed < 5)) || ((difficulty == 1) && (revealed < 4))
                    || ((difficulty == 2) && (revealed < 3))) {
                byte column = engine.randomRange(0, 5);
                board[i][column] -= 2000;
                revealed++;
            }
        }

        // A roll of 10 or 11 becomes 0, so the held tile is never one of those types.
        heldTile = engine.randomRange(0, tileTypeCount);

        if ((heldTile == 10) || (heldTile == 11)) {
            heldTile = 0;
        }
    }

    //// 玩家输入处理

    public final void handleInput()
    {
        // The else-if chain allows one action per call. Keys 2/20, 5/22, 1/18 and 6/24 move the
        // cursor left, right, up and down, clamped to 0-5.
        if (engine.isKeyPressed((byte) 2)
                || engine.isKeyPressed((byte) 20)) {
            if (cursorCol > 0) {
                cursorCol -= 1;
            }
            else {
                cursorCol = 0;
            }
        }
        else if (engine.isKeyPressed((byte) 5)
                || engine.isKeyPressed((byte) 22)) {
            if (cursorCol < 5) {
                cursorCol += 1;
            }
            else {
                cursorCol = 5;
            }
        }
        else if (engine.isKeyPressed((byte) 1)
                || engine.isKeyPressed((byte) 18)) {
            if (cursorRow > 0) {
                cursorRow -= 1;
            }
            else {
                cursorRow = 0;
            }
        }
        else if (engine.isKeyPressed((byte) 6)
                || engine.isKeyPressed((byte) 24)) {
            if (cursorRow < 5) {
                cursorRow += 1;
            }
            else {
                cursorRow = 5;
            }
        }
        else if (engine.isKeyPressed((byte) 27)) {
            // Fast mode waits for the 300-call start delay, and nothing but reset turns it off.
            if ((flowTimer >= 300) && (fastMode == 0)) {
                fastMode = 1;
            }
        }
        else if (engine.isKeyPressed((byte) 29)) {
            // Key 29 leaves the puzzle for screen 14.
            engine.gameState.SCREEN = 14;
            engine.gameState.updateScreenState();
        }
        else if (engine.isKeyPressed((byte) 21)
                || engine.isKeyPressed((byte) 8)) {
            // 未翻开的格子先翻开，否则与手中的管子交换
            if (board[cursorRow][cursorCol] >= 2000) {
                board[cursorRow][cursorCol] -= 2000;
            }
            else {
                // Types 10 and 11 and any cell the water has reached stay fixed. Example: holding
                // 2 on a cell of type 4 leaves 2 on the board and 4 in hand.
                if ((board[cursorRow][cursorCol] != 10) && (board[cursorRow][cursorCol] != 11)) {
                    if (visited[cursorRow][cursorCol] == 0) {
                        int previous = board[cursorRow][cursorCol];
                        board[cursorRow][cursorCol] = heldTile;
                        heldTile = previous;
                    }
                }
            }
        }

        // Runs on every path, whichever branch fired.
        engine.clearKeys();
    }

    //// 绘制并推进水流

    public final void render(Graphics g)
    {
        // Drawing and the flow simulation share this method, so each call is one step of every
        // timer and counter below.
        g.setColor(2492928);
        BaseCanvas.fillRect(g, 0, 0, 128, 160);
        engine.graphics.setColor(4208697);
        BaseCanvas.fillRect(g, 16, 18, 88, 88);
        BaseCanvas.fillRect(g, 17, 121, 20, 20);
        engine.drawFrame(g, engine.puzzleGlyphs, 13312, 1, 0, 0, 0);

        // The outline is drawn only on hidden cells and types 10 and 11; other cells show the
        // cursor through frame 30+type further down.
        if ((board[cursorRow][cursorCol] >= 2000)
                || (board[cursorRow][cursorCol] == 10)
                || (board[cursorRow][cursorCol] == 11)) {
            g.setColor(255, 255, 255);
            BaseCanvas.drawRect(g, 18 + cursorCol * 14, 20 + cursorRow * 14, 14, 14);
        }

        // Cell sprites sit at (25+j*14, 27+i*14), and water rectangles fill 12x12 from (19+j*14,
        // 21+i*14). Cell (2,3) puts its sprite at (67,55).
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 6; j++) {
                if (board[i][j] >= 2000) {
                    engine.drawFrame(g, engine.puzzleGlyphs, 13312, 0, 25 + j * 14, 27 + i * 14, 0);
                } else {
                    if ((board[i][j] != 10) && (board[i][j] != 11)) {
                        // Layer order is base frame 3+type*2, then water, then frame 2+type*2 at
                        // the bottom of the loop, so the water shows between the two layers.
                        engine.drawFrame(g, engine.puzzleGlyphs, 13312, 3 + board[i][j] * 2, 25 + j * 14, 27 + i * 14, 0);
                    }

                    g.setColor(16711680);

                    // A cell the water has fully passed through is painted solid.
                    if (visited[i][j] == 2) {
                        BaseCanvas.fillRect(g, 19 + j * 14, 21 + i * 14, 12, 12);
                    }

                    // This branch is not tied to (i,j), so it runs once for each revealed cell per
                    // call, and blinkTimer advances by that many. The leak sprite is drawn at the
                    // head, which may sit one step off the board; after frame 3, with the timer
                    // past 10, the round goes to screen 38.
                    if (flowState == 1) {
                        engine.drawFrame(g, engine.puzzleGlyphs, 13312, 25 + blinkFrame, 25 + pipeCol * 14, 27 + pipeRow * 14, 0);
                        if (blinkTimer > 10) {
                            blinkTimer = 0;
                            if (blinkFrame < 3) {
                                blinkFrame += 1;
                            }
                            else {
                                blinkFrame = 0;
                                flowState = 0;
                                engine.gameState.SCREEN = 38;
                                engine.gameState.updateScreenState();
                            }
                        }
                        else {
                            blinkTimer += 1;
                        }
                    } else if ((i == pipeRow) && (j == pipeCol)) {
                        // Start delay: flowTimer passes 299 just once, so the start cell is
                        // checked once. It leaks if the start tile can't take flowDir, and its
                        // visited mark of 1 locks it against swaps.
                        if (flowTimer < 300) {
                            flowTimer += 1;

                            if (flowTimer == 299) {
                                if ((board[pipeRow][pipeCol] > 2000)
                                        || (transforms[board[pipeRow][pipeCol]][flowDir] == -1)) {
                                    flowState = 1;
                                }
                                visited[pipeRow][pipeCol] = 1;
                            }
                        } else {
                            currentTile = board[pipeRow][pipeCol];

                            // Normal mode adds 2 to speedCounter per call and, once it is past 30,
                            // adds 1 (difficulty 0) or 2 to fillProgress. Example at difficulty 1
                            // on tile 1: 16 calls reach 32 and the 17th adds 2, so a cell takes
                            // about 17x6 = 102 calls. Fast mode adds 4 every call, so a cell takes
                            // 3 calls.
                            if ((fastMode == 0) && (speedCounter > 30)) {
                                speedCounter = 0;
                                fillProgress += (difficulty == 0 ? 1 : 2);
                            }
                            else if (fastMode == 1) {
                                speedCounter = 0;
                                fillProgress += 4;
                            }
                            else {
                                speedCounter += 2;
                            }

                            if (fillProgress > 12) {
                                fillProgress = 12;
                            }

                            // Tiles 0/6/8 fill as vertical bars and 1/7/9 as horizontal ones. 6
                            // and 7 add extra speed, 8 and 9 take some away. At difficulty 1, tile
                            // 6 gains 4 per call (about half the time) and tile 8 gains 1 (about
                            // double).
                            switch (currentTile) {
                                case 0:
                                case 6:
                                case 8:
                                    if (currentTile == 8) {
                                        speedCounter -= (difficulty == 0 ? 0 : 1);
                                    }
                                    else if (currentTile == 6) {
                                        speedCounter += (difficulty == 0 ? 1 : 2);
                                    }

                                    switch (flowDir) {
                                        case 2:
                                            BaseCanvas.fillRect(g, 19 + pipeCol * 14, 21 + pipeRow * 14, 12, fillProgress);
                                            break;
                                        case 3:
                                            // Upward water grows from the bottom: the top edge is
                                            // 13-fillProgress into the cell, so progress 4 starts
                                            // 9 pixels down with height 4.
                                            BaseCanvas.fillRect(g, 19 + pipeCol * 14, 21 + pipeRow * 14 + 14 - 1 - fillProgress, 12, fillProgress);
                                            break;
                                    }
                                    break;
                                case 1:
                                case 7:
                                case 9:
                                    if (currentTile == 9) {
                                        speedCounter -= (difficulty == 0 ? 0 : 1);
                                    }
                                    else if (currentTile == 7) {
                                        speedCounter += (difficulty == 0 ? 1 : 2);
                                    }

                                    switch (flowDir) {
                                        case 0:
                                            BaseCanvas.fillRect(g, 19 + pipeCol * 14, 21 + pipeRow * 14, fillProgress, 12);
                                            break;
                                        case 1:
                                            // Leftward water grows from the cell's right side in
                                            // the same way.
                                            BaseCanvas.fillRect(g, 19 + pipeCol * 14 + 14 - 1 - fillProgress, 21 + pipeRow * 14, fillProgress, 12);
                                            break;
                                    }
                                    break;
                                case 2:
                                    switch (flowDir) {
                                        case 0:
                                            // Corner tiles use animation frames: base +
                                            // fillProgress*10/26 turns 0..12 into 0..4 (6 gives 2,
                                            // 12 gives 4). Entry directions not listed draw no
                                            // water.
                                            engine.drawFrame(g, engine.puzzleGlyphs, 13312, 70 + fillProgress * 10 / 26, 25 + pipeCol * 14, 27 + pipeRow * 14, 0);
                                            break;
                                        case 2:
                                            engine.drawFrame(g, engine.puzzleGlyphs, 13312, 80 + fillProgress * 10 / 26, 25 + pipeCol * 14, 27 + pipeRow * 14, 2);
                                            break;
                                    }
                                    break;
                                case 3:
                                    switch (flowDir) {
                                        case 0:
                                            engine.drawFrame(g, engine.puzzleGlyphs, 13312, 50 + fillProgress * 10 / 26, 25 + pipeCol * 14, 27 + pipeRow * 14, 0);
                                            break;
                                        case 3:
                                            engine.drawFrame(g, engine.puzzleGlyphs, 13312, 60 + fillProgress * 10 / 26, 25 + pipeCol * 14, 27 + pipeRow * 14, 2);
                                            break;
                                    }
                                    break;
                                case 4:
                                    switch (flowDir) {
                                        case 1:
                                            engine.drawFrame(g, engine.puzzleGlyphs, 13312, 70 + fillProgress * 10 / 26, 25 + pipeCol * 14, 27 + pipeRow * 14, 2);
                                            break;
                                        case 2:
                                            engine.drawFrame(g, engine.puzzleGlyphs, 13312, 80 + fillProgress * 10 / 26, 25 + pipeCol * 14, 27 + pipeRow * 14, 0);
                                            break;
                                    }
                                    break;
                                case 5:
                                    switch (flowDir) {
                                        case 1:
                                            engine.drawFrame(g, engine.puzzleGlyphs, 13312, 50 + fillProgress * 10 / 26, 25 + pipeCol * 14, 27 + pipeRow * 14, 2);
                                            break;
                                        case 3:
                                            engine.drawFrame(g, engine.puzzleGlyphs, 13312, 60 + fillProgress * 10 / 26, 25 + pipeCol * 14, 27 + pipeRow * 14, 0);
                                            break;
                                    }
                                    break;
                            }

                            // 当前格填满后流向下一格
                            if (fillProgress >= 12) {
                                fillProgress = 0;

                                // The finished cell is marked full, flowDir becomes the tile's
                                // exit from transforms, and the head steps one cell that way.
                                visited[pipeRow][pipeCol] = 2;

                                flowDir = transforms[currentTile][flowDir];

                                switch (flowDir) {
                                    case 0:
                                        pipeCol += 1;
                                        break;
                                    case 1:
                                        pipeCol -= 1;
                                        break;
                                    case 2:
                                        pipeRow += 1;
                                        break;
                                    case 3:
                                        pipeRow -= 1;
                                        break;
                                }

                                // A win needs the head to have just left the board on the end side
                                // at endOffset. For endSide 3, offset 3, that means pipeRow 6 and
                                // pipeCol 3.
                                if ((endSide == 0) && (pipeCol == -1) && (endOffset == pipeRow)) {
                                    engine.gameState.SCREEN = 39;
                                }
                                else if ((endSide == 1) && (pipeCol == 6) && (endOffset == pipeRow)) {
                                    engine.gameState.SCREEN = 39;
                                }
                                else if ((endSide == 2) && (pipeRow == -1) && (endOffset == pipeCol)) {
                                    engine.gameState.SCREEN = 39;
                                }
                                else if ((endSide == 3) && (pipeRow == 6) && (endOffset == pipeCol)) {
                                    engine.gameState.SCREEN = 39;
                                }
                                else if ((pipeRow < 6) && (pipeCol < 6) && (pipeRow >= 0) && (pipeCol >= 0)) {
                                    if (board[pipeRow][pipeCol] >= 2000) {
                                        flowState = 1;
                                    }
                                    else if (transforms[board[pipeRow][pipeCol]][flowDir] == -1) {
                                        flowState = 1;
                                    }
                                    else {
                                        visited[pipeRow][pipeCol] = 1;
                                        currentTile = board[pipeRow][pipeCol];
                                    }
                                } else {
                                    flowState = 1;
                                }
                                // After a win, markFinished makes later resets random, and the
                                // engine moves to stage 1 with the splash restarted.
                                if (engine.gameState.SCREEN == 39) {
                                    markFinished();
                                    engine.gameState.updateScreenState();
                                    engine.stage = 1;
                                    engine.gameState.splashFrame = 0;
                                }
                            }
                        }
                    }

                    if ((board[i][j] != 10) && (board[i][j] != 11)) {
                        // The cursor cell draws frame 30+type in place of its top layer.
                        engine.drawFrame(g, engine.puzzleGlyphs, 13312, cursorRow == i && cursorCol == j ? 30 + board[i][j] : 2 + board[i][j] * 2, 25 + j * 14, 27 + i * 14, 0);
                    }
                    else {
                        engine.drawFrame(g, engine.puzzleGlyphs, 13312, 2 + board[i][j] * 2, 25 + j * 14, 27 + i * 14, 0);
                    }
                }
            }
        }

        // The held tile preview uses the same two layers as a board cell.
        engine.drawFrame(g, engine.puzzleGlyphs, 13312, 2 + heldTile * 2, 27, 131, 0);
        engine.drawFrame(g, engine.puzzleGlyphs, 13312, 3 + heldTile * 2, 27, 131, 0);

        // Left and right markers sit at x 10 or 101 with y 16+offset*15; top and bottom ones at y
        // 13 or 104 with x 16+offset*15. startSide 3, offset 2 draws at (46,104).
        if (startSide < 2) {
            engine.drawFrame(g, engine.puzzleGlyphs, 13312, 40 + startSide, 10 + startSide * 91, 16 + startOffset * 15, 0);
        }
        else {
            engine.drawFrame(g, engine.puzzleGlyphs, 13312, 40 + startSide, 16 + startOffset * 15, 13 + (startSide - 2) * 91, 0);
        }

        if (endSide < 2) {
            // The end marker uses its own spacing: endSide 1 puts it at x 103, y 16+endOffset*14.
            engine.drawFrame(g, engine.puzzleGlyphs, 13312, 44 + endSide, 10 + endSide * 93, 16 + endOffset * 14, 0);
        }
        else {
            engine.drawFrame(g, engine.puzzleGlyphs, 13312, 44 + endSide, 21 + endOffset * 14, 13 + (endSide - 2) * 92, 0);
        }

        // >> binds tighter than &, so this toggles between frames 48 and 49 every two fill steps:
        // progress 0-1 gives 48, 2-3 gives 49.
        engine.drawFrame(g, engine.puzzleGlyphs, 13312, 48 + (fillProgress >> 1 & 0x1), 5, 140, 0);
    }

    private void markFinished() {
        // Later reset calls then take the generateLevel path.
        engine.stateVersion = 1;
    }

}
