/*
 * Decodes a packed sprite resource into parallel arrays and draws from them at two levels: models,
 * each a run of Glyph parts with offsets and flip bits, and composites, each a run of model
 * references with offsets. getFrame and getAltFrame build a SpriteFrame once per composite or
 * model and cache it, sized by bounds or altBounds. Packed entries hold an index in bits 22 to 31,
 * a signed x in bits 12 to 21 and a signed y in bits 2 to 11.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class SpriteSet
{
	public Glyph[] parts;

	public int[] partOffsets;
	public int[] partIndices;

	public byte[] partMeta;

	public char[] modelOffsets;
	public int[] modelMeta;
	public int[] modelCoords;

	public int[] shapeCenters;
	public char[] shapeColors;

	public char[] stepDurations;

	private int partsCount()
	{
		return partOffsets.length;
	}

	private static int[] boundsBuf = new int[4];

	public final SpriteFrame getFrame(int index)
	{
		if (this.frames == null)
			this.frames = new SpriteFrame[this.partsCount()];

		/* non-mirrored frames, no flip */
		SpriteFrame frame = this.frames[index];
		if (frame == null)
		{
			this.bounds(index, 0x00, boundsBuf);
			// The complement makes the index negative, which paint reads as a composite rather
			// than a model.
			this.frames[index] = frame = new SpriteFrame(this, ~index, boundsBuf);
		}
		
		return frame;
	}

	public final SpriteFrame getAltFrame(int index)
	{
		if (this.altFrames == null)
			this.altFrames = new SpriteFrame[this.modelsCount()];

		/* non-mirrored frames, no flip */
		SpriteFrame frame = this.altFrames[index];
		if (frame == null)
		{
			this.altBounds(index, 0x00, boundsBuf);
			this.altFrames[index] = frame = new SpriteFrame(this,  index, boundsBuf);
		}
		
		return frame;
	}

	private SpriteFrame[] altFrames, frames;

	/**
	 * Boxes a composite's models, each at its own box origin plus the child offset; getAltFrame in
	 * the loop may refill the shared boundsBuf, so outputBuff is written only after the loop.
	 */
	private void bounds(int index, int flipCoords, int[] outputBuff)
	{
		int count, left, top, right, bottom, offset, bits, mcx, mcy;
		count = this.childCount(index);
		left = top = Integer.MAX_VALUE;
		right = bottom = Integer.MIN_VALUE;

		/* referenced frames with their offsets */
		offset = this.partOffsets[index] >>> 16;
		for (int i = 0; i < count; i++)
		{
			bits = this.partIndices[offset + i];
			// Sign-extends the two 10-bit fields; e.g. a field of 0x3fe reads as -2.
			mcx = bits << 10 >> 22;
			mcy = bits << 20 >> 22;
			SpriteFrame mshp = this.getAltFrame(bits >> 22);
			int ox, oy, oxp, oyp;
			ox = mshp.getX(flipCoords);
			oy = mshp.getY(flipCoords);
			/* transforming coords */
			if (flipCoords != 0)
			{
				oxp = ox + adjustX(mcx, mcy, 0, 0, flipCoords);
				oyp = oy + adjustY(mcx, mcy, 0, 0, flipCoords);
			}
			else
			{
				oxp = ox + mcx;
				oyp = oy + mcy;
			}
			left = Math.min(left, oxp);
			top = Math.min(top, oyp);
			right = Math.max(right, oxp + mshp.getWidth(flipCoords));
			bottom = Math.max(bottom, oyp + mshp.getHeight(flipCoords));
		}
		outputBuff[0x00] = (left);
		outputBuff[0x01] = (top);
		// With no children the extremes stay unchanged, so width and height become 0 while left
		// and top stay at Integer.MAX_VALUE.
		outputBuff[0x02] = (left == Integer.MAX_VALUE && right == Integer.MIN_VALUE) ?
			0x0000 : right - left; /* width  */
		outputBuff[0x03] = (top == Integer.MAX_VALUE && bottom == Integer.MIN_VALUE) ?
			0x0000 : bottom - top; /* height */
	}

	/**
	 * Each part's own flip bits are XORed with the requested ones; mask 0x02 or 0x01 then mirrors
	 * x or y about the origin, so x 5 with width 10 becomes -15.
	 */
	private void altBounds(int index, int flipCoords, int[] outputBuff)
	{
		int idx, offx, offy, edge, left, top, right, bottom;
		idx = this.modelMeta[index] >>> 16;
		edge = idx + (this.modelMeta[index] & 0xff);
		left = top = Integer.MAX_VALUE;
		right = bottom = Integer.MIN_VALUE;
		while (idx < edge)
		{
			int flip = this.modelCoords[idx++] ^ flipCoords, idx0 = flip >>> 22;
			Glyph part = this.parts[idx0];
			offx = part.offsetX + (flip << 10 >> 22);
			offy = part.offsetY + (flip << 20 >> 22);
			if ((flip & 0x02) != 0)
				offx = -(offx + part.width);
			if ((flip & 0x01) != 0)
				offy = -(offy + part.height);
			left = Math.min(left, offx);
			top = Math.min(top, offy);
			right =  Math.max(right, offx + part.width);
			bottom = Math.max(bottom, offy + part.height);
		}
		outputBuff[0x00] = (left);
		outputBuff[0x01] = (top);
		outputBuff[0x02] = (left == Integer.MAX_VALUE && right == Integer.MIN_VALUE) ?
			0x0000 : right - left; /* width  */
		outputBuff[0x03] = (top == Integer.MAX_VALUE && bottom == Integer.MIN_VALUE) ?
			0x0000 : bottom - top; /* height */
	}

	/**
	 * Fills the caller's Shape objects with a model's rectangles and returns how many it filled,
	 * stopping at the array's length; with forIdx of 0 or more, only shapes whose material matches
	 * forIdx are kept.
	 */
	public final int fillSlots(int partIndex, int flipCoords,
		Shape[] outputBuff, int forIdx)
	{
		int idx, offx, offy, coffx, coffy, type, edge, count, flip;
		char infoBits, materialN;
		boolean reflectSlt;
		idx = this.modelOffsets[partIndex];
		edge = idx + (this.modelMeta[partIndex] >> 8 & 0x00ff);
		count = 0;
		while (idx < edge && count < outputBuff.length)
		{
			type = this.shapeCenters[idx];
			// Unpacks a signed 11-bit x from bits 21 to 31, a signed 11-bit y from bits 10 to 20
			// and a 10-bit width from the low bits; the flag char holds height from bit 6 up,
			// material in bits 0 to 4 and the reflect bit 5.
			offx = type >> 21;
			offy = type << 11 >> 21;
			coffx = type & 0x3ff;
			infoBits = this.shapeColors[idx];
			coffy = infoBits >> 6;
			materialN = (char)(infoBits & 0x1f);
			reflectSlt = (infoBits & 0x20) != 0;
			idx++;
			if (forIdx >= 0 && (materialN != forIdx))
				continue; /* skip shapes of other materials */
			Shape shape;

			/* transforming coords */
			if (flipCoords != 0)
			{
				// Flag 4 swaps the axes, so width and height trade places and adjustX and adjustY
				// take from the other coordinate.
				if ((flipCoords & 4) != 0)
				{
					shape = outputBuff[count];
					shape.x = adjustX(offx, offy, coffx, coffy, flipCoords);
					shape.y = adjustY(offx, offy, coffx, coffy, flipCoords);
					shape.width = coffy;
					shape.height = coffx;
				}
				else
				{
					shape = outputBuff[count];
					flip = flipCoords;
					shape.x = (flip & 0x02) == 0 ? offx : -(offx + coffx);
					shape.y = (flip & 0x01) == 0 ? offy : -(offy + coffy);
					shape.width = coffx;
					shape.height = coffy;
				}
			}
			else
			{
				shape = outputBuff[count];
				shape.x = offx;
				shape.y = offy;
				shape.width = coffx;
				shape.height = coffy;
			}
			outputBuff[count].type = reflectSlt ? (char)4 : (char)3;
			count++;
		}
		return count;
	}

	private int modelsCount()
	{
		return this.modelMeta.length;
	}

	private int childCount(int index)
	{
		return this.partOffsets[index] & 0x03ff;
	}

	/**
	 * Without flag 4, flag 2 mirrors x to -(x+w); with flag 4 the result comes from y, mirrored by
	 * flag 1. E.g. x 5, w 10, flag 2 gives -15.
	 */
	private static int adjustX(int sptX, int sptY, int sptW, int sptH,
		int flipCoords)
	{
		return (flipCoords & 4) != 0 ? (flipCoords & 1) == 0 ? (sptY) : -(sptY + sptH) :
					(flipCoords & 2) == 0 ? (sptX) : -(sptX + sptW);
	}

	private static int adjustY(int sptX, int sptY, int sptW, int sptH,
		int flipCoords)
	{
		return (flipCoords & 4) != 0 ? (flipCoords & 2) == 0 ? (sptX) : -(sptX + sptW) :
					(flipCoords & 1) == 0 ? (sptY) : -(sptY + sptH);
	}

	public final void paint(Graphics g, int partIndex, int x, int y, int flipCoords)
	{
		int idx, offx, offy, edge, flip;
		Glyph part;
		if (partIndex < 0)
		{
			/* a frame of getFrame (~index): its referenced frames at their offsets, as bounds measures them */
			idx = this.partOffsets[~partIndex] >>> 16;
			edge = idx + this.childCount(~partIndex);
			while (idx < edge)
			{
				flip = this.partIndices[idx++];
				offx = flip << 10 >> 22;
				offy = flip << 20 >> 22;
				this.paint(g, flip >>> 22, x + adjustX(offx, offy, 0, 0, flipCoords), y + adjustY(offx, offy, 0, 0, flipCoords), flipCoords);
			}
			return;
		}
		idx = this.modelMeta[partIndex] >>> 16;
		edge = idx + (this.modelMeta[partIndex] & 0xff);
		while (idx < edge)
		{
			flip = this.modelCoords[idx++];
			offx = (flip << 10 >> 22);
			offy = (flip << 20 >> 22);
			part = parts[flip >>> 22];
			// Shifts the shared Glyph by this entry's offset only for the draw and then undoes the
			// shift, so the glyph keeps its base offsets.
			part.offsetX += offx;
			part.offsetY += offy;
			/* rendering */
			part.draw(g, x, y, flip & 0x03 ^ flipCoords);
			/* restoring initial position */
			part.offsetX -= offx;
			part.offsetY -= offy;
		}
	}

	/**
	 * Reads the sections in a fixed order the resource must match: composites and their entries,
	 * models with flip bits and entries, shape counts, shape geometry, then step durations. Any
	 * exception stops decoding early, and the partly filled set is still returned.
	 */
	public static SpriteSet load(int id)
	{
		SpriteSet set = new SpriteSet();
		try
		{
			input = SpriteLoader.openStream(id);
			int modelsCount, seqCount, seqMetaCount;
			int i, value = 0, bitsLeft;
			/* header byte, ignored */
			input.read();
			/* parts count reading */
			modelsCount = input.readChar();
			set.partOffsets = new int[modelsCount];
			seqMetaCount = setOffsets(set.partOffsets);
			for (i = 0; i < modelsCount; i++) 
				set.partOffsets[i] |= (readSigned() & 0x0000003f) << 10;
			/* part entries reading */
			set.partMeta = new byte[seqMetaCount];
			set.partIndices = new int[seqMetaCount];
			for (i = 0; i < seqMetaCount; i++)
			{
				value = readCompact();
				set.partMeta[i] = (byte)value;
				// Keeps the low byte in partMeta and the rest in the low bits of partIndices
				// before readPacked ORs in the index and offsets.
				set.partIndices[i] = value >> 8;
			}
			readPacked(set.partIndices);
			/* models count reading */
			int mCount = input.readChar();
			set.modelOffsets = new char[mCount];
			set.modelMeta = new int[mCount];
			seqCount = setOffsets(set.modelMeta);
			/* model flip flags, two bits each */
			set.modelCoords = new int[seqCount];
			bitsLeft = 0;
			for (i = 0; i < seqCount; i++)
			{
				// Each compact value gives four 2-bit flags, high bits first: 0x93 gives 2, 1, 0,
				// 3.
				if (bitsLeft == 0)
				{
					value = readCompact();
					bitsLeft = 8;
				}
				bitsLeft -= 2;
				set.modelCoords[i] = 3 & value >> bitsLeft;
			}
			readPacked(set.modelCoords);

			/* shape counts per model reading */
			modelsCount = 0;
			for (i = 0; i < mCount; i++)
			{
				value = readCompact();
				// The shape count goes into bits 8 to 15, which fillSlots reads back, while
				// modelOffsets keeps the running start in the shape arrays.
				set.modelMeta[i] |= (value) << 8;
				set.modelOffsets[i] = (char)modelsCount;
				modelsCount += value;
			}
			/* shape coordinates reading */
			set.shapeCenters = new int[modelsCount];
			set.shapeColors = new char[modelsCount];
			for (i = 0; i < modelsCount; i++)
				set.shapeCenters[i] = readSigned() << 21;
			for (i = 0; i < modelsCount; i++)
				set.shapeCenters[i] |= readSigned() << 21 >>> 11;
			for (i = 0; i < modelsCount; i++)
				set.shapeCenters[i] |= readCompact();
			/* shape heights reading */
			for (i = 0; i < modelsCount; i++)
				set.shapeColors[i] = (char)(readCompact() << 6);
			/* shape flags reading */
			for (i = 0; i < modelsCount; i++)
				set.shapeColors[i] |= readCompact();
			/* info table reading */
			mCount = input.readChar();
			set.stepDurations = new char[mCount];
			for (i = 0; i < mCount; i++)
				set.stepDurations[i] = (char)readCompact();
		}
		catch (Exception e)
		{
		}
		input = null;
		return set;
	}

	private static DataInputStream input;

	/*reading*/
	private static int readCompact() throws Exception
	{
		int i;
		/* 0xff marks a two-byte value */
		if ((i = input.read()) == 0xff)
		{
			i = input.readChar();
		}
		return i;
	}

	private static int readSigned() throws Exception 
	{
		byte i;
		/* 0x80 marks a short value */
		if ((i = input.readByte()) == (byte)0x80) 
			return input.readShort();
		return i;
	}

	/**
	 * E.g. lengths 3 then 2 give entries 0<<16|3 and 3<<16|2 and return 5, the total that sizes
	 * the entry arrays.
	 */
	private static int setOffsets(int[] offsets) throws Exception
	{
		int offset, i, length;
		offset = i = length = 0;
		/* each entry: start << 16 | length */
		while (i < offsets.length)
		{
			length = readCompact();
			offsets[i++] = (offset << 16) | length;
			offset += length;
		}
		return offset;
	}

	private static void readPacked(int[] arr) throws Exception
	{
		int count, i;
		// Reads the whole array three times: all indices, then all x offsets, then all y offsets,
		// each ORed into its own bit range.
		count = arr.length;
		i = 0;
		while (i < count)
			arr[i++] |= (readCompact() << 22);
		i = 0;
		while (i < count)
			arr[i++] |= (readSigned() << 22 >>> 10);
		i = 0;
		while (i < count)
			arr[i++] |= (readSigned() << 22 >>> 20);
	}
}
