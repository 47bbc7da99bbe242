/*
 * Static helpers built around one ResourceBank made in the static initializer. Most methods just
 * forward to it. loadSpriteSheet parses a glyph table from a resource stream, and swapChunkBytes
 * exchanges bytes inside an encoded image buffer. flags, codes and values are allocated on the
 * first parse and reused by every later one. chunkOffset carries findChunkOffset's position over
 * to swapChunkBytes.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class SpriteLoader
{

    private static final ResourceBank store;
    public static boolean[] flags;
    public static byte[] codes;
    public static short[] values;
    private static char chunkKey;
    private static int chunkOffset;

    private SpriteLoader()
    {
    }

    public static Glyph[] loadSpriteSheet(int id) {
        return loadSpriteData(id, null);
    }

    private static Glyph[] loadSpriteData(int id, byte[] data)
    {
        return parseSpriteSheet(id, data, openStream(id), null);
    }

    private static Glyph[] parseSpriteSheet(int id, byte[] data, DataInputStream stream, DataInputStream extraStream)
    {
        try {
            // 读取2字节key，与 id 高位合并后交给 Glyph.assignImage
            chunkKey = (char) (stream.readChar() | id & 0xFC00);

            stream.readByte();

            // The stored length also counts the two chars read next, so the table holds length-4
            // bytes.
            byte[] tableData = new byte[stream.readShort() - 4];
            char fieldBits = stream.readChar();
            char header = stream.readChar();
            stream.readFully(tableData);
            if (flags == null) {
                flags = new boolean[20];
                codes = new byte[10];
                values = new short[10];
            }

            // The top four header bits go to flags[16..19]; the low 12 bits give the glyph count
            // (up to 4095).
            int mask = 32768;
            for (int index = 0; index < 4; index++) {
                flags[(16 + index)] = ((header & mask) != 0);
                mask >>= 1;
            }

            int count = header & 0xFFF;

            for (int index = 0; index < 16; index++) {
                // Inverted: a clear bit in fieldBits marks the flag true.
                flags[index] = (fieldBits >> index & 0x1) == 0;
            }

            // 每个字段的编码：0=不存在 1=单字节 2=双字节
            int flagIndex = 5;
            // Ten fields in groups of 2, 4 and 4, each group switched on by flags[0..2]; widths
            // come from flags[5] onward, used only by groups that are on. With groups 0 and 2 on,
            // fields 0-1 use flags[5..6], fields 6-9 use flags[7..10], and fields 2-5 are absent.
            int codeIndex = 0;
            for (int group = 0; group < 3; group++) {
                for (int member = 0; member < (group == 0 ? 2 : 4); member++) {
                    codes[(codeIndex++)] = (flags[group] ? flags[(flagIndex++)] ? (byte) 2 : (byte) 1 : (byte) 0);
                }
            }

            Glyph[] glyphs = new Glyph[count];

            for (int index = 0; index < count; index++) {
                glyphs[index] = new Glyph();
            }

            // Glyph.assignImage runs before any field values are loaded.
            Glyph.assignImage(glyphs, chunkKey, data);

            // 数据按字段分列存放，每列依次保存所有 glyph 的该字段
            for (int index = 0; index < count; index++) {
                // Columnar layout: a field reads at offset + index<<shift, and offset then jumps
                // to the end of that column. With count 3, a one-byte field at 10 and index 1, it
                // reads byte 11 and the next column starts at 13.
                int offset = 0;

                for (int field = 0; field < values.length; field++) {
                    int value = 0;
                    int shift;
                    if ((shift = codes[field] - 1) >= 0) {
                        int position = offset + (index << shift);
                        if (shift == 0) {
                            value = tableData[position];
                            // One-byte fields 0, 1, 6 and 7 stay signed (-128..127); the rest are
                            // masked to 0..255. Two-byte fields are big-endian.
                            if ((field > 1) && (field != 6) && (field != 7)) {
                                value &= 255;
                            }
                        } else {
                            value = (tableData[position] & 0xFF) << 8 | tableData[(position + 1)] & 0xFF;
                        }
                        offset = position + (count - index << shift);
                    }
                    // The same values array is filled and passed to load for every glyph.
                    values[field] = (short) value;
                }
                glyphs[index].load(values);
            }
            return glyphs;
        } catch (Exception e) {
        }
        // Any exception while reading ends up here as null.
        return null;
    }

    public static Image createImage(byte[] imageData, int imageOffset, int dataLen) {
        return Image.createImage(imageData, imageOffset, dataLen);
    }

    public static Image getImage(int id) {
        return loadImage(id, null);
    }

    public static Image loadImage(int id, byte[] data) {
        return store.createImage(id, data);
    }

    public static void swapChunkBytes(byte[] source, int offset, byte[] replacement) {
        if (replacement != null) {
            DataInputStream dataInputStream = newStream(source, offset, source.length - offset);
            try {
                // The bytes are exchanged, not copied, so replacement ends up holding the old
                // bytes and a second call with it puts them back.
                if (findChunkOffset(dataInputStream) != -1) {
                    int n1 = 0;
                    for (int n2 = offset + chunkOffset; n1 < replacement.length; ) {
                        byte tmp = source[n2];
                        source[(n2++)] = replacement[n1];
                        replacement[(n1++)] = tmp;
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    // 遍历 PNG 数据块：找到 PLTE 时返回其长度，遇到 IEND 则返回 -1
    private static int findChunkOffset(DataInputStream input)
    throws IOException
    {
        // chunkOffset counts bytes from the stream start to the current chunk's data. Example: a
        // first chunk of length 13 gives 8+8 = 16, skipping it adds 17 to make 33, and a matching
        // chunk after it has data at 41.
        input.skipBytes(8);
        int result = -1;
        chunkOffset = 8;
        while (true) {
            int length = input.readInt();
            int type = input.readInt();
            chunkOffset += 8;
            // A stream that ends before either type is found throws EOFException, which
            // swapChunkBytes catches.
            if (1347179589 == type) {
                result = length;
                break;
            }
            if (1229278788 == type) {
                break;
            }
            // Skips the chunk data plus 4 more bytes.
            input.skipBytes(length + 4);
            chunkOffset += length + 4;
        }

        return result;
    }

    public static byte[] loadBytes(int id) {
        return store.readBytes(id);
    }

    public static DataInputStream openStream(int id) {
        DataInputStream dataInputStream;
        // mark is called only when the stream supports it.
        if ((dataInputStream = store.openStream(id)).markSupported()) {
            dataInputStream.mark(0);
        }
        return dataInputStream;
    }

    public static byte getFlag(int id) {
        return store.getFlag(id);
    }

    public static int getSize(int id) {
        return store.getSize(id);
    }

    public static boolean loadBank(DataInputStream input) {
        return store.load(input, 0);
    }

    public static void release() {
        store.reset();
    }

    public static SpriteSet loadSpriteSet(int id) {
        return SpriteSet.load(id);
    }

    public static DataInputStream newStream(byte[] data, int offset, int length) {
        return new DataInputStream(new ByteArrayInputStream(data, offset, length));
    }

    static {
        store = new ResourceBank();
    }

}
