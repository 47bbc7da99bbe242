// MakeBanks: makes the game's data, the resource banks src/main/resources/RP<bank>.rp (the string table, the
// bitmap fonts, blank placeholder art, silent sounds, the sine table and the levels of stages 1-4). JDK only,
// default package.
// Run it again from the repository root after changing it:   java tools/MakeBanks.java

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class MakeBanks
{
	static final Path OUT = Paths.get("src/main/resources");
	/**
	 * Resource ids are bank * 1024 + entry: 19 * 1024 + 0 = 19456, and 37 * 1024 + 4 = 37892 for
	 * the strings.
	 */
	static final int TILESET = 19456; // bank 19 entry 0: the levels' (blank) 16x16 tileset image

	public static void main(String[] args) throws IOException
	{
		System.setProperty("java.awt.headless", "true");
		Files.createDirectories(OUT);
		// One blank 1x1 image is shared by every bank that needs art.
		byte[] png = png(1, 1), none = new byte[0];

		// Sprite sets: entry N the set, N+1 its glyph sheet, N+2 the sheet's image (ids as GameView loads them).
		bank(1, null, set(anims(1, 1, 100, 1), 4, null), png, glyphs(1, 1));       // 1024 arrows, 1026 glyphs
		bank(2, null, glyphs(1, 6), png);                                            // 2048 soft-key glyphs
		bank(4, null, set(actorAnims(false), 153, ACTOR), glyphs(2, 1), png);        // 4096 boss (bossSheet)
		bank(5, null, sine());                                                       // 5120 sine table
		bank(6, null, set(actorAnims(true), 153, ACTOR), glyphs(2, 1), png);         // 6144 soldiers (soldierSheet)
		bank(8, null, playerSet(), glyphs(2, 1), png);                               // 8192 player
		bank(10, null, set(anims(17, 1, 100, 1), 1, null), glyphs(2, 1), png);      // 10240 hit effects
		bank(11, null, set(anims(1, 1, 100, 1), 24, null), glyphs(2, 1), png);      // 11264 HUD
		bank(12, null, set(actorAnims(false), 153, ACTOR), glyphs(2, 1), png);       // 12288 pickups, stamps (propSheet)
		bank(13, null, png, glyphs(0, 96));                                          // 13312 puzzle image, 13313 glyphs
		List<Anim> markers = anims(2, -1, 40, 1);                                    // dropped heart / energy: loop
		markers.addAll(anims(2, 1, 100, 1));                                         // picked up: once
		bank(16, null, set(anims(1, -1, 100, 1), 3, null),                          // 16384 target marker
			set(markers, 6, new int[][] {{-8, -40, 40, 40, 0}}),                     // 16385 enemy markers
			glyphs(4, 1), glyphs(4, 1), png);                                        // 16386, 16387 glyphs
		// The ids come from the position in this list: 19460 stage 2, 19461 stage 4, 19462 stage
		// 1, 19463 stage 3, 19464 far layer, so reordering entries changes which level loads.
		bank(19, null, png(16, 16), none, none, none, stage2(), stage4(), stage1(), stage3(), farLayer());
		bank(31, null, set(actorAnims(false), 153, ACTOR), glyphs(2, 1), png);       // 31744 items (turretSheet)
		BitmapFont font = new BitmapFont();                                          // 37888 font 0, 37889 font 2
		// The sheets name entries 2 and 3 as their images: font 0 gets the white image, font 2 the
		// yellow one.
		bank(37, null, font.sheet(2), font.sheet(3), font.png(0xFFFFFF), font.png(0xFFD040), strings()); // 37892
		bank(58, null, png);                                                         // 59392 title background
		// One flag byte per entry; a shorter array throws in bank.
		bank(59, new byte[] {0, 0, 0}, midi(), midi(), midi());                      // 60416-60418, flag 0: MIDI
		bank(60, null, png);                                                         // 61440 splash
		bank(62, null, png);                                                         // 63488 splash
	}

	// ---- bytes

	static final class Out extends ByteArrayOutputStream
	{
		Out u8(int v) { write(v); return this; }
		/**
		 * Big-endian; write keeps only the low 8 bits, so u16 stores the low 16 bits of v.
		 */
		Out u16(int v) { write(v >> 8); write(v); return this; }
		/**
		 * The unsigned shift gives the top half without the sign, e.g. -1 gives FF FF FF FF.
		 */
		Out s32(int v) { return u16(v >>> 16).u16(v); }
		Out bytes(byte[] b) { write(b, 0, b.length); return this; }
		/**
		 * Values 0-254 take one byte; 255 itself is the escape, so it and anything larger take
		 * three (300 gives FF 01 2C).
		 */
		Out compact(int v) { return v < 0xFF ? u8(v) : u8(0xFF).u16(v); }          // SpriteSet: u8, 0xFF then u16
		/**
		 * Values -127..127 take one byte; -128 is 0x80, the escape, so it takes three bytes like
		 * any larger value.
		 */
		Out signed(int v) { return v > -128 && v < 128 ? u8(v) : u8(0x80).u16(v); } // SpriteSet: s8, 0x80 then s16
	}

	// Bank: u8 (bit 0: 4-byte sizes), u16 count, sizes, flag bytes, s32 data size, the entries back to back.
	static void bank(int n, byte[] flags, byte[]... entries) throws IOException
	{
		boolean wide = false;
		int total = 0;
		for (byte[] e : entries)
		{
			// A single entry over 65535 bytes makes every size 4 bytes wide.
			wide |= e.length > 0xFFFF;
			total += e.length;
		}
		Out o = new Out().u8(wide ? 1 : 0).u16(entries.length);
		for (byte[] e : entries)
			if (wide) o.s32(e.length); else o.u16(e.length);
		for (int i = 0; i < entries.length; i++)
			o.u8(flags == null ? 0 : flags[i]);
		o.s32(total);
		for (byte[] e : entries)
			o.bytes(e);
		// The file is overwritten on every run.
		Files.write(OUT.resolve("RP" + n + ".rp"), o.toByteArray());
	}

	// Indexed PNG (one palette entry, transparent), all pixels index 0.
	static byte[] png(int w, int h) throws IOException
	{
		// Each row is a zero filter byte followed by w zero indices; the one black palette entry
		// is made transparent by tRNS.
		return png(w, h, new byte[3], new byte[h * (w + 1)]);
	}

	// Indexed PNG, 8 bits a pixel: palette RGB triples (entry 0 transparent, the others opaque), rows each a filter
	// byte 0 then w palette indices.
	static byte[] png(int w, int h, byte[] palette, byte[] rows) throws IOException
	{
		Out o = new Out().bytes(new byte[] {(byte)0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
		// Bit depth 8, colour type 3 (indexed), then compression, filter and interlace methods all
		// 0.
		chunk(o, "IHDR", new Out().s32(w).s32(h).u8(8).u8(3).u8(0).u8(0).u8(0).toByteArray());
		chunk(o, "PLTE", palette);
		// A single alpha byte of 0 for entry 0; PNG treats palette entries past the tRNS data as
		// opaque.
		chunk(o, "tRNS", new byte[1]);
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		// DeflaterOutputStream writes the zlib format IDAT needs; closing it first flushes the
		// final block before z is read.
		try (DeflaterOutputStream d = new DeflaterOutputStream(z))
		{
			d.write(rows);
		}
		chunk(o, "IDAT", z.toByteArray());
		chunk(o, "IEND", new byte[0]);
		return o.toByteArray();
	}

	static void chunk(Out o, String type, byte[] data)
	{
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		// The CRC covers the type and data but not the length; the cast keeps all 32 bits.
		o.s32(data.length).bytes(t).bytes(data).s32((int)crc.getValue());
	}

	// A silent MIDI file: format 0, one track: tempo, a beat of nothing, end of track.
	static byte[] midi()
	{
		// Delta 0, tempo 0x07A120 = 500000 us a quarter; then delta 0x60 = 96 ticks (one beat)
		// before end of track.
		byte[] track = {0, (byte)0xFF, 0x51, 3, 0x07, (byte)0xA1, 0x20, 0x60, (byte)0xFF, 0x2F, 0};
		// Header: 6 bytes follow, format 0, one track, 96 ticks a quarter note.
		return new Out().bytes("MThd".getBytes(StandardCharsets.US_ASCII)).s32(6).u16(0).u16(1).u16(96)
			.bytes("MTrk".getBytes(StandardCharsets.US_ASCII)).s32(track.length).bytes(track).toByteArray();
	}

	// Bank 5 entry 0: 91 shorts, sin(0..90 degrees) * 10000 (EnemyAi.loadSineTable).
	static byte[] sine()
	{
		Out o = new Out();
		for (int d = 0; d <= 90; d++)
			o.u16((int)Math.round(Math.sin(Math.toRadians(d)) * 10000));
		return o.toByteArray();
	}

	// Glyph sheet (SpriteLoader.parseSpriteSheet): image entry, u8, s16 table length + 4, field bits (groups 0-2
	// absent: every glyph is 0x0 at 0,0), u16 count, no table.
	static byte[] glyphs(int imageEntry, int count)
	{
		// With no table the length field is just the 4.
		return new Out().u16(imageEntry).u8(0).u16(4).u16(7).u16(count).toByteArray();
	}

	// The same with a table: field bits 0x7FE0 (groups 0-2 present, every field one byte), the fields column by
	// column: offsetX, offsetY (s8: the box from the pen at the line's top), srcX, srcY, width, height (u8: the
	// box in the image), code, prefixY (s8), advance, metric (u8) (Glyph.load).
	static byte[] glyphs(int imageEntry, List<int[]> table)
	{
		// 10 one-byte fields a glyph plus 4, e.g. 95 glyphs give 954.
		Out o = new Out().u16(imageEntry).u8(0).u16(table.size() * 10 + 4).u16(0x7FE0).u16(table.size());
		for (int f = 0; f < 10; f++)
			for (int[] g : table)
				o.u8(g[f]);
		return o.toByteArray();
	}

	// ---- fonts (TextRenderer): the printable ASCII 32-126 (glyph i is character 32 + i: the codes are sorted for
	// findGlyph's binary search) drawn with java.awt, Dialog 10 px without antialiasing, in a 10-px line with the
	// baseline at 8: capitals rows 1-7, descenders row 8. Most of GameScreen's wrapped text has its lines 8 px
	// apart, so glyphs taller than the capitals (b d f h k l i j, brackets) lose the rows just under the
	// capitals' top and descenders are cut to one row (the rows just under the baseline go): lines 8 px apart
	// never overlap. Each glyph is cut to its ink and packed into a 128-px-wide image, one for both fonts: font 0
	// draws it white, font 2 (the '~' titles, credits, scores) yellow. Metrics: glyph 0 (the space, no box) the
	// line height, 1 the baseline, 2 the advance of a missing character, 3 not 255 (codes not delta-encoded), 6
	// the spacing: 0, centring measures up to the last glyph's ink (measureSpaced). The advances are Dialog's,
	// widened where needed for a 1-px gap between glyphs: Tables.tables' widths only size the in-game popup box
	// (drawTopPopup), and they give every lowercase letter 3 px.
	static final class BitmapFont
	{
		static final int LINE = 10, BASELINE = 8, MISSING = 6, W = 128, PEN = 4, BASE = 12; // BASE, PEN: scratch
		final List<int[]> table = new ArrayList<>();
		final byte[] rows;

		BitmapFont()
		{
			// Scratch canvas: a glyph must fit within 24 px of a pen at x 4 and within 16 rows.
			BufferedImage im = new BufferedImage(24, 16, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = im.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
			g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
			g.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 10));
			// cap is the capitals' top row: the first inked row of 'H'.
			int cap = row(draw(im, g, 'H'), 0, 1);
			List<int[]> ink = new ArrayList<>(); // the pixels to set: x, y in the image
			int x = 0, y = 0;
			for (char c = 32; c < 127; c++)
			{
				boolean[][] p = draw(im, g, c);
				// A glyph whose top is 2 rows above cap loses rows cap+1 and cap+2 and gains 2
				// blank rows on top; a top at or below cap, or no ink (row gives 16), makes k <= 0
				// and nothing moves.
				squeeze(p, cap + 1, cap - row(p, 0, 1), 0);                // ascenders down to the capitals
				// Ink down to row 14 gives k = 2: rows 12-13 go and row 14 becomes row 12; with no
				// ink row gives -1 and nothing moves.
				squeeze(p, BASE, row(p, 15, -1) - BASE, 16);                 // descenders up to one row
				int l = 24, r = -1, t = LINE, b = -1; // the ink box in the line (the space: empty, at the pen)
				// Line row py is image row py + 4, so line row 8 (the baseline) is image row 12.
				for (int py = 0; py < LINE; py++)
					for (int px = 0; px < 24; px++)
						if (p[py + BASE - BASELINE][px])
						{
							l = Math.min(l, px);
							r = Math.max(r, px);
							t = Math.min(t, py);
							b = Math.max(b, py);
						}
				// No ink: a zero-size box at the pen, with b still -1 so the height is 0.
				if (r < 0)
				{
					l = PEN;
					r = PEN - 1;
					t = 0;
				}
				int w = r - l + 1, i = c - 32;
				// A glyph that would pass the 128-px edge starts a new image row band, LINE px
				// lower.
				if (x + w > W)
				{
					x = 0;
					y += LINE;
				}
				// Dialog's glyphs mostly start 1 px after the pen and end at the advance, but some start at the pen
				// (A T V W X Y Z t j / ...) or pass the advance (f): shifted and widened, any two keep a 1-px gap.
				int shift = w == 0 ? 0 : Math.max(0, PEN + 1 - l);
				// Ink at x 4, 5 px wide, charWidth 5: shift 1, advance max(6, 0 + 1 + 5) = 6,
				// leaving 1 px before the next glyph's ink.
				int advance = Math.max(g.getFontMetrics().charWidth(c) + shift, l - PEN + shift + w);
				// Glyphs 0-2 are the characters ' ', '!' and '"'.
				int metric = i == 0 ? LINE : i == 1 ? BASELINE : i == 2 ? MISSING : 0;
				table.add(new int[] {l - PEN + shift, t, x, y, w, b - t + 1, c, 0, advance, metric});
				for (int py = t; py <= b; py++)
					for (int px = l; px <= r; px++)
						if (p[py + BASE - BASELINE][px])
							ink.add(new int[] {x + px - l, y + py - t});
				x += w;
			}
			// Height runs to the end of the last band; each image row has W + 1 bytes, the first
			// its filter byte.
			rows = new byte[(y + LINE) * (W + 1)];
			for (int[] q : ink)
				rows[q[1] * (W + 1) + 1 + q[0]] = 1;
		}

		// The character's pixels, pen at x PEN, baseline at row BASE.
		static boolean[][] draw(BufferedImage im, Graphics2D g, char c)
		{
			// Clear zeroes the alpha left by the last glyph, which the alpha test below would
			// otherwise still see as ink.
			g.setComposite(java.awt.AlphaComposite.Clear);
			g.fillRect(0, 0, 24, 16);
			g.setComposite(java.awt.AlphaComposite.SrcOver);
			g.drawString(String.valueOf(c), PEN, BASE);
			boolean[][] p = new boolean[16][24];
			for (int py = 0; py < 16; py++)
				for (int px = 0; px < 24; px++)
					p[py][px] = im.getRGB(px, py) >>> 24 != 0;
			return p;
		}

		// The first row with ink from row `from` on, going by `step` (-1 or 16 if none).
		static int row(boolean[][] p, int from, int step)
		{
			int r = from;
			for (; r >= 0 && r < 16; r += step)
				for (boolean b : p[r])
					if (b)
						return r;
			// r has run off the array here: -1 going up, 16 going down.
			return r;
		}

		// Takes out k rows from row `from` on, inserting as many blank ones at row `at` (0 or 16).
		static void squeeze(boolean[][] p, int from, int k, int at)
		{
			List<boolean[]> rows = new ArrayList<>(java.util.Arrays.asList(p));
			for (int i = 0; i < k; i++)
			{
				rows.remove(from);
				rows.add(at == 0 ? 0 : rows.size(), new boolean[24]);
			}
			// The list is as long as p, so toArray refills the caller's array in place.
			rows.toArray(p);
		}

		byte[] sheet(int imageEntry)
		{
			return glyphs(imageEntry, table);
		}

		byte[] png(int rgb) throws IOException
		{
			// Entry 0 is black (transparent by tRNS), entry 1 the colour: 0xFFD040 gives FF D0 40.
			return MakeBanks.png(W, rows.length / (W + 1), new byte[] {0, 0, 0, (byte)(rgb >> 16), (byte)(rgb >> 8), (byte)rgb}, rows);
		}
	}

	// ---- sprite sets (SpriteSet.load)

	// steps: {frame, dx, dy, duration ms}; loop 1 plays once (getElapsed then stays at the total), -1 repeats.
	static final class Anim
	{
		int loop;
		List<int[]> steps = new ArrayList<>();
	}

	static Anim anim(int loop, int frame, int... durations)
	{
		Anim a = new Anim();
		a.loop = loop;
		for (int d : durations)
			a.steps.add(new int[] {frame, 0, 0, d});
		return a;
	}

	static List<Anim> anims(int count, int loop, int duration, int frames)
	{
		List<Anim> list = new ArrayList<>();
		for (int i = 0; i < count; i++)
			list.add(anim(loop, i % frames, duration));
		return list;
	}

	// Shapes {x, y, w, h, material} relative to the feet: material 0 = body, 1 = sight / melee reach.
	// Soldiers, boss, pickups, items: 0 = reach (what hurts the player, what the player picks up), 1 = body hit.
	static final int[][] ACTOR = {{-18, -40, 60, 40, 0}, {0, -40, 24, 40, 1}};

	static byte[] set(List<Anim> anims, int frames, int[][] shapes)
	{
		List<int[][]> list = new ArrayList<>();
		for (int i = 0; i < frames; i++)
			list.add(shapes == null ? new int[0][] : shapes);
		return set(anims, list);
	}

	// Every frame: one part (glyph 0 at 0,0, no flip) and its shapes.
	static byte[] set(List<Anim> anims, List<int[][]> frames)
	{
		// After a zero byte and the count, each field is written as a column across all animations
		// or steps.
		Out o = new Out().u8(0).u16(anims.size());
		List<int[]> steps = new ArrayList<>();
		List<Integer> durations = new ArrayList<>();
		for (Anim a : anims)
		{
			o.compact(a.steps.size());
			steps.addAll(a.steps);
		}
		for (Anim a : anims)
			o.signed(a.loop);
		for (int[] s : steps)
		{
			// Durations go into a table in first-seen order and steps store the index: for
			// actorAnims 100 is index 0, 10 index 1, 40 index 2, 300 index 3.
			if (!durations.contains(s[3]))
				durations.add(s[3]);
			o.compact(durations.indexOf(s[3])); // meta: duration index, priority 0
		}
		for (int[] s : steps) o.compact(s[0]);
		for (int[] s : steps) o.signed(s[1]);
		for (int[] s : steps) o.signed(s[2]);
		o.u16(frames.size());
		for (int[][] f : frames) o.compact(1);
		// One byte per 4 frames: 153 frames write 39.
		for (int i = 0; i < frames.size(); i += 4) o.compact(0); // flips, 2 bits a part
		for (int k = 0; k < 3; k++)
			for (int[][] f : frames) o.compact(0);                // glyph, dx, dy (0 is one byte either way)
		for (int[][] f : frames) o.compact(f.length);
		// Fields 0-1 (x, y) may be negative, so they go through signed; w, h and material through
		// compact.
		for (int k = 0; k < 5; k++)
			for (int[][] f : frames)
				for (int[] s : f)
					if (k < 2) o.signed(s[k]); else o.compact(s[k]);
		o.u16(durations.size());
		for (int d : durations)
			o.compact(d);
		return o.toByteArray();
	}

	// Soldiers, boss, pickups, items: 67 animations (EnemyAi uses up to 65 + 1), even = facing left, odd = right.
	// Frames come about every 100 ms (GameView.render sleeps 100) and EnemyAi.attackDuration's thresholds are all
	// below 100, so each state ends on its first frame; a melee must reach its hit step within that frame.
	static List<Anim> actorAnims(boolean soldier)
	{
		List<Anim> list = new ArrayList<>();
		for (int i = 0; i < 67; i++)
			if (soldier && i == 34) // stun of tutorial enemy 0 (its only user): under the 80 ms end check, so it
				list.add(anim(1, 0, 50)); // lasts until key 7 kills it and tutorial step 3 can walk into trigger 26
			else if (i >= 14 && i <= 17) // deaths / hits: resetAnimations jumps to step 11 (soldier) or 8 (boss)
				list.add(anim(1, i & 1, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10));
			else if (i >= 18 && i <= 23) // melee: the hit lands on step 2 (boss) or 2-3 (soldier), the first frame
				list.add(anim(1, i & 1, 40, 40, 300, 300));
			else
				list.add(anim(1, i & 1, 100));
		return list;
	}

	// Player: 59 animations (setFrame(58)); frame 0 faces left, 1 right.
	static byte[] playerSet()
	{
		List<Anim> list = new ArrayList<>();
		for (int i = 0; i < 59; i++)
		{
			Anim a;
			if (i == 6 || i == 7) // jump: GameView moves it up on steps 2-5, down from 6, lands after step 6;
				a = anim(1, i & 1, 100, 100, 100, 100, 100, 100, 1, 100, 100, 100); // step 6 short: clean landing
			else if (i == 49 || i == 50) // power jump: the step offsets carry the player, lands after step 6
			{
				a = anim(1, i - 49, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100); // 49 left (frame 0), 50 right
				int[] up = {0, 0, -16, -32, -40, -44, -40, -32, -16, 0};
				for (int s = 0; s < 10; s++)
				{
					// dx grows by 8 a step from step 2: step 9 gets -64 (left) or +64 (right).
					a.steps.get(s)[1] = (i == 49 ? -8 : 8) * Math.max(0, s - 1);
					a.steps.get(s)[2] = up[s];
				}
			}
			else if (i == 42 || i == 58) // stage-1 exit leap (ends at 150), stage-2 drop-in (ends at 140)
				a = anim(1, i & 1, 100, 100);
			// weapon-1 strike: it lands only while getElapsed() < 60 (the end check resets attackType before the
			// hit loop): looping at 90 ms, a ~100 ms frame sees 10-50 first and 60+ a few frames later
			else if (i >= 12 && i <= 17)
				a = anim(-1, i & 1, 90);
			else
				a = anim(1, i & 1, 100);
			list.add(a);
		}
		// Body 22 px wide from playerX (material 0: targetBox); melee reach 37 px ahead of its middle (material 1:
		// sightBox), longer than the 30 px at which soldiers strike.
		List<int[][]> frames = new ArrayList<>();
		// Frame 0 (left): reach x -26 to 11, ending at the body's middle (22 / 2); frame 1: 11 to
		// 48.
		frames.add(new int[][] {{0, -40, 22, 40, 0}, {-26, -40, 37, 40, 1}});
		frames.add(new int[][] {{0, -40, 22, 40, 0}, {11, -40, 37, 40, 1}});
		return set(list, frames);
	}

	// ---- levels (BaseCanvas.loadLevel): words tileset, tileW, tileH, cols, rows, tiles, groups of
	// (type, count, count x (x, y, own words)).

	static final class Level
	{
		final int cols, rows;
		final int[] tiles;
		final Map<Integer, List<int[]>> groups = new LinkedHashMap<>();

		// 16-px tiles, rows 8-9 ground: the player stands at y = 128 (the top of row 8).
		Level(int cols, int rows, int ground)
		{
			this.cols = cols;
			this.rows = rows;
			tiles = new int[cols * rows];
			// Ground 0 leaves every tile 0.
			if (ground != 0)
				for (int i = 8 * cols; i < tiles.length; i++)
					tiles[i] = ground;
		}

		Level put(int type, int x, int y, int... words)
		{
			int[] o = new int[words.length + 2];
			o[0] = x;
			o[1] = y;
			System.arraycopy(words, 0, o, 2, words.length);
			// The map keeps types in first-use order and each list keeps put order, so an object's
			// index within its type is its order of put.
			groups.computeIfAbsent(type, k -> new ArrayList<>()).add(o);
			return this;
		}

		// A soldier (61: facing left) or the boss (16); the 12 words GameView.readTileCommand reads.
		Level enemy(int type, int x, int hp, int marker, int group, int dormant, int damage, int taken)
		{
			// Every enemy stands on the ground (y 128); words 6 and 7 are both x.
			return put(type, x, 128, hp, marker, 0, group, 0, x, x, dormant, 0, damage, 0, taken);
		}

		byte[] bytes()
		{
			// Tileset id, 16x16 tiles, then the size in tiles.
			Out o = new Out().u16(TILESET).u16(16).u16(16).u16(cols).u16(rows);
			for (int t : tiles)
				o.u16(t);
			o.u16(groups.size());
			for (Map.Entry<Integer, List<int[]>> g : groups.entrySet())
			{
				// Objects carry no length, so the reader must know each type's word count.
				o.u16(g.getKey()).u16(g.getValue().size());
				for (int[] obj : g.getValue())
					for (int w : obj)
						o.u16(w);
			}
			return o.toByteArray();
		}
	}

	// Stage 1 (19462). Ends: every enemy in state 11 (GameView.drawWorld) -> the player walks into the zone-81
	// record [x, x + 100] (updateTransition) -> the exit leap (animation 42) -> stage 2. The tutorial (on unless
	// switched off) only lets through the keys of its step (GameView.comboTable): step 0 (arrows) in trigger
	// 40's area [x, x + 100]; 1 jump forward; 2 key 9 (gun); 3 shoot enemy 0 from before trigger 26, which
	// stuns it and frees RIGHT, then walk into 26; 4 key 7 kills the stunned enemy 0, which frees RIGHT again,
	// walk into 31 (must not overlap 26); 5 key 9 and FIRE strike the nearest active enemy in front, which must
	// be enemy 4 (its death ends the tutorial; any other enemy hit then zeroes enemy 4's health, EnemyAi state 5,
	// and leaves it unkillable). Enemies 1-3 stay over 128 px away (inactive) until the tutorial is over.
	static byte[] stage1()
	{
		// 44 columns of 16 px = 704 px, so the exit zone at 600-700 lies inside the level.
		return new Level(44, 10, 147)
			.put(37, 16, 128)
			.enemy(61, 130, 100, 0, 0, 0, 3, 50)  // enemy 0: shot in step 3 (within 128 px of x 32-88)
			.enemy(61, 420, 100, 1, 0, 0, 3, 50)
			.enemy(61, 480, 100, 0, 0, 0, 3, 50)
			.enemy(61, 540, 100, 1, 0, 0, 3, 50)
			.enemy(61, 290, 100, 0, 0, 0, 3, 50)  // enemy 4: struck in step 5 from trigger 31's area
			.put(40, 0, 128).put(26, 96, 128).put(31, 200, 128)
			.put(81, 600, 128, 0, 44)             // zone: exit area x 600-700, covers columns 0-44
			.bytes();
	}

	// Stage 2 (19460). Ends: every enemy in state 11 -> levelEndTimer 25 -> stage 3. Triggers 137, 50, 125 show
	// hints 45, 41, 42 (125 also unlocks the power jump while the tutorial is on); a health (34) and energy (20)
	// pickup. The player drops in (animation 58) onto the ground.
	static byte[] stage2()
	{
		return new Level(40, 10, 2)
			.put(37, 16, 128)
			.put(137, 40, 128).put(50, 140, 128).put(125, 240, 128)
			.put(34, 180, 128).put(20, 200, 128)
			.enemy(61, 300, 100, 0, 0, 0, 3, 50)
			.enemy(61, 380, 100, 1, 0, 0, 3, 50)
			.enemy(61, 460, 100, 0, 0, 0, 3, 50)
			.bytes();
	}

	// Stage 3 (19463). Ends: EnemyAi.finalPhase -> levelEndTimer 25 -> stage 4. Enemy i has group i: the five odd
	// ones fight first; the fifth odd death wakes dormant enemy 0 (partners[0]), enemy 0's death wakes 2, then 4,
	// 6, 8, and enemy 8's death sets finalPhase. EnemyAi indexes entities[groupId], so enemy index = group, and
	// partners[p][0] = 2p. Ground tile 76 (73 is wallExact, which enemies read as a wall in front of them).
	static byte[] stage3()
	{
		Level l = new Level(32, 10, 76).put(37, 16, 128);
		int[] x = {420, 150, 120, 200, 420, 250, 120, 300, 420, 350};
		for (int i = 0; i < 10; i++)
			l.enemy(61, x[i], 100, i & 1, i, (i & 1) == 0 ? 1 : 0, 3, 50);
		for (int p = 0; p < 5; p++)
			l.put(75, x[2 * p], 128, 2 * p, x[2 * p], 128);
		return l.bytes();
	}

	// Stage-3 far layer (19464): 256 px wide (the far scroll wraps at 256), no objects.
	static byte[] farLayer()
	{
		return new Level(16, 10, 0).bytes();
	}

	// Stage 4 (19461). Ends: the boss (16) dies (bossDefeated) -> the player stands on the goal item (115) and presses
	// 4 (isMenuPressed, key 20) -> its animation 7 runs 40 ms -> stage 5, the pipe puzzle. Record 52 locks the
	// arena (the player cannot walk back left of x 48). Only bossSheet, turretSheet and soldierSheet are loaded here: no pickups or stamps.
	static byte[] stage4()
	{
		return new Level(28, 10, 1)
			.put(37, 16, 128)
			.put(52, 48, 128)
			.enemy(16, 220, 200, 2, 0, 0, 10, 50)  // the boss, entity 0 (chooseAnimation animates entity 0)
			.put(115, 360, 128)
			.bytes();
	}

	// ---- strings (resource 37892): u16 count, then writeUTF entries. '^' breaks a line (the word after it must
	// fit the screen's width), a leading '~' centres a line in font 2, '#' is the version on the about screen.

	static byte[] strings() throws IOException
	{
		// Unset entries stay empty strings; writeUTF writes them as a 2-byte zero length, keeping
		// every later index in place.
		String[] s = new String[187];
		java.util.Arrays.fill(s, "");
		s[4] = "High scores";
		s[5] = "Exit";
		s[6] = "Continue";
		s[7] = "How to play";
		s[8] = "About";
		s[9] = "Credits";
		s[10] = "Resume";                                  // pause menu 10-13
		s[11] = "Music";
		s[12] = "How to play";
		s[13] = "Main menu";
		s[14] = "Tutorial";
		s[15] = "Quit to the main menu? Left key: yes. Right key: no.";
		s[16] = "Start a new game? Your saved game will be lost. Left key: yes. Right key: no.";
		s[17] = "Mission failed!";                         // death (26) and pipe leak (38)
		s[18] = "Left key: retry^Right key: menu";
		s[26] = "Stage 1: Training. Learn to fight as G.One. Defeat every enemy, then walk to the exit. Press FIRE to start.";
		s[27] = "Stage 2: The street. Ra.One's soldiers are waiting.";
		s[28] = "Stage 3: The tower. The soldiers keep coming.";
		s[29] = "Stage 4: Ra.One. Defeat him and take the heart he guards. Press FIRE to start.";
		s[30] = "Stage 5: Restore the power: join the pipes.";
		s[31] = "Walk with LEFT/RIGHT or 4/6. DOWN or 8 crouches.";    // stage-1 tutorial, one step after another
		s[32] = "Jump with UP or 2. Hold RIGHT or 6 in the air to jump forward.";
		s[33] = "Press 9 to take the gun.";
		s[34] = "Press FIRE or 5 to shoot.";
		s[35] = "Good shot! Press 7 for a special attack.";
		s[36] = "Walk on with RIGHT or 6.";
		s[37] = "Press 9 to power up your fists.";
		s[38] = "Press FIRE or 5 to strike the enemy.";
		s[39] = "Keep going!";
		s[40] = "Keep going!";
		s[41] = "Careful, enemies ahead! Press any key.";          // stage-2 hints
		s[42] = "Hold 1 or 3, then let go for a power jump. Press any key.";
		s[43] = "Press 4 to take the heart!";
		s[44] = "Defeat all the enemies, then walk to the exit.";
		s[45] = "Press 0 to lock on to a target. Press any key.";
		s[49] = "Stage 2: clear the street!";
		s[50] = "Stage 3: beat them all!";
		s[53] = "Paused";
		s[54] = "Music";                                   // options 54-55
		s[55] = "Tutorial";
		s[60] = "Well done!";
		s[61] = "Options";
		s[63] = "Help";
		s[67] = "~Ra.One^A mobile action game^~Programming^The Ra.One team^~Art and sound^The Ra.One team";
		s[68] = "Ra.One^Version #^Play G.One and stop Ra.One in four stages and a puzzle.";
		s[69] = "LEFT/RIGHT or 4/6: walk^UP or 2: jump^DOWN or 8: crouch^FIRE or 5: attack^7: special attack^"
			+ "9: change weapon^1 or 3: power jump, hold and let go^0: lock on^Right soft key: pause";
		s[71] = "Loading...";
		s[74] = "Do you want to exit the game?^Left key: yes^Right key: no";
		s[87] = "On";
		s[88] = "Off";
		s[89] = "Total";
		s[95] = "Congratulations! Ra.One is defeated and the power is back. The world is safe again.";
		s[106] = "Press any key";
		s[113] = "Continue";                               // main menu 113-118 (114-118 without a save)
		s[114] = "New game";
		s[115] = "Help";
		s[116] = "Options";
		s[117] = "High scores";
		s[118] = "Exit";
		s[122] = "Ra.One";
		s[139] = "Play online";
		s[140] = "OK";
		s[141] = "Register";
		s[143] = "Your new account:";
		s[144] = "This name is taken. Left key: try again. Right key: menu.";
		s[145] = "Logged in. Left key: submit your score.";
		s[146] = "Your score is submitted. Press the left key.";
		s[147] = "The score could not be submitted. Press the left key.";
		s[148] = "#";
		s[149] = "Name";
		s[150] = "Score";
		s[151] = "Players:";
		s[152] = "Connecting...";
		s[153] = "Log in";
		s[154] = "Choose a user name of 4 to 8 letters, then press the left key.";
		s[155] = "Stage 4: face Ra.One!";
		s[156] = "Enter your name";
		s[157] = "User name";
		s[158] = "Password";
		s[159] = "Type with keys 2-9";
		s[160] = "How to play 1 ";                         // substring(0, 13): the caption, nothing after 14
		s[161] = "Turn pipes! ";                           // substring(0, 11), nothing after 12
		s[162] = "Speed it up ";
		s[163] = "Join the pipes from the start to the end before the water runs out.";
		s[164] = "Move the cursor. FIRE or 5 turns a tile over or swaps in your pipe.";
		s[165] = "Left key: faster water. Right key: pause.";
		s[166] = "Enter a name first";
		s[167] = "Press * for online scores";
		s[168] = "LEFT/RIGHT: page. *: local scores";
		s[169] = "Time";
		s[170] = "Kills";
		s[171] = "Hits";
		s[172] = "Bonus";
		s[178] = "Your score";
		s[179] = "Login failed. Left key: try again. Right key: menu.";
		s[180] = "Online scores";
		s[181] = "At least 4 letters";
		s[182] = "Music? Left=on Right=off";                // 32 px wide: one word a line
		s[183] = "Like Ra.One on Facebook? Left key: yes. Right key: no.";
		s[184] = "Share your score on Facebook? Left key: yes. Right key: back.";
		s[185] = "Online scores";
		s[186] = "Facebook";
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		java.io.DataOutputStream o = new java.io.DataOutputStream(b);
		// The count is a u16, then each string with writeUTF's 2-byte length prefix; an entry over
		// 65535 encoded bytes throws.
		o.writeShort(s.length);
		for (String t : s)
			o.writeUTF(t);
		return b.toByteArray();
	}
}
