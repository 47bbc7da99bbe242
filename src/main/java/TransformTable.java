/**
 * Declares a constant table of twelve rows of four bytes each, whose entries are 0 to 3 or -1.
 */
public interface TransformTable
{
	static final byte[][] transforms = new byte[][]
	{
		new byte[] {-1, -1, 0x02, 0x03},
		new byte[] {0x00, 0x01, -1, -1},
		new byte[] {0x03, -1, 0x01, -1},
		new byte[] {0x02, -1, -1, 0x01},
		new byte[] {-1, 0x03, 0x00, -1},
		new byte[] {-1, 0x02, -1, 0x00},
		new byte[] {-1, -1, 0x02, 0x03},
		new byte[] {0x00, 0x01, -1, -1},
		new byte[] {-1, -1, 0x02, 0x03},
		new byte[] {0x00, 0x01, -1, -1},
		new byte[] {-1, -1, -1, -1},
		new byte[] {-1, -1, -1, -1}
	};
}
