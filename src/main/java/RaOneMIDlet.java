/*
 * Creates and shows the game view on the first start, then passes later resumes, pauses and
 * destruction to that same view.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class RaOneMIDlet extends MIDlet
{
	private BaseCanvas game;

	public void startApp()
	{
		if (this.game == null)
			Display.getDisplay(this).setCurrent(
				(this.game = new GameView(this)));
		else
			this.game.showNotify();
	}

	public void destroyApp(boolean unconditional)
	{
		this.game.changeState(3);
	}

	public void pauseApp()
	{
		this.game.hideNotify();
	}
}
