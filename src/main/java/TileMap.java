import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// A tile layer of the level map, written from GameView's calls (this class was missing
// from the first commit). A tile value's low 12 bits (what GameView reads back through
// & 0x1fff & 0xfff) are the tileset cell, numbered row-major from 0 across the tileset image;
// tile 0 is empty, cells past the image draw nothing. Higher bits are flags: getTile returns
// them as set, paint ignores them. Sprite frames put in with stamp() are drawn over the
// tiles, in the order they were stamped.
public final class TileMap {
    private int viewW;
    private int viewH;

    private int cols;
    private int rows;
    private int[] tiles;
    private Image tileset;
    private int tileW;
    private int tileH;
    private int cellsPerRow;
    private int cellCount;

    private int viewX;
    private int viewY;

    // setFlags' meaning is not visible from the callers (GameView sets 350 once the near
    // layer is built, 0 when a level is reset): the values are only stored, nothing reads them.
    private int flags;
    private boolean flagsOn;

    private SpriteFrame[] stampFrames;
    private int[] stampData;
    private int stampCount;

    /**
     * Before init, setTile is ignored and paint draws nothing.
     */
    public static TileMap create(int viewW, int viewH) {
        TileMap map = new TileMap();
        map.viewW = viewW;
        map.viewH = viewH;
        return map;
    }

    public final void init(int cols, int rows, Image tileset, int tileW, int tileH) {
        // Negative sizes give an empty map.
        this.cols = cols < 0 ? 0 : cols;
        this.rows = rows < 0 ? 0 : rows;
        this.tiles = new int[this.cols * this.rows];
        this.tileset = tileset;
        this.tileW = tileW;
        this.tileH = tileH;
        cellsPerRow = 0;
        cellCount = 0;
        if (tileset != null && tileW > 0 && tileH > 0) {
            // Partial cells at the image's right or bottom edge are not counted. A 100 by 48 image
            // with 16-pixel tiles has 6 cells per row and 18 cells in all.
            cellsPerRow = tileset.getWidth() / tileW;
            cellCount = cellsPerRow * (tileset.getHeight() / tileH);
        }
        viewX = 0;
        viewY = 0;
        // Stamps stay until the next init, and paint draws them every time without removing them.
        stampFrames = null;
        stampData = null;
        stampCount = 0;
    }

    public final void setFlags(int value, boolean on) {
        flags = value;
        flagsOn = on;
    }

    // Positions outside the map are ignored.
    public final void setTile(int tx, int ty, int tile) {
        if (tx >= 0 && ty >= 0 && tx < cols && ty < rows) {
            tiles[ty * cols + tx] = tile;
        }
    }

    // Positions outside the map read as 0 (empty).
    public final int getTile(int tx, int ty) {
        if (tx >= 0 && ty >= 0 && tx < cols && ty < rows) {
            return tiles[ty * cols + tx];
        }
        return 0;
    }

    /**
     * The map pixel drawn at the view's top-left corner; it may lie outside the map.
     */
    public final void setView(int x, int y) {
        viewX = x;
        viewY = y;
    }

    public final void stamp(SpriteFrame frame, int x, int y, int flip) {
        if (frame == null) {
            return;
        }
        if (stampFrames == null) {
            stampFrames = new SpriteFrame[16];
            stampData = new int[16 * 3];
        } else if (stampCount == stampFrames.length) {
            // Grows by 16 entries; stampData keeps x, y and flip for each stamp.
            SpriteFrame[] frames = new SpriteFrame[stampCount + 16];
            int[] data = new int[(stampCount + 16) * 3];
            System.arraycopy(stampFrames, 0, frames, 0, stampCount);
            System.arraycopy(stampData, 0, data, 0, stampCount * 3);
            stampFrames = frames;
            stampData = data;
        }
        stampFrames[stampCount] = frame;
        stampData[stampCount * 3] = x;
        stampData[stampCount * 3 + 1] = y;
        stampData[stampCount * 3 + 2] = flip;
        stampCount++;
    }

    public final void paint(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // Intersects with the caller's clip, which is restored at the end.
        g.clipRect(0, 0, viewW, viewH);
        if (tiles != null && cellCount > 0) {
            // columns / rows left or above the map start at 0; the clip hides what lies outside the view
            int firstX = viewX < 0 ? 0 : viewX / tileW;
            int firstY = viewY < 0 ? 0 : viewY / tileH;
            // The last column touching the view: viewX 10, viewW 128 and tileW 16 give columns 0
            // to 8. A view lying wholly left of or above the map gives -1, so no loop runs.
            int lastX = viewX + viewW <= 0 ? -1 : (viewX + viewW - 1) / tileW;
            int lastY = viewY + viewH <= 0 ? -1 : (viewY + viewH - 1) / tileH;
            if (lastX >= cols) {
                lastX = cols - 1;
            }
            if (lastY >= rows) {
                lastY = rows - 1;
            }
            for (int ty = firstY; ty <= lastY; ty++) {
                int row = ty * cols;
                int screenY = ty * tileH - viewY;
                for (int tx = firstX; tx <= lastX; tx++) {
                    int cell = tiles[row + tx] & 0xfff;
                    if (cell != 0 && cell < cellCount) {
                        // With 6 cells per row and 16-pixel tiles, cell 7 is drawn from (16, 16).
                        g.drawRegion(tileset, cell % cellsPerRow * tileW, cell / cellsPerRow * tileH, tileW, tileH,
                                Sprite.TRANS_NONE, tx * tileW - viewX, screenY, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
        for (int i = 0; i < stampCount; i++) {
            SpriteFrame frame = stampFrames[i];
            int flip = stampData[i * 3 + 2];
            // Stamps are placed in map pixels, like the view.
            int screenX = stampData[i * 3] - viewX;
            int screenY = stampData[i * 3 + 1] - viewY;
            int left = screenX + frame.getX(flip);
            int top = screenY + frame.getY(flip);
            // Drawn only if the frame's bounds for this flip overlap the view.
            if (left < viewW && top < viewH && left + frame.getWidth(flip) > 0 && top + frame.getHeight(flip) > 0) {
                frame.draw(g, screenX, screenY, flip);
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
