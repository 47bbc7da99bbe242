import static org.junit.Assert.assertEquals;

import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDletStateChangeException;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs the MIDlet in MicroEmulator's headless mode and works its keys, as the tests' phone.
final class Phone
{
	/**
	 * Digits are sent as their characters instead, as in press('9').
	 */
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, CLEAR = -8;

	/**
	 * Set by start; every helper reads it, so start must run before any wait or choose.
	 */
	static GameView game;

	static GameView start()
	{
		Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "RaOne.jad", "RaOneMIDlet"});
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end)
		{
			// The access is null until the MIDlet is registered, so it is checked before use.
			DisplayAccess display = MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
			if (display != null && display.getCurrent() instanceof GameView)
			{
				game = (GameView)display.getCurrent();
				return game;
			}
			BaseCanvas.sleep(50);
		}
		throw new AssertionError("the MIDlet showed no canvas");
	}

	// From a fresh start to the main menu, music off.
	static GameView toMenu()
	{
		start();
		waitScreen(1, 20);
		// The right soft key at the sound prompt leaves music off; StartTest's left soft key turns
		// it on.
		press(SOFT_RIGHT);
		waitScreen(3, 30);
		press(FIRE);
		waitScreen(4, 10);
		return game;
	}

	// Through the loading screen and the stage's briefing into play.
	static void toPlay()
	{
		// At most 400 rounds of at least 100 ms, some 40 s; the waitScreen after it fails with the
		// screen actually reached.
		for (int i = 0; i < 400 && game.gameState.SCREEN != 12; i++)
		{
			if (game.gameState.SCREEN == 28)
			{
				press(FIRE);
			}
			BaseCanvas.sleep(100);
		}
		waitScreen(12, 1);
	}

	// Moves the cursor of the menu on screen down to the item, then selects it.
	static void choose(int index)
	{
		// Eight presses at most; if the cursor never reaches the item, the assert fails instead of
		// selecting a wrong one.
		for (int i = 0; i < 8 && game.gameState.selectedIndex != index; i++)
		{
			press(DOWN);
		}
		assertEquals(index, game.gameState.selectedIndex);
		press(FIRE);
	}

	// A call comes in: the host pauses the MIDlet, then starts it again.
	static void call() throws MIDletStateChangeException
	{
		MIDletAccess midlet = MIDletBridge.getMIDletAccess();
		midlet.pauseApp();
		BaseCanvas.sleep(300);
		midlet.startApp();
		BaseCanvas.sleep(300);
	}

	static void press(int keyCode)
	{
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(keyCode);
		// Held 150 ms, then 250 ms for the game to act, so each press costs at least 400 ms.
		BaseCanvas.sleep(150);
		display.keyReleased(keyCode);
		BaseCanvas.sleep(250);
	}

	static void hold(int keyCode, int millis)
	{
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(keyCode);
		BaseCanvas.sleep(millis);
		display.keyReleased(keyCode);
		BaseCanvas.sleep(250);
	}

	// Waits until the condition holds, or fails.
	static void waitFor(String what, int seconds, BooleanSupplier condition)
	{
		// The long multiply keeps a large seconds value from overflowing int.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError(what + " not reached; at screen " + game.gameState.SCREEN);
			}
			BaseCanvas.sleep(5);
		}
	}

	// Waits until the game shows the screen, or fails.
	static void waitScreen(int screen, int seconds)
	{
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end)
		{
			if (game.gameState != null && game.gameState.SCREEN == screen)
			{
				// A further 300 ms after the screen appears, so the next key reaches the new
				// screen and not its change.
				BaseCanvas.sleep(300);
				return;
			}
			BaseCanvas.sleep(50);
		}
		throw new AssertionError("screen " + screen + " not reached; at " + (game.gameState == null ? -1 : game.gameState.SCREEN));
	}
}
