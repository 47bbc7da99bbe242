/*
 * Plays a timed sequence of steps from a SpriteSet and moves itself by each step's offset.
 * setFrame decodes a sequence's packed header and resets playback. advance then consumes elapsed
 * time, loops or stops according to the repeat count, and shifts posX/posY by the change in
 * offset, turned by the transform bits. paint draws the step that advance chose and clears the
 * priority kept between paints, so advance should run before each paint. Bounds queries go to a
 * SpriteFrame that is fetched lazily for frameIndex.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite extends Drawable
{
   public SpriteSet sheet;
   private SpriteFrame frame;
   /**
    * Stays -1 until setFrame picks a sequence; getFrame passes it to the sheet unchanged.
    */
   public short frameIndex = -1;
   private char frameCount;
   /**
    * Start of this sequence's entries in the sheet's partIndices and partMeta arrays.
    */
   private char dataOffset;
   /**
    * Time already spent in the current step; it can exceed that step's duration after advance
    * stops at a priority-3 step.
    */
   private char stepElapsed;
   public short sequenceIndex;
   /**
    * Step that paint shows. It can differ from sequenceIndex, the step being timed, when advance
    * passes several steps at once.
    */
   private short frameSlot;
   /**
    * Offset already applied to posX/posY, so each advance moves only by the change.
    */
   private short lastDx;
   private short lastDy;
   /**
    * Signed 6-bit count from the header: zero means finished, a positive n plays n passes, and a
    * negative value loops without counting down.
    */
   private byte repeatsLeft;
   /**
    * Highest step priority passed since the last paint.
    */
   private byte lastPriority;
   public byte transform;
   public short posX;
   public short posY;
   public short prevX;
   public short prevY;

   /**
    * Passes the shown step's frame id to the sheet's fillSlots and returns its result; with no
    * steps nothing is filled and 0 is returned.
    */
   private int collideFrame(int t, Shape[] shapes, int startIndex)
   {
      int collisions = 0;
      
      if(frameCount > 0)
      {
         int frameId = getFrameId();
         collisions = sheet.fillSlots(frameId, t, shapes, startIndex);
      }
      
      return collisions;
   }
   
   public final int collide(Shape[] shapes, int startIndex)
   {
      return collideFrame(transform, shapes, startIndex);
   }
   
   /**
    * Header bits are 0-9 step count, 10-15 signed repeat count and 16-31 data offset.
    * lastDx/lastDy are cleared after setSequenceIndex so the first advance applies step 0's full
    * offset.
    */
   public final void setFrame(int idx)
   {
      frameIndex = (short)idx;
      // Drops the cached SpriteFrame so getFrame refetches bounds for the new index.
      frame = null;
      int info = sheet.partOffsets[idx];
      frameCount = (char)(info & 0x3FF);
      dataOffset = (char)(info >>> 16);
      repeatsLeft = (byte)((info << 16) >> 26);
      setSequenceIndex(0);
      lastDx = 0;
      lastDy = 0;
   }
   
   /**
    * Time into the current pass: stepElapsed plus the durations of all earlier steps, each looked
    * up in stepDurations by the low 6 bits of its partMeta; earlier loops are not counted.
    */
   public final int getElapsed()
   {
      int result = stepElapsed;
      if(frameCount > 0)
      {
         int i = sequenceIndex;
         while(--i >= 0)
         {
            result += sheet.stepDurations[sheet.partMeta[dataOffset + i] & 0x3F];
         }
      }
      return result;
   }
   
   // Part refs pack the frame id in the top 10 bits and signed 10-bit x/y offsets below it.
   public final void setSequenceIndex(int idx)
   {
      // Resets timing, makes this step both timed and shown, and takes its priority from bits 6-7
      // of partMeta.
      int ref = sheet.partIndices[dataOffset + idx];
      int dx = (ref << 10) >> 22;
      int dy = (ref << 20) >> 22;
      stepElapsed = 0;
      lastDx = (short)dx;
      lastDy = (short)dy;
      sequenceIndex = (short)idx;
      frameSlot = sequenceIndex;
      lastPriority = (byte)((sheet.partMeta[dataOffset + frameSlot] >> 6) & 3);
   }
   
   public final boolean advance(int delta)
   {
      // When finished, prev is synced to pos so getDeltaX/getDeltaY report zero.
      if(repeatsLeft == 0)
      {
         prevX = posX;
         prevY = posY;
         return false;
      }
      
      if(frameCount == 0)
      {
         return false;
      }
      
      // From here delta counts from the start of the current step.
      delta += stepElapsed;
      int result = sequenceIndex;
      int ref;
      char duration;
      
      // Consume whole steps; the highest-priority step passed becomes the displayed one.
      while(delta >= (duration = sheet.stepDurations[sheet.partMeta[dataOffset + sequenceIndex] & 0x3F]))
      {
         delta -= duration;
         sequenceIndex++;
         
         // At the end of a pass with repeats left or a negative count, wrap to step 0 and subtract
         // the last step's offset from lastDx/lastDy, so the next pass starts where this one ended
         // and movement adds up across loops. On the final pass, hold the last step with its full
         // duration elapsed; repeatsLeft is then 0.
         if(sequenceIndex == frameCount)
         {
            if(repeatsLeft <= 0 || (--repeatsLeft != 0))
            {
               sequenceIndex = 0;
               ref = sheet.partIndices[dataOffset + frameCount - 1];
               lastDx -= (ref << 10) >> 22;
               lastDy -= (ref << 20) >> 22;
            }
            else
            {
               sequenceIndex--;
               delta = sheet.stepDurations[sheet.partMeta[dataOffset + sequenceIndex] & 0x3F];
               break;
            }
         }
         
         // Equal or higher priority replaces the shown step; lower priority is skipped until paint
         // resets lastPriority. Priority 3 also stops consuming time and leaves the rest in
         // stepElapsed.
         int priority = (sheet.partMeta[dataOffset + sequenceIndex] >> 6) & 3;
         if(lastPriority > priority)
         {
            continue;
         }
         
         lastPriority = (byte)priority;
         result = sequenceIndex;
         if(priority == 3)
         {
            break;
         }
      }
      
      ref = sheet.partIndices[dataOffset + sequenceIndex];
      int dx = (ref << 10) >> 22;
      int dy = (ref << 20) >> 22;
      
      // Interpolate the offset toward the next step when the step asks for it.
      if((ref & 3) > 0 && repeatsLeft != 0)
      {
         // There is no interpolation past the last step of the final pass. From the last step the
         // target is step 0 of the next pass, so its offset is taken relative to the current one.
         if(sequenceIndex + 1 != frameCount || repeatsLeft != 1)
         {
            int offX = 0;
            int offY = 0;
            int nextIdx = sequenceIndex + 1;
            
            if(sequenceIndex + 1 == frameCount)
            {
               offX = dx;
               offY = dy;
               nextIdx = 0;
            }
            
            int nextRef = sheet.partIndices[dataOffset + nextIdx];
            int nextX = offX + ((nextRef << 10) >> 22);
            int nextY = offY + ((nextRef << 20) >> 22);
            
            // alpha is the 12-bit fraction of the step elapsed: duration 10 and delta 5 give 2048,
            // so dx 4 heading to 8 becomes 6.
            int alpha = (delta << 12) / sheet.stepDurations[sheet.partMeta[dataOffset + sequenceIndex] & 0x3F];
            dx += ((nextX - dx) * alpha) >> 12;
            dy += ((nextY - dy) * alpha) >> 12;
         }
      }
      
      // Turns the absolute offset into a move since the last advance, then stores the absolute
      // offset back.
      dx -= lastDx;
      dy -= lastDy;
      
      stepElapsed = (char)delta;
      lastDx = (short)(dx + lastDx);
      lastDy = (short)(dy + lastDy);
      frameSlot = (short)result;
      prevX = posX;
      prevY = posY;
      
      // Bit 2 swaps axes. Before the swap, bit 1 negates x and bit 0 negates y, so transform 2
      // moves x by -dx, and transform 5 adds -dy to x and dx to y.
      if(transform == 0)
      {
         posX += dx;
         posY += dy;
      }
      else if((transform & 4) == 0)
      {
         posX += ((transform & 2) == 0) ? dx : -dx;
         posY += ((transform & 1) == 0) ? dy : -dy;
      }
      else
      {
         posX += ((transform & 1) == 0) ? dy : -dy;
         posY += ((transform & 2) == 0) ? dx : -dx;
      }
      
      // True while the sequence still has time to run.
      return (repeatsLeft != 0);
   }
   
   public final void paint(Graphics g)
   {
      if(sheet == null || frameCount == 0)
      {
         return;
      }
      
      int ref = sheet.partIndices[dataOffset + frameSlot];
      int frameId = ref >>> 22;
      sheet.paint(g, frameId, posX, posY, transform);
      // Clearing the priority lets the next advance choose freely among the steps it passes.
      lastPriority = 0;
   }
   
   /**
    * Offset and transform apply to this draw only; XOR applied twice restores transform.
    */
   public final void draw(Graphics g, int offsetX, int offsetY, int t)
   {
      posX += offsetX;
      posY += offsetY;
      transform ^= t;
      paint(g);
      posX -= offsetX;
      posY -= offsetY;
      transform ^= t;
   }
   
   /**
    * Caches the sheet's frame for frameIndex until setFrame clears it.
    */
   private SpriteFrame getFrame()
   {
      if(frame == null)
      {
         frame = sheet.getFrame(frameIndex);
      }
      return frame;
   }
   
   public final int getX(int transform)
   {
      return getFrame().getX(transform);
   }
   
   public final int getY(int transform)
   {
      return getFrame().getY(transform);
   }
   
   public final int getWidth(int transform)
   {
      return getFrame().getWidth(transform);
   }
   
   public final int getHeight(int transform)
   {
      return getFrame().getHeight(transform);
   }
   
   public final int getDeltaX()
   {
      return posX - prevX;
   }
   
   public final int getDeltaY()
   {
      return posY - prevY;
   }
   
   private int getFrameId()
   {
      int ref = sheet.partIndices[dataOffset + frameSlot];
      return ref >>> 22;
   }
   
   public final void setX(int x)
   {
      posX = (short)x;
   }
   
   public final void setY(int y)
   {
      posY = (short)y;
   }
   
   public final void setTransform(int t)
   {
      transform = (byte)t;
   }
}
