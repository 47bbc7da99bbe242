/**
 * Integer fixed-point arithmetic in 20.12 format, where 4096 is 1.0. Multiply and divide widen to
 * long. The square root runs Newton steps on divFixed, and atanFixed maps its input to a sine and
 * feeds it to the polynomial asinFixed.
 */
public final class FixedMath
{
   private static int[] thresholds = {4096, 11134, 30266, 82270, 223636};

   // Parses a decimal string into a 20.12 fixed-point value (up to four fractional digits).
   public static int parseFixed(String s)
   {
      int i = 0;
      if(s.charAt(0) == '-')
      {
         i = 1;
      }
      
      // With no point, "-1" stays, and the +1 below turns it into a zero fraction. With a point,
      // the digits are padded or cut to four: "1.5" gives 4096 + (5001 << 12) / 10000 = 4096 +
      // 2048 = 6144.
      String sDec = "-1";
      int pointIndex = s.indexOf('.');
      if(pointIndex >= 0)
      {
         sDec = s.substring(pointIndex + 1, s.length());
         while(sDec.length() < 4)
         {
            sDec = new StringBuffer( String.valueOf(sDec) ).append("0").toString();
         }
         if(sDec.length() > 4)
         {
            sDec = sDec.substring(0, 4);
         }
      }
      else
      {
         pointIndex = s.length();
      }
      
      int value = 0;
      // A leading point or "-." leaves the integer part at 0.
      if(i != pointIndex)
      {
         value = Integer.parseInt( s.substring(i, pointIndex) );
      }
      
      value <<= 12;
      value += ((Integer.parseInt(sDec) + 1) << 12) / 10000;
      if(i == 1)
      {
         value = -value;
      }
      
      return value;
   }
   
   public static int mulFixed(int a, int b)
   {
      return (int)(((long)a * (long)b) >> 12);
   }
   
   public static int divFixed(int a, int b)
   {
      int ret = 0;
      if(b != 0)
      {
         // Shifting left 24 and then right 12 keeps extra quotient bits: divFixed(4096, 8192) is
         // 2048, i.e. 0.5. A zero divisor gives 0.
         ret = (int)(((long)a << 24) / (long)b >> 12);
      }
      return ret;
   }
   
   private static int abs(int x)
   {
      if(x < 0)
      {
         return -x;
      }
      
      return x;
   }
   
   // Newton iteration for the fixed-point square root.
   private static int sqrtIterate(int i, int j)
   {
      if(i < 0)
      {
         return 0;
      }
      
      if(i == 0)
      {
         return 0;
      }
      
      // Starts from (i + 1.0) / 2. For 4.0 (16384) the guess is 10240, then 8396, and it closes in
      // on 8192.
      int k = i + 4096 >> 1;
      
      for(int l = 0; l < j; l++)
      {
         k = k + divFixed(i, k) >> 1;
      }
      
      if(k < 0)
      {
         k = 0;
      }
      
      return k;
   }
   
   private static int sqrt(int i)
   {
      return sqrtIterate(i, 16);
   }
   
   // Polynomial approximation: asin(x) = pi/2 - sqrt(1 - x) * poly(x).
   private static int asinFixed(int x)
   {
      // Inputs outside [-1.0, 1.0] return 0. The sign is stripped and put back afterward, which
      // makes the result odd.
      if(abs(x) > 4096)
      {
         return 0;
      }
      
      int y = x < 0 ? 0x1 : 0x0;
      
      if(x < 0)
      {
         x = -x;
      }
      
      int i = 35;
      i = mulFixed(i, x) - 146;
      i = mulFixed(i, x) + 347;
      i = mulFixed(i, x) - 877;
      i = mulFixed(i, x) + 6434;
      
      int result = 6434 - mulFixed(sqrt(4096 - x), i);
      
      if(y != 0)
      {
         return -result;
      }
      
      return result;
   }
   
   // atan(x) = asin(x / sqrt(1 + x^2))
   public static int atanFixed(int i)
   {
      // mulFixed(i, i) must fit an int, so |i| must stay below about 724.0; the ratio i / sqrt(1 +
      // i^2) is the sine of the same angle.
      int root = sqrt(4096 + mulFixed(i, i));
      int sine = divFixed(i, root);
      return asinFixed(sine);
   }
}
