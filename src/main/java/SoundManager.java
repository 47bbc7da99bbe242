/**
 * Sets up a twelve-slot SoundPlayer for the game, loads slots 0 and 11 at start, reloads slot 6 on
 * each level change, and sends a play request only when the player reports it is not busy;
 * playOnce also needs the game's music flag.
 */
public final class SoundManager implements TableData, Tables 
{
	private SoundPlayer sound;

	public GameView game;

	public SoundManager(GameView game)
	{
		this.game = game;
	}

	public final void init()
	{
		this.sound = new SoundPlayer(this.game, 12);
		this.sound.load(0, 60418, -1, 0);
		this.sound.load(11, 60417, 1, 0);
	}

	public final void onLevelChange(int levelNumber)
	{
		// Unloads the level slots first, so a level outside 1 to 4 leaves slot 6 empty.
		releaseAll();
		switch (levelNumber)
		{
			case 1:
			case 2:
			case 3:
			case 4:
				sound.load(6, 60416, -1, 0);
				break;
		}
	}

	private void releaseAll()
	{
		this.sound.unload(6);
		this.sound.unload(9);
		this.sound.unload(7);
		this.sound.unload(8);
		this.sound.unload(10);
	}

	public final void playOnce(int snd)
	{
		if (game.musicOn == false)
			return;

		if (this.sound.isBusy() == false)
		{
			this.sound.setEnabled(game.musicOn);
			this.sound.requestPlay(snd);
		}
	}

	public final void playLoop(int index)
	{
		if (this.sound.isBusy() == false)
		{
			this.sound.setEnabled(game.musicOn);
			this.sound.requestPlay(index);
		}
	}

	public final void playPriority(int index)
	{
		// Drops slot 0 before the request, which stops it if it is playing or pending so it can no
		// longer be chosen.
		this.sound.unload(0);
		if (this.sound.isBusy() == false)
		{
			this.sound.setEnabled(game.musicOn);
			this.sound.requestPlay(index);
		}
	}

	public final void stopAll()
	{
		if (this.sound != null)
			this.sound.stopPlaying();
	}
}
