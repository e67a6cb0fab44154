/*
 * Plays voice prompts on a background thread. `send` stores the latest array of sound codes and
 * wakes the thread, and `run` takes it under the monitor, closes the previous player, then either
 * streams one resource or joins several files into one buffer and plays that. `playerUpdate`
 * releases finished players and, once after each prompt, plays a silent MIDI at volume 0. `reset`
 * makes the thread exit.
 */
package se.pridatra.lp.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;

public class SoundPlayer extends NaviCommandEncoder implements Runnable, PlayerListener
{
	// Stores the MP3 file bytes as they are being read.
	// Initial size is pedantic but will grow if necessary.
	private byte[] soundBuffer = new byte[10];

	// Coded sounds to be played.
	private byte[] pendingSounds = null;
	private int pendingCount = 0;
	// Set by send until the playback thread takes the sounds.
	private boolean soundPending = false;
	
	/**
	 * Set outside the lock, then `reset` notifies under the lock so a waiting thread wakes and
	 * re-checks it.
	 */
	private boolean stopRequested = false;

	private Player player = null;
	// Number of bytes to skip from beginning of each file.
	private int bufferOffset = 0;
	
	// Number of bytes in each sound file.
	private final static int[] soundLengths =
	{
		2160, 3060, 3780, 1980, 4860, 3420, 3240, 3420, 3780, 3600,
		1260, 2340, 2880, 3420, 3240, 3240, 3600, 3600, 3240, 3420,
		2340, 2340, 2880, 1800, 2340, 3060, 0, 2340, 2160, 4860,
		5760, 7380, 6300, 1800, 4140, 6300, 7380, 2880, 1980, 6120,
		1260, 4500, 2520, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 3240, 4500, 3600, 5040
	};
	
	// Starts the playback thread.
	protected SoundPlayer()
	{
		new Thread(this).start();
		if (".mp3".equals(".amr"))
			bufferOffset = 6;
	}
	
	public void reset()
	{
		// After this the thread returns, and nothing sent later is played.
		stopRequested = true;
		synchronized (this)
		{
			notify();
		}
	}

	public boolean isConnected()
	{
		// Also true while the silent MIDI plays.
		return player != null && player.getState() == Player.STARTED;
	}

	protected void send(byte[] sounds, int count)
	{
		synchronized (this)
		{
			// Replaces any request the thread has not taken yet; the array is kept by reference.
			pendingSounds = sounds;
			pendingCount = count;
			soundPending = true;
			notify();
		}
	}
	
	public void run()
	{
		while (!stopRequested)
		{
			try
			{
				int count;
				byte[] sounds;
				synchronized (this)
				{
					// The loop guards against spurious wakeups, and clearing the flag under the
					// lock ensures each request is taken once.
					while (!soundPending && !stopRequested)
						wait();
					soundPending = false;
					count = pendingCount;
					sounds = pendingSounds;
				}
				// A reset during the wait returns here without playing.
				if (stopRequested)
					return;
				
				Lightpilot.logMessage("before playSound");
				
				if (player != null)
				{
					// Errors are ignored so a broken old player cannot block the new sound.
					try
					{
						player.stop();
						player.deallocate();
						player.close();
						player = null;
					}
					catch (Throwable t)
					{
					}
				}
				
				// Code that also locks `timerLock` waits until the new player is realized and
				// prefetched.
				synchronized (Lightpilot.timerLock)
				{
					if (count == 1)
					{
						// A single sound is streamed straight from its resource, without the
						// buffer.
						byte code = sounds[0];
						String soundName = "/snd/" + NaviCommandEncoder.soundNames[code] + ".mp3";
						InputStream soundStream = getClass().getResourceAsStream(soundName);
						Lightpilot.logMessage("before createPlayer 1");
						player = Manager.createPlayer(soundStream, "audio/mpeg");
					}
					else
					{					
						// Calculate total size for soundBuffer.
						int neededBytes = bufferOffset;
						// E.g. offset 0 with lengths 2000 and 3000 gives 5000; with offset 6 it
						// gives 6 + 1994 + 2994 = 4994.
						for (int s = 0; s < count; s++)
						{
							neededBytes += soundLengths[sounds[s]] - bufferOffset;
						}
						if (neededBytes > soundBuffer.length)
						{
							// help the garbage collector
							Lightpilot.logMessage("New sound buffer " + neededBytes);
							// The old buffer is dropped and a collection requested first, so the
							// old and new arrays need not both be held.
							soundBuffer = null;
							System.gc();
							soundBuffer = new byte[neededBytes];
							Lightpilot.logMessage("After new buffer");
						}
						int index = 0;
						for (int i = 0; i < count; i++)
						{
							byte code = sounds[i];
							String soundName = "/snd/" + NaviCommandEncoder.soundNames[code] + ".mp3";
							// Files after the first skip their leading `bufferOffset` bytes, so
							// only the first keeps them.
							boolean separate = i != 0 && bufferOffset > 0;
							int neededByte = soundLengths[code] - (separate ? bufferOffset : 0);
							
							InputStream soundStream = getClass().getResourceAsStream(soundName);
							int len = 0;
							if (separate)
							{
								soundStream.skip(bufferOffset);
							}
							// `read` may return fewer bytes than asked, so it loops, stopping
							// early at end of stream.
							while (len < neededByte)
							{
								int readCount = soundStream.read(soundBuffer, index + len, neededByte - len);
								if (readCount > 0)
									len += readCount;
								else
								{
									Lightpilot.logMessage("Sound bailout!");
									break;
								}
							}
							index += neededByte;
							soundStream.close();
							soundStream = null;
						}
						
						// Only the filled prefix is played, since the buffer may be larger from an
						// earlier request.
						ByteArrayInputStream mem = new ByteArrayInputStream(soundBuffer, 0, index);
						Lightpilot.logMessage("before createPlayer 2");
						player = Manager.createPlayer(mem, "audio/mpeg");
					}
					// Armed so that `playerUpdate` plays the silent MIDI once this prompt ends.
					midiFallback = true;
					Lightpilot.logMessage("before createPlayer 3");
					player.realize();
					Lightpilot.logMessage("before createPlayer 4");
					player.prefetch();
				}
				
				Lightpilot.logMessage("before createPlayer 5");
				((VolumeControl) player.getControl("VolumeControl")).setLevel(Settings.volume);
				Lightpilot.logMessage(" volume to player " + Settings.volume);
				player.addPlayerListener(this);
				player.start();
			}
			catch (Throwable e)
			{
				// Just in case
				if (soundBuffer == null)
				{
					soundBuffer = new byte[10];
				}
				Lightpilot.logError("playSound", e);
			}
			Lightpilot.logMessage("after playSound");
		} // While.
	}
	
	// After a played sound ends, a silent MIDI file is played once.
	private boolean midiFallback = false;
	public void playerUpdate(Player src, String event, Object data)
	{
		// The events are compared by identity with the `PlayerListener` constants.
		if ((event == PlayerListener.END_OF_MEDIA) ||
				(event == PlayerListener.ERROR))
		{
			// Each release step has its own try so one failure does not skip the rest.
			try
			{
				src.stop();
			}
			catch (Throwable t)
			{
			}
			try
			{
				src.deallocate();
			}
			catch (Throwable t)
			{
			}
			try
			{
				src.close();
			}
			catch (Throwable t)
			{
			}
			// A player that is no longer current is only released.
			if (src != player)
				return;
			player = null;
			
			if (midiFallback)
			{
				// Cleared first so that the MIDI's own end does not start another.
				midiFallback = false;
				try
				{
					player = Manager.createPlayer(getClass().getResourceAsStream("/s.mid"), "audio/midi");
					player.realize();
					player.prefetch();
					((VolumeControl) player.getControl("VolumeControl")).setLevel(0);
					player.addPlayerListener(this);
					player.start();
				}
				catch (Throwable ignore)
				{
				}
			}
		}
	}
	
}
