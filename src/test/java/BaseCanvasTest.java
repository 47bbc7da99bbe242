/*
 * Checks BaseCanvas rules on a second GameView that no loop thread drives, so each test calls
 * updateKeys by hand: taps and key repeats, the key-to-bit map, a game-state save and load through
 * the record store, and an absent slot reading as null. The app is started first and the visible
 * game is used for the record test.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

// The rules the jobs rest on: keys, records, the string table; on a second canvas that no loop drives.
public class BaseCanvasTest
{
	static GameView shown;
	static GameView canvas;

	@BeforeClass
	public static void start()
	{
		shown = Phone.start();
		Phone.waitScreen(1, 20);
		canvas = new GameView(MIDletBridge.getCurrentMIDlet());
		// Repeat after 10 frames and every 10 after that, which the repeat count below relies on.
		canvas.setRepeatDelay(10);
		canvas.setRepeatInterval(10);
	}

	@Test
	public void aTapCountsOnceAndAHeldKeyRepeats()
	{
		// Press and release before one snapshot: the key still counts as held and fired once.
		canvas.keyPressed(Phone.FIRE);
		canvas.keyReleased(Phone.FIRE);
		canvas.updateKeys();
		assertTrue(canvas.isKeyPressed((byte)8));
		assertTrue(canvas.isKeyHeld((byte)8));
		canvas.updateKeys();
		assertFalse(canvas.isKeyHeld((byte)8));
		assertTrue(canvas.isKeyReleased((byte)8));
		assertEquals(0, canvas.getKeyState());

		canvas.keyPressed(Phone.DOWN);
		int fired = 0;
		for (int frame = 0; frame < 25; frame++)
		{
			canvas.updateKeys();
			assertTrue(canvas.isKeyPressed((byte)6));
			if (canvas.isKeyHeld((byte)6))
			{
				fired++;
			}
		}
		canvas.keyReleased(Phone.DOWN);
		// The press frame plus held counts 10 and 20 within 25 frames.
		assertEquals(3, fired);
	}

	@Test
	public void keysMapToTheirBits()
	{
		int[] codes = {Phone.SOFT_LEFT, Phone.SOFT_RIGHT, Phone.CLEAR, '*', '0', '9', Phone.UP, Phone.LEFT, Phone.RIGHT};
		int[] bits = {27, 29, 3, 10, 16, 25, 1, 2, 5};
		for (int i = 0; i < codes.length; i++)
		{
			canvas.keyPressed(codes[i]);
			canvas.updateKeys();
			assertEquals("key " + codes[i], 1 << bits[i], canvas.getKeyState());
			assertEquals(1 << bits[i], canvas.getKeyCode());
			canvas.keyReleased(codes[i]);
			canvas.updateKeys();
			// Once the key is released, the following snapshot has no fresh presses.
			assertEquals(0, canvas.getKeyCode());
		}
	}

	@Test
	public void gameStateRoundTripsThroughTheRecordStore()
	{
		GameScreen state = shown.gameState;
		shown.stage = 3;
		shown.musicOn = false;
		state.soundOn = true;
		state.score = 12345;
		shown.userId = "device-42";
		// The first call writes the values; after they are changed, the second call must bring
		// them all back.
		state.persistGameState((byte)0, 1);
		shown.stage = 1;
		shown.musicOn = true;
		state.score = 0;
		shown.userId = "";
		state.persistGameState((byte)1, 1);
		assertEquals(3, shown.stage);
		assertFalse(shown.musicOn);
		assertTrue(state.soundOn);
		assertEquals(12345, state.score);
		assertEquals("device-42", shown.userId);
	}

	@Test
	public void anAbsentRecordIsNull()
	{
		assertNull(BaseCanvas.openRecord(7));
	}
}
