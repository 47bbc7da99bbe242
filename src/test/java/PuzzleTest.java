import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

// Stage 5 and the end of the game: the pipe puzzle (41-43, 37, 38, 39), the end text (55), the name entry (54), the local top five (36).
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PuzzleTest
{
	// Directions of the water as the puzzle has them: 0 right, 1 left, 2 down, 3 up.
	static final int[] DR = {0, 0, 1, -1}, DC = {1, -1, 0, 0};
	// What stages 1-4 left: 320 s to spare, 12 kills, no death (a bonus per stage, and one for the whole game).
	static final int SCORE = 320 * 100 + 12 * 50 + 4 * 1000 + 1000;

	static GameView game;
	static PipePuzzle puzzle;
	// Per cell, the tiles the water's planned way needs there: 0 off the way, -1 once laid.
	static int[][] need;

	@BeforeClass
	public static void toMenu()
	{
		// Headless MicroEmulator keeps the records in memory: each test class starts with none.
		game = Phone.toMenu();
	}


	@Test
	public void a_continueAtStage5ShowsThreeInstructionPagesThenTheBoard()
	{
		// As a save of stage 5 after stages 1-4 leaves it: Continue (item 0 with a save) replays the stage.
		game.totalTime = 320;
		game.totalKills = 12;
		game.totalBonus = 4;
		game.gameState.score = SCORE;
		game.stage = 5;
		game.gameState.registered = true;
		Phone.choose(0);
		Phone.waitScreen(11, 5);
		Phone.waitScreen(41, 30);
		// Left soft key pages on and right goes back: 41, 42, 43, back to 42, then on to the board
		// (37).
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitScreen(42, 5);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitScreen(43, 5);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitScreen(42, 5);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitScreen(43, 5);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitScreen(37, 5);
		puzzle = game.puzzle;
		assertEquals(2, puzzle.difficulty);
		assertEquals(0, puzzle.flowState);
	}

	@Test
	public void b_cursorMovesFireTurnsUpAndSwapsTilesRightSoftKeyPauses()
	{
		assertEquals(0, puzzle.cursorRow);
		assertEquals(0, puzzle.cursorCol);
		tap(Phone.RIGHT, () -> puzzle.cursorCol == 1);
		tap(Phone.DOWN, () -> puzzle.cursorRow == 1);
		tap(Phone.LEFT, () -> puzzle.cursorCol == 0);
		tap(Phone.UP, () -> puzzle.cursorRow == 0);
		// At row 0, UP leaves the cursor there: it does not wrap.
		Phone.press(Phone.UP);
		assertEquals(0, puzzle.cursorRow);
		// A face-down pipe that differs from the one in hand: FIRE turns it up, FIRE again swaps it with the hand.
		int cell = 0;
		// Cells are numbered row by row (cell 14 is row 2, col 2); the cell must be face down
		// (2000 and up), below type 10, and unlike the hand, or the swap would show no change.
		while (PipePuzzle.board[cell / 6][cell % 6] < 2000 || type(cell / 6, cell % 6) >= 10 || type(cell / 6, cell % 6) == PipePuzzle.heldTile)
		{
			cell++;
		}
		int row = cell / 6, col = cell % 6, tile = type(row, col), held = PipePuzzle.heldTile;
		fire(row, col);
		assertEquals(tile, PipePuzzle.board[row][col]);
		fire(row, col);
		assertEquals(held, PipePuzzle.board[row][col]);
		assertEquals(tile, PipePuzzle.heldTile);
		// The left soft key speeds only water that flows: none yet.
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(0, puzzle.fastMode);
		// The right soft key pauses (menu 14): the water's clock stops until Resume.
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitScreen(14, 5);
		int timer = puzzle.flowTimer;
		BaseCanvas.sleep(1000);
		assertEquals(timer, puzzle.flowTimer);
		Phone.choose(0);
		Phone.waitScreen(37, 5);
		Phone.waitFor("the clock running again", 5, () -> puzzle.flowTimer > timer);
	}

	@Test
	public void c_aLeakOffersTheMenuWithRightSoftKeyAndContinueComesBack()
	{
		leak();
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitScreen(4, 5);
		// Record 1 holds the save: byte 0 the stage, byte 1 whether Continue is offered (1 after a
		// leak at stage 5, 0 once the game is over).
		byte[] saved = BaseCanvas.openRecord(1);
		assertEquals(5, saved[0]);
		assertEquals(1, saved[1]);
		Phone.choose(0);
		Phone.waitScreen(41, 30);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitScreen(42, 5);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitScreen(43, 5);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitScreen(37, 5);
		// Continue brings back a board with the water still and at normal speed.
		assertEquals(0, puzzle.flowState);
		assertEquals(0, puzzle.fastMode);
	}

	@Test
	public void d_aLeakRetriesWithLeftSoftKeyOnAFreshBoard()
	{
		leak();
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitScreen(37, 5);
		assertEquals(0, puzzle.flowState);
		assertEquals(0, puzzle.fastMode);
		// Counted from the fresh deal, well short of the 300 frames of preparation.
		assertTrue(puzzle.flowTimer < 100);
		for (byte[] row : PipePuzzle.visited)
		{
			// No cell keeps any water from the leaked board.
			assertArrayEquals(new byte[6], row);
		}
	}

	@Test
	public void e_aSolvedBoardCarriesTheWaterToTheEnd()
	{
		// About 3 boards in 100 have no way (walled in, or too few of a bend): as a player would, leak and retry.
		List<int[]> way;
		// deal counts the boards tried; the assert fails when the third board also has no way.
		for (int deal = 1; (way = solve()) == null; deal++)
		{
			assertTrue("no way through 3 boards in a row", deal < 3);
			leak();
			Phone.press(Phone.SOFT_LEFT);
			Phone.waitScreen(37, 5);
		}
		lay(way);
		speedUp();
		Phone.waitFor("the finish (39)", 60, () -> game.gameState.SCREEN == 39);
		Phone.waitScreen(55, 5);
		for (int[] cell : way)
		{
			// 2 marks a cell the water has passed through.
			assertEquals(2, PipePuzzle.visited[cell[0]][cell[1]]);
		}
		// The game is over: the save goes back to stage 1, without Continue.
		assertEquals(1, game.stage);
		byte[] saved = BaseCanvas.openRecord(1);
		assertEquals(1, saved[0]);
		assertEquals(0, saved[1]);
	}

	@Test
	public void f_theScoreAndAFourLetterNameGoIntoTheLocalTopFive()
	{
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitScreen(54, 5);
		assertEquals(SCORE, game.gameState.score);
		// Multi-tap: 7 7 7 = R, 2 = A, 8 8 8 = V, 4 4 4 = I; a pause moves the cursor on.
		type('7', 3, 0);
		type('2', 1, 1);
		type('8', 3, 2);
		type('4', 3, 3);
		// Only the first four characters; the buffer can be longer.
		assertEquals("RAVI", game.gameState.usernameBuf.substring(0, 4));
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitScreen(36, 5);
		assertEquals(2, game.gameState.menuMode);
		assertEquals("RAVI", game.gameState.names[0]);
		assertEquals(SCORE, game.gameState.scores[0]);
		assertEquals("XXXX", game.gameState.names[1]);
		// Slot 3 holds them too, as the next start reads it.
		GameScreen next = new GameScreen(game);
		// Saves to slot 3 and reads it back into the new screen's names and scores.
		next.persistHighScores((byte) 1, 3);
		assertEquals("RAVI", next.names[0]);
		assertEquals(SCORE, next.scores[0]);
	}


	// A tile that refuses the water in the cell after a straight start pipe; the left soft key hurries the water there.
	static void leak()
	{
		// d is the direction the water leaves the start cell; the first tile passes it straight
		// on, and the second is any tile that cannot take water flowing in direction d.
		int d = puzzle.startSide, r = puzzle.pipeRow, c = puzzle.pipeCol, refusing = 0;
		for (int t = 0; t < 12; t++)
		{
			// transforms[t][d] == -1 means tile t stops water arriving in direction d; bit t is
			// set for each such tile.
			refusing |= TransformTable.transforms[t][d] == -1 ? 1 << t : 0;
		}
		lay(Arrays.asList(new int[] {r, c, tiles(d, d)}, new int[] {r + DR[d], c + DC[d], refusing}));
		speedUp();
		Phone.waitScreen(38, 30);
		assertEquals(2, PipePuzzle.visited[r][c]);
		assertEquals(r + DR[d], puzzle.pipeRow);
		assertEquals(c + DC[d], puzzle.pipeCol);
	}

	// After the 300 frames of preparation the water flows; the left soft key speeds it up.
	static void speedUp()
	{
		// 90 s leaves room for the 300 frames at the game's frame rate.
		Phone.waitFor("the water to flow", 90, () -> puzzle.flowTimer >= 300);
		tap(Phone.SOFT_LEFT, () -> puzzle.fastMode == 1);
	}

	// Lays the way cell by cell, in the order the water takes it.
	static void lay(List<int[]> way)
	{
		// The whole way is marked before anything is laid, so put never takes a tile that a later
		// cell of the way still needs.
		need = new int[6][6];
		for (int[] cell : way)
		{
			need[cell[0]][cell[1]] = cell[2];
		}
		for (int[] cell : way)
		{
			put(cell[0], cell[1], cell[2]);
			// -1 has every bit set, so a laid cell never gives up its tile to a later one.
			need[cell[0]][cell[1]] = -1;
		}
	}

	// Brings a tile of the mask to the cell with FIRE: turned up, or swapped in through the hand from the nearest cell that can spare one.
	static void put(int r, int c, int mask)
	{
		// Turned up first, since its own tile may already fit.
		if (PipePuzzle.board[r][c] >= 2000)
		{
			fire(r, c);
		}
		if ((mask >> PipePuzzle.board[r][c] & 1) != 0)
		{
			return;
		}
		// With an unfit hand, a fitting tile is fetched from the cell closest in cursor-to-cell
		// plus cell-to-target steps: cursor (0,0), target (2,3) and cell (1,1) give 2 + 3 = 5.
		if ((mask >> PipePuzzle.heldTile & 1) == 0)
		{
			int best = -1, far = 99;
			for (int i = 0; i < 36; i++)
			{
				int t = type(i / 6, i % 6), d = Math.abs(i / 6 - puzzle.cursorRow) + Math.abs(i % 6 - puzzle.cursorCol) + Math.abs(i / 6 - r) + Math.abs(i % 6 - c);
				if (t < 10 && (mask >> t & 1) != 0 && (need[i / 6][i % 6] >> t & 1) == 0 && d < far)
				{
					best = i;
					far = d;
				}
			}
			assertTrue("no tile to bring", best >= 0);
			if (PipePuzzle.board[best / 6][best % 6] >= 2000)
			{
				fire(best / 6, best % 6);
			}
			// The first FIRE turns a face-down tile up and this one swaps it into the hand; the
			// FIRE below swaps it onto the target.
			fire(best / 6, best % 6);
		}
		fire(r, c);
	}

	// FIRE on the cell: a face-down tile turns up, a face-up one swaps with the hand.
	static void fire(int r, int c)
	{
		moveTo(r, c);
		int tile = PipePuzzle.board[r][c], held = PipePuzzle.heldTile;
		// A face-down 2005 must turn up as 5; a face-up tile must trade places with the hand.
		tap(Phone.FIRE, () -> tile >= 2000 ? PipePuzzle.board[r][c] == tile - 2000 : PipePuzzle.board[r][c] == held && PipePuzzle.heldTile == tile);
	}

	static void moveTo(int r, int c)
	{
		while (puzzle.cursorRow != r)
		{
			int to = puzzle.cursorRow + (r > puzzle.cursorRow ? 1 : -1);
			tap(r > puzzle.cursorRow ? Phone.DOWN : Phone.UP, () -> puzzle.cursorRow == to);
		}
		while (puzzle.cursorCol != c)
		{
			int to = puzzle.cursorCol + (c > puzzle.cursorCol ? 1 : -1);
			tap(c > puzzle.cursorCol ? Phone.RIGHT : Phone.LEFT, () -> puzzle.cursorCol == to);
		}
	}

	// A short press, then the game's answer; the puzzle clears the keys each frame, so a press that fell in between is pressed again.
	static void tap(int key, BooleanSupplier answered)
	{
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		// Two tries of up to 3 s each, so a key that gets no answer fails after about 6 s.
		for (int attempt = 0; attempt < 2; attempt++)
		{
			display.keyPressed(key);
			BaseCanvas.sleep(30);
			display.keyReleased(key);
			long end = System.currentTimeMillis() + 3000;
			while (System.currentTimeMillis() < end)
			{
				if (answered.getAsBoolean())
				{
					return;
				}
				BaseCanvas.sleep(10);
			}
		}
		fail("no answer to key " + key + " at screen " + game.gameState.SCREEN);
	}

	// Multi-tap entry: each press of the key gives its next letter; after 20 quiet frames the cursor moves on.
	static void type(char key, int presses, int position)
	{
		for (int i = 0; i < presses; i++)
		{
			Phone.press(key);
		}
		// usernamePos past the letter shows the 20 quiet frames went by and the letter was taken.
		Phone.waitFor("the cursor past letter " + position, 10, () -> game.gameState.usernamePos == position + 1);
	}

	// The tile in the cell, face up or down (face-down tiles are 2000 + the tile).
	static int type(int r, int c)
	{
		return PipePuzzle.board[r][c] % 2000;
	}

	// The tiles that turn water flowing in direction d to direction e, as a bit mask.
	static int tiles(int d, int e)
	{
		int mask = 0;
		for (int t = 0; t < 12; t++)
		{
			// A mask of 18 (bits 1 and 4) means tiles 1 and 4 make that turn.
			mask |= TransformTable.transforms[t][d] == e ? 1 << t : 0;
		}
		return mask;
	}

	// The shortest way for the water from the start cell out through the end, as {row, col, tiles}, with no more tiles of a kind than the board and the hand have.
	static List<int[]> solve()
	{
		int[] have = new int[12];
		// The hand counts as one more tile of its type.
		have[PipePuzzle.heldTile]++;
		for (int i = 0; i < 36; i++)
		{
			have[type(i / 6, i % 6)]++;
		}
		int[][] way = new int[36][];
		// The limit grows from 1, so the first way found is a shortest one; no cell repeats, so 36
		// bounds it.
		for (int limit = 1; limit <= 36; limit++)
		{
			// used counts the way's cells per tile mask, one slot for each of the 4096 masks.
			int length = search(puzzle.pipeRow, puzzle.pipeCol, puzzle.startSide, 0, limit, have, new int[1 << 12], new boolean[6][6], way);
			if (length > 0)
			{
				return new ArrayList<int[]>(Arrays.asList(way).subList(0, length));
			}
		}
		return null;
	}

	static int search(int r, int c, int d, int depth, int limit, int[] have, int[] used, boolean[][] on, int[][] way)
	{
		// endSide 2 is the top row, 3 the bottom, 0 the left column, 1 the right; endOffset gives
		// the other coordinate.
		int endRow = puzzle.endSide == 2 ? 0 : puzzle.endSide == 3 ? 5 : puzzle.endOffset;
		int endCol = puzzle.endSide == 0 ? 0 : puzzle.endSide == 1 ? 5 : puzzle.endOffset;
		on[r][c] = true;
		for (int e = 0; e < 4; e++)
		{
			int mask = tiles(d, e), supply = 0;
			for (int t = 0; t < 12; t++)
			{
				supply += (mask >> t & 1) * have[t];
			}
			// Skips a turn that no tile makes, or one whose tiles are all taken by earlier cells
			// of the way.
			if (mask == 0 || used[mask] >= supply)
			{
				continue;
			}
			used[mask]++;
			way[depth] = new int[] {r, c, mask};
			// endSide ^ 1 swaps 0 with 1 and 2 with 3: an end on the top (2) needs the water to
			// leave upwards (3).
			if (r == endRow && c == endCol && e == (puzzle.endSide ^ 1))
			{
				return depth + 1;
			}
			int nr = r + DR[e], nc = c + DC[e];
			// The next cell makes the way depth + 2 long, and each step to the end adds one; depth
			// 3 and a next cell 2 rows and 1 column from the end need a limit of 8.
			if (nr >= 0 && nr < 6 && nc >= 0 && nc < 6 && !on[nr][nc] && type(nr, nc) < 10 && depth + 2 + Math.abs(nr - endRow) + Math.abs(nc - endCol) <= limit)
			{
				int length = search(nr, nc, e, depth + 1, limit, have, used, on, way);
				if (length > 0)
				{
					return length;
				}
			}
			// Undone on backtrack, along with on[r][c] below, so sibling branches see the supply
			// and the cells as before.
			used[mask]--;
		}
		on[r][c] = false;
		return 0;
	}
}
