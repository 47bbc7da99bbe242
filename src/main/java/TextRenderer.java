/*
 * Measures and draws text from a glyph array or, when none is set, from a plain medium system
 * Font. Glyphs are found by binary search on the character code held in prefixX, which setGlyphs
 * decodes once from deltas. Font-wide values live in the metric of fixed glyphs: 0 height, 1
 * baseline, 2 advance for missing characters, 6 choice of width measure. drawString copies text
 * into a static char buffer shared by all instances, works out the anchor shift and then places
 * glyphs left to right by their advances.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer
{
   private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
   private boolean overrideColor;
   private int textColor;
   private Glyph[] glyphs;
   private IntMap glyphMap;
   
   private static char[] charBuf;
   
   // A metric of 255 in glyph 3 marks delta-encoded character codes that are expanded once here.
   public final void setGlyphs(Glyph[] g)
   {
      glyphs = g;
      // Clearing the marker keeps the decoding from running twice on the same array; reading glyph
      // 6 later means the array needs at least seven entries.
      if(glyphs != null && g[3].metric == 255)
      {
         g[3].metric = 0;
         
         short sum = 0;
         for(int i = 0; i < glyphs.length; i++)
         {
            Glyph gl = glyphs[i];
            // Stored offsetX and offsetY hold the code step as high and low bytes, added to a
            // running sum. The real offsets come from prefixX/prefixY, and prefixX then holds the
            // code: steps (0, 65) then (0, 1) give codes 65 and 66.
            sum += (gl.offsetX << 8) + (gl.offsetY & 0xFF);
            gl.offsetX = gl.prefixX;
            gl.offsetY = gl.prefixY;
            gl.prefixX = sum;
         }
      }
   }
   
   private Glyph findGlyph(char ch)
   {
      Glyph result = null;
      
      if(glyphs != null)
      {
         if(glyphMap != null)
         {
            result = (Glyph)glyphMap.get(ch);
         }
         
         if(result == null)
         {
            // The glyphs must be sorted by ascending code; a character absent from the array
            // yields null.
            int lo = 0;
            int hi = glyphs.length - 1;
            
            while(lo <= hi)
            {
               int mid = (lo + hi) >> 1;
               char code = (char)glyphs[mid].prefixX;
               
               if(code < ch)
               {
                  lo = mid + 1;
               }
               else if(code <= ch)
               {
                  return glyphs[mid];
               }
               else
               {
                  hi = mid - 1;
               }
            }
         }
      }
      
      return result;
   }
   
   private int getBaselinePosition()
   {
      int result = 0;
      if(glyphs != null)
      {
         result = glyphs[1].metric;
      }
      else if(font != null)
      {
         result = font.getBaselinePosition();
      }
      return result;
   }
   
   private boolean hasSpacing()
   {
      return getSpacing() != 0;
   }
   
   private int getSpacing()
   {
      short result = 0;
      if(glyphs != null)
      {
         result = glyphs[6].metric;
      }
      return result;
   }
   
   public final int getHeight()
   {
      int result = 0;
      if(glyphs != null)
      {
         result = glyphs[0].metric;
      }
      else if(font != null)
      {
         result = font.getHeight();
      }
      return result;
   }
   
   public final int charWidth(char ch)
   {
      // Uses the shared charBuf, so it overwrites text copied there by earlier calls.
      ensureCharBuf(1);
      charBuf[0] = ch;
      return measureChars(charBuf, 0, 1);
   }
   
   private int measureChars(char[] chars, int off, int len)
   {
      int result = 0;
      
      if(glyphs != null)
      {
         int end = off + len;
         for(int i = off; i < end; i++)
         {
            Glyph g = findGlyph(chars[i]);
            // Missing characters take the advance stored in glyph 2's metric.
            result += (g != null) ? g.advance : glyphs[2].metric;
         }
      }
      else if(len != 0 && font != null)
      {
         result = font.charsWidth(chars, off, len);
      }
      
      return result;
   }
   
   private int leftBearing(char[] chars, int off)
   {
      short result = 0;
      if(glyphs != null && off < chars.length)
      {
         Glyph g = findGlyph(chars[off]);
         if(g != null)
         {
            result = g.offsetX;
         }
      }
      return result;
   }
   
   // Width up to the right edge of the last glyph's image rather than its advance.
   private int measureSpaced(char[] chars, int off, int len, int bearing)
   {
      // The result is the right edge of the last found glyph's image, pen + offsetX + width, and a
      // negative first-glyph bearing adds its overhang. Advance 6 then offsetX 1 with width 5
      // gives 12, and bearing -2 makes 14. Without glyphs the font width is used.
      if(glyphs != null)
      {
         int end = off + len;
         int result = 0;
         int pen = 0;
         
         for(int i = off; i < end; i++)
         {
            Glyph g = findGlyph(chars[i]);
            if(g != null)
            {
               result = pen + g.offsetX + g.width;
               pen += g.advance;
            }
            else
            {
               pen += glyphs[2].metric;
            }
         }
         
         if(bearing < 0)
         {
            result -= bearing;
         }
         
         return result;
      }
      else
      {
         return measureChars(chars, off, len);
      }
   }
   
   public final void drawString(Graphics g, String str, int x, int y, int anchor)
   {
      int len = str.length();
      copyChars(str, 0, len);
      drawChars(g, charBuf, 0, len, x, y, anchor);
   }
   
   private void drawChars(Graphics g, char[] chars, int off, int len, int x, int y, int anchor)
   {
      // BASELINE and BOTTOM move y to the top edge, since glyphs and the font are both drawn from
      // the top-left.
      if((anchor & Graphics.BASELINE) != 0)
      {
         y -= getBaselinePosition();
      }
      else if((anchor & Graphics.BOTTOM) != 0)
      {
         y -= getHeight();
      }
      
      if((anchor & (Graphics.HCENTER | Graphics.RIGHT)) != 0)
      {
         int offset = leftBearing(chars, off);
         // A nonzero glyph 6 metric measures by summed advances, otherwise by image extent.
         int width = hasSpacing() ? measureChars(chars, off, len) : measureSpaced(chars, off, len, offset);
         // HCENTER has bit 0 set, so it halves the width, while RIGHT shifts by the full width:
         // width 40 centered moves x left by 20.
         x -= width >> (anchor & 1);
      }
      
      if(glyphs != null)
      {
         int end = off + len;
         for(int i = off; i < end; i++)
         {
            Glyph gl = findGlyph(chars[i]);
            if(gl != null)
            {
               // Glyphs are drawn untransformed, and the pen moves by each advance.
               gl.draw(g, x, y, 0);
               x += gl.advance;
            }
            else
            {
               x += glyphs[2].metric;
            }
         }
      }
      else if(len != 0 && font != null)
      {
         if(g.getFont() != font)
         {
            g.setFont(font);
         }
         
         int oldColor = 0;
         
         // Colors are compared as 24-bit RGB, and setColor runs only when they differ, both to
         // apply and to restore.
         if(overrideColor)
         {
            oldColor = g.getColor() & 0xFFFFFF;
            if(oldColor != textColor)
            {
               g.setColor(textColor);
            }
         }
         
         g.drawChars(chars, off, len, x, y, Graphics.TOP | Graphics.LEFT);
         
         if(overrideColor && oldColor != textColor)
         {
            g.setColor(oldColor);
         }
      }
   }
   
   private static void ensureCharBuf(int len)
   {
      // Grows to exactly len when too small and never shrinks.
      if(charBuf == null || charBuf.length < len)
      {
         charBuf = new char[len];
      }
   }
   
   private void copyChars(String str, int off, int len)
   {
      ensureCharBuf(len);
      str.getChars(off, off + len, charBuf, 0);
   }
}
