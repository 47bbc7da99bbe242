/*
 * Runs menu checks on one game started once: the selection wraps both ways, the help pages scroll
 * and go back, and the options toggle music and the tutorial.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order matters because each test starts on screen 4, where the one before left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
	static GameView game;

	@BeforeClass
	public static void toMenu()
	{
		game = Phone.toMenu();
	}


	@Test
	public void a_menuWrapsBothWays()
	{
		assertEquals(0, game.gameState.selectedIndex);
		Phone.press(Phone.UP);
		// UP from the first item wraps to the last, index 4.
		assertEquals(4, game.gameState.selectedIndex);
		Phone.press(Phone.DOWN);
		assertEquals(0, game.gameState.selectedIndex);
	}

	@Test
	public void b_helpPagesScrollAndGoBack()
	{
		Phone.choose(1);
		Phone.waitScreen(17, 5);
		Phone.choose(0);
		Phone.waitScreen(6, 5);
		// There must be more lines than fit, or the scroll steps below could not move.
		assertTrue(game.gameState.lastLineIndex > 0);
		Phone.press(Phone.DOWN);
		assertEquals(1, game.gameState.scrollIndex);
		Phone.press(Phone.UP);
		assertEquals(0, game.gameState.scrollIndex);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitScreen(17, 5);
		Phone.choose(1);
		Phone.waitScreen(8, 5);
		assertEquals("1.0.0", game.version);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitScreen(17, 5);
		Phone.choose(2);
		Phone.waitScreen(9, 5);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitScreen(17, 5);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitScreen(4, 5);
	}

	@Test
	public void c_optionsToggleMusicAndTutorial()
	{
		Phone.choose(2);
		Phone.waitScreen(7, 5);
		boolean music = game.musicOn;
		boolean tutorial = game.gameState.soundOn;
		Phone.choose(0);
		assertEquals(!music, game.musicOn);
		Phone.choose(1);
		assertEquals(!tutorial, game.gameState.soundOn);
		// The tutorial switch and gameState.soundOn change together.
		assertEquals(!tutorial, game.tutorial);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitScreen(4, 5);
	}
}
