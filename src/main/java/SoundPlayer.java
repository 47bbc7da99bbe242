/*
 * Holds one AudioClip per slot, each with a volume and a priority, and plays at most one at a
 * time. requestPlay only records a pending slot, subject to priority; run, holding the same lock,
 * starts that pending clip and stops the current one first. Each of these first calls isAudible,
 * which syncs settings from the game and needs both an open player and the game's soundEnabled
 * flag.
 */
import com.samsung.util.AudioClip;

public final class SoundPlayer implements Runnable
{
	private AudioClip[] clips;
	private BaseCanvas game;
	private volatile boolean closed;
	private int pendingIndex;
	private int playingIndex;
	private long startTime; 
	private int[] volumes;
	private int[] priorities;
	private int volume = 100;
	private int channelCount;

	public final synchronized void shutdown()
	{
		if (closed == false)
		{
			closed = true;
			unload(-1);
		}
	}

	private boolean isAudible()
	{
		this.game.syncSettings();
		if (this.closed == false && this.game.soundEnabled)
			return true;
		return false;
	}

	public final void setEnabled(boolean enabled)
	{
		if (isAudible() != enabled)
		{
			stopPlaying();
			this.game.soundEnabled = enabled;
			this.game.syncSettings();
		}
	}

	private static void sleepMillis(long millis)
	{
		BaseCanvas.sleep((int)millis);
	}

	/*
	 *  Playback thread
	 */
	public final synchronized void run()
	{
		if (this.isAudible())
		{
			int track = this.pendingIndex;
			if (track >= 0)
			{
				if (this.playingIndex >= 0)
					this.stopPlaying();
				this.playingIndex = track;
				this.startTime = System.currentTimeMillis();
				this.pendingIndex = -1;
				// The second argument turns the 0 to 100 volume field into 0 to 5, rounding up in
				// steps of 20: 100 gives 5, 1 gives 1, 0 gives 0.
				this.clips[track].play(this.volumes[track], (volume + 19) / 20);
			}
		}
	}

	public final synchronized void load(int n, int offset, int volume, int priority)
	{
		if (!closed)
		{
			if (this.clips[n] != null)
				unload(n);
			byte[] src = SpriteLoader.loadBytes(offset);
			byte fmt = SpriteLoader.getFlag(offset);
			int format;
			// Maps the stored flag byte to an AudioClip format code: 10 gives 1, 0 gives 3, any
			// other value gives 2.
			switch (fmt)
			{
				case 10:
					format = 1;
					break;
				case 0:
					format = 3;
					break;
				default:
					format = 2;
					break;
			}
			this.clips[n] = new AudioClip(format, src, 0, src.length);
			this.volumes[n] = volume == -1 ? 0 : volume;
			this.priorities[n] = priority;
		}
	}

	public final synchronized void unload(int n)
	{
		if (n == -1)
		{
			int i = 0;
			while (i < channelCount)
				unload(i++);
		}
		else
		{
			if (playingIndex == n || pendingIndex == n)
				stopPlaying();
			this.clips[n] = null;
		}
	}

	public final synchronized void requestPlay(int n)
	{
		if (isAudible())
		{
			if (this.clips[n] != null)
			{
				// A new request replaces the pending one only if its priority is at least as high,
				// so on equal priority the later request wins.
				if (pendingIndex < 0 || priorities[pendingIndex] <= priorities[n])
				{
					if (playingIndex >= 0)
					{
						long elapsed = System.currentTimeMillis() - startTime;
						if (elapsed < 0)
							return;
					}
					this.pendingIndex = n;
				}
			}
		}
	}

	public final synchronized void stopPlaying()
	{
		if (playingIndex >= 0)
		{
			this.clips[playingIndex].stop();
			sleepMillis(50);
		}
		this.pendingIndex = -1;
		this.playingIndex = -1;
	}

	public final synchronized boolean isBusy()
	{
		return false;
	}

	public SoundPlayer(BaseCanvas game, int channelCount)
	{
		this.game = game;
		this.pendingIndex = -1;
		this.playingIndex = -1;
		this.channelCount = channelCount;
		this.volumes = new int[channelCount];
		this.priorities = new int[channelCount];
		this.clips = new AudioClip[channelCount];
		// Registers itself on the game, whose soundPlayer field then refers to this instance.
		this.game.soundPlayer = this;
	}
}
