/**
 * Decodes one-, two- and three-byte UTF-8 sequences from a byte range and inserts each char into
 * the StringBuffer from strOffset on, after a fast loop over leading ASCII bytes. A lead byte
 * whose high nibble is 8 to 11 or 15 becomes '\0'.
 */
public final class Utf8Decoder
{
	public static void decode(byte[] bytes, int offset, int utfLength,
		StringBuffer strbuffer, int strOffset)
	{
		int i = 0;
		int c;
		while (i < utfLength && (c = bytes[offset + i] & 0xff) <= 0x7f)
		{
			i++;
			strbuffer.insert(strOffset++, (char)c);
		}
		while (i < utfLength)
		{
			char v;
			switch ((c = bytes[offset + i++] & 0xff) >> 4)
			{
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
					/* 0xxxxxxx */
					v = (char)c;
					break;
				case 12:
				case 13:
					/* 110x xxxx 10xx xxxx */
					v = (char)(((c & 0x1f) << 6) | ((bytes[offset + i++] & 0x3f) << 0));
					break;
				case 14:
					/* 1110 xxxx 10xx xxxx 10xx xxxx */
					v = (char)(((c & 0x0f) << 12) |
							((bytes[offset + i++] & 0x3f) << 6) |
							((bytes[offset + i++] & 0x3f) << 0));
					break;
				default:
					v = '\0';
					break;
			}
			strbuffer.insert(strOffset++, v);
		}
	}
}
