/*
 * An abstract full-screen MIDP canvas that drives a game on its own thread and gives subclasses
 * keys, text, resources, levels, saves and HTTP. showNotify starts the loop; run sends start-up
 * event 0, then calls update, repaint and serviceRepaints each frame, and paint calls render only
 * after start-up has returned. Key presses are folded into per-frame bit masks by updateKeys.
 * loadLevel reads a cached resource bit by bit and calls the tile hooks in file order. Saves pass
 * through the static record/readPos and writeBuf/writePos cursors, which the caller must set
 * before reading or writing.
 */
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class BaseCanvas extends Canvas implements Runnable
{
	/**
	 * Resource id of the string table that getString parses; it is loaded once through
	 * loadResource's cache.
	 */
	private static final int STRING_TABLE = 37892;

	public MIDlet midlet;
	/**
	 * Milliseconds since the previous frame's update, set in run just before update.
	 */
	public int frameDelta;
	public boolean soundEnabled;
	public SoundPlayer soundPlayer;

	/**
	 * Source and cursor for readShort; the caller sets both, and each call advances dataPos by 2.
	 */
	public static byte[] dataBuffer;
	public static int dataPos;
	/**
	 * Save bytes and read cursor for the read* methods; readPos keeps counting past the end.
	 */
	public static byte[] record;
	public static int readPos;
	/**
	 * Output buffer and fill count for the write* methods; only the first writePos bytes are
	 * valid, and writeBuf must be non-null before the first write.
	 */
	public static byte[] writeBuf;
	public static int writePos;

	/**
	 * Resource bytes keyed by Integer id, shared by every canvas until clearCache.
	 */
	private static Hashtable cache = new Hashtable();
	private static byte[] strings;
	/**
	 * Byte offset of each entry's length field in strings; stays null until the first getString.
	 */
	private static int[] stringOffsets;

	private final TextRenderer text = new TextRenderer();

	private Thread loop;
	private volatile boolean running;
	/**
	 * Becomes true only after handleEvent(0) returns, so paint shows black during start-up.
	 */
	private volatile boolean started;
	private volatile boolean shown;
	/**
	 * Counts painted frames up to 4 and then stops; dispatch reads it.
	 */
	private volatile int paintedFrames;

	/**
	 * Bits held right now; keysTapped keeps a press until the next updateKeys, even if the key was
	 * released in between.
	 */
	private int keysDown;
	private int keysTapped;
	private int keyState;
	private int keyEdges;
	private int keyUps;
	private int keyFires;
	/**
	 * Frames each bit has been held since its press frame, which counts as 0.
	 */
	private final int[] heldFrames = new int[32];
	private int repeatDelay;
	private int repeatInterval;

	/**
	 * Copy of the level and a bit cursor; readBits works on them only while loadLevel runs.
	 */
	private byte[] levelData;
	private int levelBit;

	private int responseLength;

	public BaseCanvas(MIDlet midlet)
	{
		setFullScreenMode(true);
		this.midlet = midlet;
	}

	/**
	 * Called once per frame on the loop thread, before the repaint.
	 */
	public abstract void update();

	public abstract void render(Graphics g);

	/**
	 * Called on the request's own thread, not on the loop thread.
	 */
	public abstract void onResponse(int mode, byte[] body);

	public abstract void setTileSet(int imageId, int tileW, int tileH);

	public abstract void createLayers(int cols, int rows);

	/**
	 * Called once per cell, row by row, after createLayers.
	 */
	public abstract void setTile(int tx, int ty, int tile);

	public abstract void handleLoadFlag(int type, int count);

	/**
	 * Called once per object after handleLoadFlag for its group; it may read the object's own
	 * words with readBits.
	 */
	public abstract void readTileCommand(int type, int x, int y);

	// Events: 0 start-up, 1 pause, 2 and 5 resume, 3 exit; the base's own exit work is in changeState.
	public void handleEvent(int event)
	{
	}

	/**
	 * Events arriving before the fourth painted frame are dropped, not queued.
	 */
	private void dispatch(int event)
	{
		// GameView creates its state on the 4th render: no event may reach it before.
		if (this.paintedFrames >= 4)
		{
			handleEvent(event);
		}
	}

	public final void run()
	{
		// Start-up runs on the loop thread before started is set.
		handleEvent(0);
		this.started = true;
		long last = System.currentTimeMillis();
		while (this.running)
		{
			long now = System.currentTimeMillis();
			if (!this.shown)
			{
				// Resetting last keeps the hidden time out of the next frameDelta.
				last = now;
				sleep(100);
				continue;
			}
			// For example, last 1000 and now 1050 give 50.
			this.frameDelta = (int)(now - last);
			last = now;
			update();
			// An exit requested inside update skips this frame's repaint.
			if (!this.running)
			{
				break;
			}
			repaint();
			// Waits until the requested paint has run, so render finishes before the sound step
			// and the next update.
			serviceRepaints();
			if (this.soundPlayer != null)
			{
				this.soundPlayer.run();
			}
			Thread.yield();
		}
	}

	protected final void paint(Graphics g)
	{
		if (!this.started)
		{
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
			return;
		}
		render(g);
		if (this.paintedFrames < 4)
		{
			this.paintedFrames++;
		}
	}

	public final void saveState()
	{
		repaint();
	}

	/**
	 * Only the first call creates the loop thread; later calls set shown so that run resumes
	 * updating.
	 */
	public final void showNotify()
	{
		this.shown = true;
		if (this.loop == null)
		{
			this.running = true;
			this.loop = new Thread(this);
			this.loop.start();
		}
		dispatch(2);
	}

	/**
	 * run stops updating and sleeps in 100 ms steps until showNotify.
	 */
	public final void hideNotify()
	{
		this.shown = false;
		dispatch(1);
	}

	/**
	 * The subclass sees the event first; event 3 then ends the loop after the current frame and
	 * shuts the sound down, even when dispatch dropped it.
	 */
	public final void changeState(int event)
	{
		dispatch(event);
		if (event == 3)
		{
			this.running = false;
			if (this.soundPlayer != null)
			{
				this.soundPlayer.shutdown();
			}
		}
	}

	public final void exitGame(int event)
	{
		changeState(event);
		this.midlet.notifyDestroyed();
	}

	// The sound setting lives in soundEnabled itself: nothing else to keep in step.
	public final void syncSettings()
	{
	}

	/**
	 * Maps a key code to a bit from 0 to 31, or -1 if unmapped: digits give 16 to 25 (KEY_NUM5
	 * gives 21), star 10, pound 11, codes -6 and -21 give 27, -7 and -22 give 29, -8 gives 3, and
	 * UP, LEFT, RIGHT, DOWN and FIRE keep their game-action values 1, 2, 5, 6 and 8.
	 */
	private int keyBit(int keyCode)
	{
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
		{
			return 16 + keyCode - KEY_NUM0;
		}
		switch (keyCode)
		{
			case KEY_STAR:
				return 10;
			case KEY_POUND:
				return 11;
			case -6:
			case -21:
				return 27;
			case -7:
			case -22:
				return 29;
			case -8:
				return 3;
		}
		int action = 0;
		try
		{
			// getGameAction throws on some invalid codes; the action then stays 0 and the code
			// maps to -1.
			action = getGameAction(keyCode);
		}
		catch (Exception e)
		{
		}
		switch (action)
		{
			case UP:
			case LEFT:
			case RIGHT:
			case DOWN:
			case FIRE:
				return action;
		}
		return -1;
	}

	protected final synchronized void keyPressed(int keyCode)
	{
		int bit = keyBit(keyCode);
		// A second press while the bit is already down does not tap it again.
		if (bit >= 0 && (this.keysDown & 1 << bit) == 0)
		{
			this.keysDown |= 1 << bit;
			this.keysTapped |= 1 << bit;
		}
	}

	protected final synchronized void keyReleased(int keyCode)
	{
		int bit = keyBit(keyCode);
		if (bit >= 0)
		{
			// keysTapped is left alone, so a press released before the next frame still shows
			// once.
			this.keysDown &= ~(1 << bit);
		}
	}

	// Snapshot of the keys for this frame; a key pressed and released since the last call still counts as held once.
	public final synchronized void updateKeys()
	{
		int previous = this.keyState;
		this.keyState = this.keysDown | this.keysTapped;
		this.keyEdges = this.keysTapped;
		// Bits held in the last snapshot and not in this one.
		this.keyUps = previous & ~this.keyState;
		this.keysTapped = 0;
		this.keyFires = this.keyEdges;
		for (int bit = 0; bit < 32; bit++)
		{
			// Released keys and keys pressed this frame restart their count.
			if ((this.keyState & 1 << bit) == 0 || (this.keyEdges & 1 << bit) != 0)
			{
				this.heldFrames[bit] = 0;
				continue;
			}
			int held = ++this.heldFrames[bit];
			// With delay 10 and interval 10, a key held over 25 updates fires on its press frame
			// and at held counts 10 and 20, three times; with delay 0 only the interval rule can
			// fire.
			if (held == this.repeatDelay || held > this.repeatDelay && this.repeatInterval > 0 && (held - this.repeatDelay) % this.repeatInterval == 0)
			{
				this.keyFires |= 1 << bit;
			}
		}
	}

	/**
	 * heldFrames is not cleared here; the next updateKeys zeroes each count because keyState is 0.
	 */
	public final synchronized void clearKeys()
	{
		this.keysDown = 0;
		this.keysTapped = 0;
		this.keyState = 0;
		this.keyEdges = 0;
		this.keyUps = 0;
		this.keyFires = 0;
	}

	public final int getKeyState()
	{
		return this.keyState;
	}

	public final int getKeyCode()
	{
		return this.keyEdges;
	}

	/**
	 * key is a bit number as returned by keyBit.
	 */
	public final boolean isKeyPressed(byte key)
	{
		return (this.keyState & 1 << key) != 0;
	}

	public final boolean isKeyHeld(byte key)
	{
		// True on the press frame and on each repeat of updateKeys.
		return (this.keyFires & 1 << key) != 0;
	}

	public final boolean isKeyReleased(byte key)
	{
		return (this.keyUps & 1 << key) != 0;
	}

	public final void setRepeatDelay(int frames)
	{
		this.repeatDelay = frames;
	}

	public final void setRepeatInterval(int frames)
	{
		this.repeatInterval = frames;
	}

	public static int screenWidth()
	{
		return 128;
	}

	public static int screenHeight()
	{
		return 160;
	}

	public static void fillRect(Graphics g, int x, int y, int w, int h)
	{
		g.fillRect(x, y, w, h);
	}

	public static void drawRect(Graphics g, int x, int y, int w, int h)
	{
		g.drawRect(x, y, w, h);
	}

	public final void drawFrame(Graphics g, Glyph[] glyphs, int id, int frame, int x, int y, int transform)
	{
		glyphs[frame].draw(g, x, y, transform);
	}

	public final void setFont(Glyph[] glyphs)
	{
		this.text.setGlyphs(glyphs);
	}

	public final void drawText(Graphics g, String s, int x, int y, int anchor)
	{
		this.text.drawString(g, s, x, y, anchor);
	}

	public final int getLineHeight()
	{
		return this.text.getHeight();
	}

	public final int charWidth(char c)
	{
		return this.text.charWidth(c);
	}

	// String table: u16 count, then per entry a u16 byte length and that many UTF-8 bytes.
	public final String getString(int id)
	{
		// Parsed on first use: each offset points at an entry's length, so an entry at 2 with
		// length 5 puts the next at 2 + 2 + 5 = 9.
		if (stringOffsets == null)
		{
			strings = loadResource(STRING_TABLE);
			int count = u16(strings, 0);
			stringOffsets = new int[count];
			int pos = 2;
			for (int i = 0; i < count; i++)
			{
				stringOffsets[i] = pos;
				pos += 2 + u16(strings, pos);
			}
		}
		// An id outside the table gives an empty string.
		if (id < 0 || id >= stringOffsets.length)
		{
			return "";
		}
		int pos = stringOffsets[id];
		StringBuffer sb = new StringBuffer();
		Utf8Decoder.decode(strings, pos + 2, u16(strings, pos), sb, 0);
		return sb.toString();
	}

	private static int u16(byte[] b, int pos)
	{
		// Unsigned big-endian: bytes 0x01, 0x02 give 258.
		return (b[pos] & 0xFF) << 8 | b[pos + 1] & 0xFF;
	}

	/**
	 * Callers share the cached array itself.
	 */
	public static byte[] loadResource(int id)
	{
		Integer key = new Integer(id);
		byte[] data = (byte[])cache.get(key);
		if (data == null)
		{
			data = SpriteLoader.loadBytes(id);
			cache.put(key, data);
		}
		return data;
	}

	public static void clearCache()
	{
		cache.clear();
	}

	public final void setupBank(int type, int id, int flags)
	{
		loadResource(id);
	}

	public static short readShort()
	{
		// Signed: bytes 0xFF, 0xFE give -2.
		short value = (short)u16(dataBuffer, dataPos);
		dataPos += 2;
		return value;
	}

	public static void appendNumber(StringBuffer sb, int n)
	{
		sb.append(n);
	}

	// Level: tileset image, tileW, tileH; cols, rows; the tiles row by row; then groups of (type, count, count objects of x, y + own words).
	public final void loadLevel(int id)
	{
		byte[] src = loadResource(id);
		this.levelData = new byte[src.length];
		System.arraycopy(src, 0, this.levelData, 0, src.length);
		this.levelBit = 0;
		// Every field is 16 bits read most significant bit first, so each is a big-endian u16.
		int imageId = readBits(16);
		int tileW = readBits(16);
		int tileH = readBits(16);
		setTileSet(imageId, tileW, tileH);
		int cols = readBits(16);
		int rows = readBits(16);
		createLayers(cols, rows);
		for (int ty = 0; ty < rows; ty++)
		{
			for (int tx = 0; tx < cols; tx++)
			{
				setTile(tx, ty, readBits(16));
			}
		}
		int groups = readBits(16);
		for (int i = 0; i < groups; i++)
		{
			int type = readBits(16);
			int count = readBits(16);
			handleLoadFlag(type, count);
			for (int j = 0; j < count; j++)
			{
				int x = readBits(16);
				int y = readBits(16);
				readTileCommand(type, x, y);
			}
		}
		// After this, readBits has no data to read.
		this.levelData = null;
	}

	public final int readBits(int n)
	{
		int value = 0;
		for (int i = 0; i < n; i++)
		{
			// Takes bits most significant first, crossing byte boundaries; levelBit counts bits
			// from the start of the level.
			int bit = this.levelData[this.levelBit >> 3] >> (7 - (this.levelBit & 7)) & 1;
			value = value << 1 | bit;
			this.levelBit++;
		}
		return value;
	}

	public static byte[] openRecord(int slot)
	{
		byte[] data = null;
		try
		{
			// Opened without creating, so a missing store throws and yields null; only record 1 is
			// read, and an empty store also yields null.
			RecordStore rs = RecordStore.openRecordStore("RaOne" + slot, false);
			try
			{
				if (rs.getNumRecords() > 0)
				{
					data = rs.getRecord(1);
				}
			}
			finally
			{
				rs.closeRecordStore();
			}
		}
		catch (Exception e)
		{
			data = null;
		}
		return data;
	}

	public static void saveRecord(int slot, byte[] data)
	{
		try
		{
			// The first save adds the record and later saves overwrite record 1; every failure is
			// ignored. The whole array is stored, so pass exactly the bytes to keep.
			RecordStore rs = RecordStore.openRecordStore("RaOne" + slot, true);
			try
			{
				if (rs.getNumRecords() == 0)
				{
					rs.addRecord(data, 0, data.length);
				}
				else
				{
					rs.setRecord(1, data, 0, data.length);
				}
			}
			finally
			{
				rs.closeRecordStore();
			}
		}
		catch (Exception e)
		{
		}
	}

	// Reads past the end of the record give 0, so a short record loads as defaults.
	private static int next()
	{
		if (record == null || readPos >= record.length)
		{
			// The cursor still moves on, so later fields keep their offsets in a short record.
			readPos++;
			return 0;
		}
		return record[readPos++] & 0xFF;
	}

	public static byte readByte()
	{
		return (byte)next();
	}

	public static boolean readBool()
	{
		return next() != 0;
	}

	public static int readInt()
	{
		// Big-endian: bytes 0, 0, 1, 0 give 256.
		return next() << 24 | next() << 16 | next() << 8 | next();
	}

	// Strings: u16 length, then 16-bit chars.
	public static String readString()
	{
		int len = next() << 8 | next();
		StringBuffer sb = new StringBuffer(len);
		for (int i = 0; i < len; i++)
		{
			sb.append((char)(next() << 8 | next()));
		}
		return sb.toString();
	}

	// Names: 4 chars, padded with spaces.
	public static String readName()
	{
		StringBuffer sb = new StringBuffer(4);
		for (int i = 0; i < 4; i++)
		{
			sb.append((char)(next() << 8 | next()));
		}
		// trim drops the space padding that writeName adds, and any leading spaces as well.
		return sb.toString().trim();
	}

	private static void put(int b)
	{
		if (writePos >= writeBuf.length)
		{
			// A full buffer of 8 grows to 32, and an empty one to 16.
			byte[] grown = new byte[writeBuf.length * 2 + 16];
			System.arraycopy(writeBuf, 0, grown, 0, writeBuf.length);
			writeBuf = grown;
		}
		// The cast keeps only the low 8 bits of b.
		writeBuf[writePos++] = (byte)b;
	}

	private static void putChar(int c)
	{
		put(c >> 8);
		put(c);
	}

	public static void writeByte(int b)
	{
		put(b);
	}

	public static void writeBool(boolean b)
	{
		put(b ? 1 : 0);
	}

	public static void writeInt(int v)
	{
		put(v >> 24);
		put(v >> 16);
		put(v >> 8);
		put(v);
	}

	public static void writeString(String s)
	{
		// Capped to fit the u16 length; null is written as an empty string.
		int len = s == null ? 0 : Math.min(s.length(), 0xFFFF);
		putChar(len);
		for (int i = 0; i < len; i++)
		{
			putChar(s.charAt(i));
		}
	}

	public static void writeName(String s)
	{
		for (int i = 0; i < 4; i++)
		{
			// Always 8 bytes: longer names are cut to 4 characters and null becomes four spaces,
			// which read back as an empty string.
			putChar(s != null && i < s.length() ? s.charAt(i) : ' ');
		}
	}

	// Runs off the loop thread; onResponse gets (1, reply) on HTTP 200, (0, null) on another code, (-1, null) on an error.
	public final void httpRequest(final String url, final byte[] body)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				request(url, body);
			}
		}).start();
	}

	private void request(String url, byte[] body)
	{
		int mode = -1;
		byte[] reply = null;
		HttpConnection c = null;
		PrefetchInputStream in = null;
		OutputStream out = null;
		try
		{
			c = (HttpConnection)Connector.open(url);
			if (body != null)
			{
				// Only a body turns the request into a POST; without one the connection keeps its
				// default method.
				c.setRequestMethod(HttpConnection.POST);
				c.setRequestProperty("Content-Length", String.valueOf(body.length));
				out = c.openOutputStream();
				out.write(body);
				out.close();
			}
			if (c.getResponseCode() == HttpConnection.HTTP_OK)
			{
				in = new PrefetchInputStream(c.openInputStream());
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				// Reads until drainTo returns -1, collecting the whole reply.
				while (in.drainTo(buf) != -1)
				{
				}
				reply = buf.toByteArray();
				mode = 1;
			}
			else
			{
				mode = 0;
			}
		}
		catch (Exception e)
		{
			// Any failure, even after a 200, gives -1 and drops a partial reply.
			mode = -1;
			reply = null;
		}
		finally
		{
			try
			{
				if (in != null)
				{
					in.close();
				}
				if (c != null)
				{
					c.close();
				}
				if (out != null)
				{
					out.close();
				}
			}
			catch (Exception e)
			{
			}
		}
		// Set before onResponse so the handler can read it through getResponseLength.
		this.responseLength = reply == null ? 0 : reply.length;
		onResponse(mode, reply);
	}

	public final int getResponseLength()
	{
		return this.responseLength;
	}

	public final void platformRequest(String url)
	{
		try
		{
			this.midlet.platformRequest(url);
			// The host has the keyboard now: a key held before it may never see its release here.
			clearKeys();
		}
		catch (ConnectionNotFoundException e)
		{
		}
	}

	public static String getDeviceId()
	{
		String imei = System.getProperty("microedition.imei");
		// Empty when the platform does not expose the property.
		return imei != null ? imei : "";
	}

	/**
	 * Null or malformed text, such as "12x", gives the fallback.
	 */
	public static int parseInt(String s, int fallback)
	{
		try
		{
			return Integer.parseInt(s);
		}
		catch (Exception e)
		{
			return fallback;
		}
	}

	public static void sleep(int ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
		}
	}
}
