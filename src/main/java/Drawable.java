/*
 * Common base for things that are drawn at an offset with a transform and report their bounds
 * under a transform.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Drawable
{
    public abstract void draw(Graphics g, int offsetX, int offsetY, int transform);
    public abstract int getX(int flags);
    public abstract int getY(int flags);
    public abstract int getWidth(int flags);
    public abstract int getHeight(int flags);
}
