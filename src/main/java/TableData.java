/**
 * Two constant tables built once when the interface is initialized: paramTables holds two rows of
 * nine ints and byteTables two rows of two bytes.
 */
public interface TableData
{
   int[][] paramTables = buildParamTables();
   byte[][] byteTables = buildByteTables();

   static int[][] buildParamTables()
   {
      int[][] t = new int[2][];

      // The two rows differ only in entries 0, 2, 4 and 6.
      int[] s0 = new int[9];
      s0[0] = -8;
      s0[1] = 0;
      s0[2] = 0;
      s0[3] = 0;
      s0[4] = 88;
      s0[5] = 128;
      s0[6] = 180;
      s0[7] = 53;
      s0[8] = 64;
      t[0] = s0;

      int[] s1 = new int[9];
      s1[0] = 8;
      s1[1] = 0;
      s1[2] = 1;
      s1[3] = 0;
      s1[4] = 18;
      s1[5] = 128;
      s1[6] = 0;
      s1[7] = 53;
      s1[8] = 64;
      t[1] = s1;

      return t;
   }

   static byte[][] buildByteTables()
   {
      byte[][] t = new byte[2][];

      byte[] s0 = new byte[2];
      s0[0] = 11;
      s0[1] = 0;
      t[0] = s0;

      byte[] s1 = new byte[2];
      s1[0] = 11;
      s1[1] = 0;
      t[1] = s1;

      return t;
   }
}
