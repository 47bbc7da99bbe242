import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
	@Test
	public void soundPromptSplashTitleMenu() throws Exception
	{
		GameView game = Phone.start();
		Phone.waitScreen(1, 20);
		Phone.press(Phone.SOFT_LEFT);
		// The left soft key at the prompt turns music on.
		assertTrue(game.musicOn);
		Phone.waitScreen(3, 30);
		// A call on the title leaves the paused notice, which R closes; a tap, as the title goes on with any key held.
		Phone.call();
		assertEquals(35, game.gameState.SCREEN);
		// Zero ms between press and release, the shortest tap Phone offers.
		Phone.hold(Phone.SOFT_RIGHT, 0);
		Phone.waitScreen(3, 5);
		Phone.press(Phone.FIRE);
		Phone.waitScreen(4, 10);
	}
}
