/*
 * One character image: a region of a shared Image plus placement offsets and text metrics. load
 * fills the fields from a ten-short record, and draw blits the region with Graphics.drawRegion.
 * For a mirroring transform the box is flipped around the pen position.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Glyph extends Drawable
{
   public short offsetX;
   public short offsetY;
   public short width;
   public short height;
   public short prefixX;
   public short prefixY;
   public short advance;
   public short metric;
   public short srcX;
   public short srcY;
   public Image image;
   
   public final int getX(int transform)
   {
      // Bit 1 mirrors horizontally: a box at offsetX 2 with width 5 moves to -7.
      if((transform & 2) == 0)
      {
         return offsetX;
      }
      return -(offsetX + width);
   }
   
   public final int getY(int transform)
   {
      if((transform & 1) == 0)
      {
         return offsetY;
      }
      return -(offsetY + height);
   }
   
   public final int getWidth(int transform)
   {
      return width;
   }
   
   public final int getHeight(int transform)
   {
      return height;
   }
   
   public final void draw(Graphics g, int offsetX, int offsetY, int transform)
   {
      int x = offsetX;
      if((transform & 2) == 0)
      {
         x += this.offsetX;
      }
      else
      {
         x += -(this.offsetX + width);
      }
      
      int y = offsetY;
      if((transform & 1) == 0)
      {
         y += this.offsetY;
      }
      else
      {
         y += -(this.offsetY + height);
      }
      
      int w = width;
      int h = height;
      int sx = srcX;
      int sy = srcY;
      
      // Empty or negative-size regions draw nothing.
      if(w <= 0 || h <= 0)
      {
         return;
      }
      
      g.drawRegion(image, sx, sy, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
   }
   
   /**
    * Decodes the image once and gives the same Image to every glyph in the array.
    */
   public static void assignImage(Glyph[] gArr, int idx, byte[] data)
   {
      Image img = SpriteLoader.loadImage(idx, data);
      
      for(int i = 0; i < gArr.length; i++)
      {
         gArr[i].image = img;
      }
   }
   
   public final void load(short[] data)
   {
      offsetX = data[0];
      offsetY = data[1];
      srcX = data[2];
      srcY = data[3];
      width = data[4];
      height = data[5];
      prefixX = data[6];
      prefixY = data[7];
      // The top bit of the stored advance is dropped.
      advance = (short)(data[8] & 0x7FFF);
      metric = data[9];
   }
}
