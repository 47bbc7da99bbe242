/*
 * Goes from the menu to the exit screens twice, first backing out with the right soft key, then
 * confirming with the left one; the running MIDlet must then be a different one and slot 3 must
 * hold a saved record.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
	@Test
	public void exitAsksThenEndsTheMidlet()
	{
		GameView game = Phone.toMenu();
		Object midlet = MIDletBridge.getCurrentMIDlet();
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.waitScreen(57, 5);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitScreen(19, 5);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitScreen(4, 5);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.waitScreen(57, 5);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitScreen(19, 5);
		Phone.press(Phone.SOFT_LEFT);
		// Gives the exit time to end the MIDlet before checking.
		BaseCanvas.sleep(1000);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
		assertNotNull(BaseCanvas.openRecord(3));
	}
}
