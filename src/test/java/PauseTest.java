import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Skipping the tutorial, the pause menu (also a call's), Continue, death with its retry, and New game over the save.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest
{
	/**
	 * Shared by every test here: each one starts on the screen the previous one left, so the
	 * names' alphabetical order is the play order.
	 */
	static GameView game;

	@BeforeClass
	public static void newGame()
	{
		game = Phone.toMenu();
		// With no save yet, item 0 of the menu starts a new game in its tutorial, which test a
		// expects.
		Phone.choose(0);
		Phone.toPlay();
	}

	@Test
	public void a_rightSoftKeySkipsTheTutorial()
	{
		assertTrue(game.tutorial);
		Phone.press(Phone.SOFT_RIGHT);
		assertFalse(game.tutorial);
		assertEquals(12, game.gameState.SCREEN);
	}

	@Test
	public void b_pauseResumesTogglesMusicShowsHelpAndQuits() throws Exception
	{
		// A call in play pauses it as the right soft key does.
		Phone.call();
		assertEquals(14, game.gameState.SCREEN);
		Phone.choose(0);
		Phone.waitScreen(12, 5);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitScreen(14, 5);
		boolean music = game.musicOn;
		Phone.choose(1);
		assertEquals(!music, game.musicOn);
		Phone.choose(2);
		Phone.waitScreen(6, 5);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitScreen(14, 5);
		// Quit as from a later stage, which the game saves for Continue.
		game.stage = 3;
		Phone.choose(3);
		Phone.waitScreen(25, 5);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitScreen(4, 5);
		// This flag is what lets test c's Continue resume stage 3.
		assertTrue(game.gameState.registered);
	}

	@Test
	public void c_continueStartsTheSavedStage()
	{
		Phone.choose(0);
		Phone.waitScreen(11, 5);
		Phone.toPlay();
		assertEquals(3, game.stage);
	}

	@Test
	public void d_deathOffersRetryThenMenu()
	{
		die();
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitScreen(11, 5);
		Phone.toPlay();
		// A retry restores full health, although die left 1.
		assertEquals(100, game.health);
		die();
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitScreen(4, 5);
	}

	@Test
	public void e_newGameAsksBeforeDroppingTheSave()
	{
		Phone.choose(1);
		Phone.waitScreen(18, 5);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitScreen(4, 5);
		assertTrue(game.gameState.registered);
		Phone.choose(1);
		Phone.waitScreen(18, 5);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitScreen(11, 5);
		// After New game is confirmed, the stage goes back to 1 even though the save was at 3.
		assertEquals(1, game.stage);
	}

	// Tutorial skipped and one hit left, the player walks up to the first soldier and waits for its blow.
	private static void die()
	{
		if (game.tutorial)
		{
			Phone.press(Phone.SOFT_RIGHT);
		}
		game.health = 1;
		// Each round takes at least 150 ms, so 200 rounds give the soldier about 30 s or more
		// before the last wait.
		for (int i = 0; i < 200 && game.gameState.SCREEN != 26; i++)
		{
			// playerX carries 8 fraction bits (0x1E00 is x 30); the player stops 30 px short of
			// entity 0's x and lets it come to strike.
			if (game.gameState.SCREEN == 12 && (game.playerX >> 8) < game.level.entities[0][3] - 30)
			{
				Phone.hold(Phone.RIGHT, 150);
			}
			else
			{
				BaseCanvas.sleep(150);
			}
		}
		Phone.waitScreen(26, 10);
	}
}
