/*
 * Holds a sheet image and a table of rectangular regions read from a binary resource, and draws a
 * whole region or part of one at a screen position. The resource gives a version int, the image
 * name, a region count and four ints per region: x, y, width and height within the image. With
 * isVisible false only the region table is loaded, so size queries work without the image being
 * created.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteSheet extends AppHost {

  private Image image;
  private short regions[][];

  public SpriteSheet() {
  }

  public SpriteSheet(String fileName, boolean isVisible) throws Exception {
    load(fileName, isVisible);
  }

  public final int getRegionWidth(int regionIndex) {
    return regions[regionIndex][2];
  }

  public final int getRegionHeight(int regionIndex) {
    return regions[regionIndex][3];
  }

  private void load(String fileName, boolean isVisible) throws Exception {
    InputStream resourceAsStream = this.getClass().getResourceAsStream(fileName);
    DataInputStream dataInputStream = new DataInputStream(resourceAsStream);

    int version = dataInputStream.readInt();
    String imageName = dataInputStream.readUTF();

    int regionCount = dataInputStream.readInt();

    if (isVisible) {
      image = Image.createImage("/" + imageName);
    }

    regions = new short[regionCount][];

    for (int i = 0; i < regionCount; i++) {
      short[] region = new short[4];
      // Each int is narrowed to short, so values must fit in 16 bits.
      region[0] = (short) dataInputStream.readInt();
      region[1] = (short) dataInputStream.readInt();
      region[2] = (short) dataInputStream.readInt();
      region[3] = (short) dataInputStream.readInt();
      regions[i] = region;
    }

    dataInputStream.close();
  }

  /**
   * Frees all of the system resources used by the sprite sheet.
   * After the sprite sheet has been destroyed, the states
   * behaves as if it was constructed with the parameterless
   * constructor.
   */
  public final void release() {
    image = null;
    regions = null;
  }

  public final void drawRegion(Graphics g, int regionIndex, int x, int y) {
    // Top-left anchor with no transform: x, y is where the region's corner lands.
    g.drawRegion(image,
            regions[regionIndex][0],
            regions[regionIndex][1],
            regions[regionIndex][2],
            regions[regionIndex][3],
            Sprite.TRANS_NONE,
            x,
            y,
            Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Draws width by height pixels starting at offsetX, offsetY inside the region; in MIDP, anchor 0
   * acts as top-left.
   */
  public final void drawRegionPart(Graphics g, int regionIndex, int x, int y, int width, int height, int offsetX, int offsetY) {
    try {
      g.drawRegion(image,
              regions[regionIndex][0] + offsetX,
              regions[regionIndex][1] + offsetY,
              width,
              height,
              Sprite.TRANS_NONE,
              x,
              y,
              0);
    } catch (ArrayIndexOutOfBoundsException e) {
      // regions outside the sheet are skipped
    } catch (IllegalArgumentException e) {
      // so are source rectangles that reach past the image
    }
  }
}
