// Stand-in for Samsung's com.samsung.util.AudioClip (vendor API of Samsung phones), written from SoundPlayer's calls; hands on to the MIDP media API.
package com.samsung.util;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/*
 *  type: 1 = MMF (SMAF), 2 = MP3, 3 = MIDI.
 *  play(loop, volume): loop 0 = endless, n = n times (SoundPlayer turns a
 *  bank loop of -1 into 0 for the music, 1 for a one-shot); volume 0..5.
 *  When the host cannot create or start a player for the data, the clip
 *  stays silent: nothing is thrown out of the constructor, play or stop.
 */
public class AudioClip
{
	private Player player;

	public AudioClip(int type, byte[] data, int offset, int length)
	{
		String mime;
		switch (type)
		{
			case 1:
				mime = "application/vnd.smaf";
				break;
			case 3:
				mime = "audio/midi";
				break;
			default:
				mime = "audio/mpeg";
				break;
		}
		try
		{
			this.player = Manager.createPlayer(new ByteArrayInputStream(data, offset, length), mime);
			if (this.player != null)
				this.player.realize();
		}
		catch (Exception e)
		{
			if (this.player != null)
			{
				try
				{
					this.player.close();
				}
				catch (Exception ignored)
				{
				}
			}
			this.player = null;
		}
	}

	public void play(int loop, int volume)
	{
		Player p = this.player;
		if (p == null)
			return;
		try
		{
			if (p.getState() == Player.STARTED)
				p.stop();
			try
			{
				p.setMediaTime(0);
			}
			catch (Exception e)
			{
			}
			p.setLoopCount(loop <= 0 ? -1 : loop);
			VolumeControl vc = (VolumeControl)p.getControl("VolumeControl");
			if (vc != null)
				vc.setLevel((volume < 0 ? 0 : volume > 5 ? 5 : volume) * 20);
			p.start();
		}
		catch (Exception e)
		{
		}
	}

	public void stop()
	{
		Player p = this.player;
		if (p == null)
			return;
		try
		{
			p.stop();
		}
		catch (Exception e)
		{
		}
	}
}
