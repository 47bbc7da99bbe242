/*
 * A rectangle or circle used for hit tests and simple drawing. intersects handles
 * rectangle-rectangle, circle-rectangle and circle-circle pairs, where type 3 is a rectangle and a
 * circle's diameter is its width, with its box's top-left at x, y. paint draws type 4 as an
 * ellipse and every other type as a rectangle, filled or outlined, optionally in its own color.
 */
import javax.microedition.lcdui.Graphics;

public final class Shape extends Drawable
{
   public int x;
   public int y;
   public int width;
   public int height;
   public int type;
   public boolean filled;
   public boolean useColor;
   public int color;
   
   static
   {
      new Shape();
   }
   
   public Shape()
   {
      // New shapes are rectangles.
      type = 3;
   }
   
   // Type 3 is a rectangle, any other type is treated as a circle of diameter width.
   public final boolean intersects(Shape obj)
   {
      if(type == 3)
      {
         if(obj.type == 3)
         {
            // Edges that only touch do not overlap, and a zero or negative size never intersects.
            if(obj.width + obj.x <= x ||
               obj.height + obj.y <= y ||
               x + width <= obj.x ||
               y + height <= obj.y ||
               obj.width <= 0 ||
               obj.height <= 0 ||
               width <= 0 ||
               height <= 0)
            {
               return false;
            }
            return true;
         }
         
         // The circle's center is its box's top-left plus the radius width >> 1, so an odd width
         // loses half a pixel.
         int radius = obj.width >> 1;
         return circleRectOverlap(obj.x + radius, obj.y + radius, radius, this);
      }
      
      if(obj.type == 3)
      {
         int radius = width >> 1;
         return circleRectOverlap(x + radius, y + radius, radius, obj);
      }
      
      int radius = width >> 1;
      int cx = x + radius;
      int cy = y + radius;
      int otherRadius = obj.width >> 1;
      int ox = obj.x + otherRadius;
      int oy = obj.y + otherRadius;
      return circlesOverlap(cx, cy, radius, ox, oy, otherRadius);
   }
   
   public final String toString()
   {
      return new StringBuffer("x,y:").append(x).append(",").append(y)
                                     .append(", WxH:").append(width).append(",").append(height)
                                     .toString();
   }
   
   /**
    * Shifts the box for this draw only; the transform is ignored.
    */
   public final void draw(Graphics g, int i, int j, int t)
   {
      x += i;
      y += j;
      paint(g);
      x -= i;
      y -= j;
   }
   
   private void paint(Graphics g)
   {
      if(width <= 0 || height <= 0)
      {
         return;
      }
      
      int oldColor = 0;
      if(useColor)
      {
         oldColor = g.getColor();
         g.setColor(color);
      }
      
      if(type == 4)
      {
         if(filled)
         {
            g.fillArc(x, y, width - 1, height - 1, 0, 360);
         }
         else
         {
            g.drawArc(x, y, width - 1, height - 1, 0, 360);
         }
      }
      else
      {
         if(filled)
         {
            g.fillRect(x, y, width, height);
         }
         else
         {
            // MIDP drawRect covers width + 1 by height + 1 pixels, hence the -1 to stay inside the
            // box; the arc calls above use the same reduced size.
            g.drawRect(x, y, width - 1, height - 1);
         }
      }
      
      if(useColor)
      {
         g.setColor(oldColor);
      }
   }
   
   public final int getX(int transform)
   {
      return x;
   }
   
   public final int getY(int transform)
   {
      return y;
   }
   
   public final int getWidth(int transform)
   {
      return width;
   }
   
   public final int getHeight(int transform)
   {
      return height;
   }
   
   private static boolean circlesOverlap(int x1, int y1, int r1, int x2, int y2, int r2)
   {
      int dx = x1 - x2;
      int dy = y1 - y2;
      int distSq = dx * dx + dy * dy;
      int radiiSum = r1 + r2;
      
      // Touching circles count: radii 5 and 5 at distance 10 give 100 <= 100.
      if(distSq <= radiiSum * radiiSum)
      {
         return true;
      }
      
      return false;
   }
   
   /**
    * Compares the center gap on each axis with half-size plus radius, then checks the nearest
    * corner. For a 10x10 rect at 0,0 and radius 5, a center at 13,13 is 8 away on each axis, past
    * both sides, but the corner gap 3,3 gives 18 <= 25, so it overlaps.
    */
   private static boolean circleRectOverlap(int cx, int cy, int radius, Shape rect)
   {
      int halfW = rect.width >> 1;
      int halfH = rect.height >> 1;
      int centerX = rect.x + halfW;
      int centerY = rect.y + halfH;
      
      int dx = Math.abs(cx - centerX);
      int dy = Math.abs(cy - centerY);
      
      if(dx > halfW + radius)
      {
         return false;
      }
      
      if(dy > halfH + radius)
      {
         return false;
      }
      
      if(dx <= halfW)
      {
         return true;
      }
      
      if(dy <= halfH)
      {
         return true;
      }
      
      int cornerDx = dx - halfW;
      int cornerDy = dy - halfH;
      int cornerDist = cornerDx * cornerDx + cornerDy * cornerDy;
      
      if(cornerDist <= radius * radius)
      {
         return true;
      }
      
      return false;
   }
}
