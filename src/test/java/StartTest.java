import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
	@Test
	public void soundPromptSplashTitleMenu()
	{
		GameView game = Phone.start();
		Phone.waitScreen(1, 20);
		Phone.press(Phone.SOFT_LEFT);
		assertTrue(game.musicOn);
		Phone.waitScreen(3, 30);
		Phone.press(Phone.FIRE);
		Phone.waitScreen(4, 10);
	}
}
