import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// New game, then stages 1 to 4 played to their ends, one after the other as the game chains them.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest
{
	/**
	 * Shared across tests: each continues from the stage the previous one ended on.
	 */
	static GameView game;

	@BeforeClass
	public static void toMenu()
	{
		game = Phone.toMenu();
	}

	@Test
	public void a_newGameBriefsThenStage1TutorialEndsInStage2()
	{
		Phone.choose(0);
		Phone.waitScreen(11, 5);
		// The briefing (28) may take up to 30 s to follow the loading screen (11).
		Phone.waitScreen(28, 30);
		Phone.toPlay();
		assertEquals(1, game.stage);
		assertTrue(game.tutorial);
		assertEquals(100, game.health);
		Player.playStage(120);
		assertEquals(2, game.stage);
		assertTrue(game.gameState.score > 0);
	}

	@Test
	public void b_stage2WalksJumpsCrouchesStrikesChangesWeaponPicksUpAndEnds()
	{
		Phone.waitScreen(12, 30);
		int time = game.timeLeft;
		game.energy = 50; // spent, as after a few shots
		int x = game.playerX;
		walkTo(230);
		assertTrue(game.playerX > x);
		// Walking must raise the spent energy back above 50.
		assertTrue(game.energy > 50);
		// actionState for each key held: UP 3, DOWN 2, FIRE 4.
		assertTrue(sees(Phone.UP, 3));
		assertTrue(sees(Phone.DOWN, 2));
		assertTrue(sees(Phone.FIRE, 4));
		int weapon = game.weapon;
		Phone.press('9');
		assertNotEquals(weapon, game.weapon);
		// 1: the power jump (the hint at x 240 unlocks it) to the left, facing left (frame 0) as it goes.
		walkTo(250);
		x = game.playerX;
		Phone.press('1');
		Phone.waitFor("the power jump", 5, () -> game.actionState == 10);
		AnimatedSprite jump = game.sprites[7][0];
		assertEquals(49, jump.frameIndex);
		// partOffsets[49] >>> 16 is where frame 49's parts start and sequenceIndex picks the
		// current part; bits 22 and up of that entry must be 0.
		assertEquals(0, jump.sheet.partIndices[(jump.sheet.partOffsets[49] >>> 16) + jump.sequenceIndex] >>> 22);
		Phone.waitFor("the landing", 5, () -> game.actionState != 10);
		assertTrue(game.playerX < x);
		assertTrue(game.timeLeft < time);
		int score = game.gameState.score;
		Player.playStage(120);
		assertEquals(3, game.stage);
		assertTrue(game.gameState.score > score);
	}

	// Walks right to x, going on past the stage's hint screens.
	private static void walkTo(int x)
	{
		// 100 holds of at least 450 ms each bound the walk to about 45 s.
		for (int i = 0; i < 100 && game.playerX >> 8 < x; i++)
		{
			if (game.gameState.SCREEN == 29)
			{
				Phone.press(Phone.FIRE);
			}
			Phone.hold(Phone.RIGHT, 200);
		}
	}

	// Holds the key until the player takes the action, for a second at most.
	private static boolean sees(int keyCode, int action)
	{
		boolean seen = false;
		// Held down rather than tapped, so actionState is read while the key is still down, every
		// 50 ms for 1 s.
		org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		for (int i = 0; i < 20 && !seen; i++)
		{
			seen = game.actionState == action;
			BaseCanvas.sleep(50);
		}
		org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
		// 1.5 s for the action to finish before the next key.
		BaseCanvas.sleep(1500);
		return seen;
	}

	@Test
	public void c_stage3EndsWithItsLastGroup()
	{
		Player.playStage(150);
		assertEquals(4, game.stage);
	}

	@Test
	public void d_stage4EndsWithTheBossAndTheGoalItem()
	{
		Player.playStage(150);
		assertEquals(5, game.stage);
		// Stage 5 opens on the first instruction page of the pipe puzzle.
		Phone.waitScreen(41, 30);
	}
}
