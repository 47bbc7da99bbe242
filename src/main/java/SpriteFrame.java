/*
 * Fixed bounds for one frame of a SpriteSet. Bounds queries flip the box for mirroring transforms,
 * and drawing goes back to the sheet by frame index.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteFrame extends Drawable
{
   private final SpriteSet sheet;
   private final short index;
   
   public final short offsetX;
   public final short offsetY;
   public final short width;
   public final short height;
   
   public SpriteFrame(SpriteSet sheet, int index, int[] bounds)
   {
      this.sheet = sheet;
      this.index = (short)index;
      offsetX = (short)bounds[0];
      offsetY = (short)bounds[1];
      width = (short)bounds[2];
      height = (short)bounds[3];
   }
   
   public final int getX(int transform)
   {
      if((transform & 2) == 0)
      {
         return offsetX;
      }
      // Bit 1 mirrors: offsetX -3 with width 8 becomes -5, flipping the box around the origin.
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
   
   /**
    * The offset is passed through as the drawing position.
    */
   public final void draw(Graphics g, int offsetX, int offsetY, int t)
   {
      sheet.paint(g, index, offsetX, offsetY, t);
   }
}
