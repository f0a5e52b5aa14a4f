import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont extends AppHost {

  /**
   * Font Bitmap Data
   **/
  private Image image;

  private byte[] charWidths;
  private char[] chars;

  private short[] glyphX; // x location of upper left hand corner within image of letter (line num + pixel position)
  private short[] glyphY; //y position within image of letter (line num + pixel position)

  private int glyphCount;
  /**
   * Font Properties
   **/
  private int lineNum = 0;
  public int wrappedLines = 0;

  public byte spacing = 1;
  private int firstChar = 33;
  private int lastChar = 127;
  public int lineHeight;
  private int defaultWidth = 0;
  private boolean bold = false;

  public BitmapFont(String fontName, int tintRGB) {
    load(fontName, true, tintRGB);
    // The 33 is added after load has read firstChar from the file, so the stored value is 33
    // higher than the file's.
    firstChar += 33;
  }

  public BitmapFont(String fontName) {
    load(fontName, false, 0x00);
    firstChar += 33;
  }

  private void load(String filename, boolean tinted, int tintColor) {
    try {
      if (tinted) {
        image = loadImage(filename + ".png", 0, tintColor);
      } else {
        image = Image.createImage("/" + filename + ".png");
      }


      //####### Get character data ####### //
      DataInputStream f = new DataInputStream(getClass().getResourceAsStream("/" + filename + ".cfo"));

      byte version = f.readByte();
      // The range bytes come from the file and replace the field defaults set above.
      firstChar = f.readByte();
      lastChar = f.readByte();
      glyphCount = (f.readByte() & 0xFF);
      lineHeight = f.readByte();
      defaultWidth = f.readByte();

      charWidths = new byte[glyphCount];
      glyphX = new short[glyphCount];
      glyphY = new short[glyphCount];
      int line = 0;
      int temp = 0;
      for (int i = 0; i < charWidths.length; i++) {
        charWidths[i] = f.readByte();
        // Glyphs are packed left to right in the image; one that would pass the image's right edge
        // starts a new row one lineHeight lower.
        if (temp + charWidths[i] > image.getWidth()) {
          temp = 0;
          line++;
        }
        glyphX[i] = (short) temp;
        glyphY[i] = (short) (line * lineHeight);

        temp += charWidths[i];
      }

      // The extra glyphs are those beyond the contiguous range. For example, 100 glyphs with a
      // range of 94 leave 100 - 94 - 1 = 5 extra chars.
      chars = new char[glyphCount - (lastChar - firstChar) - 1];

      for (int i = 0; i < chars.length; i++) {
        chars[i] = f.readChar();
      }
      f.close();
    } catch (Exception e) {
      // a font that fails to load stays partially initialised
    }
  }

  private int charWidth(char letter) {
    int fontIndex = -1;
    // Letters outside the contiguous range are matched against the extra chars, whose glyphs sit
    // at the end of the glyph tables.
    if (letter <= firstChar - 1 || letter >= lastChar + 33) {
      for (int i = 0; i < chars.length; i++) {
        if (letter == chars[i]) {
          fontIndex = (glyphCount - chars.length) + i;
          break;
        }
      }
    } else {
      fontIndex = (letter - firstChar);
    }
    // An unknown letter takes defaultWidth, and every letter adds spacing.
    return (fontIndex >= 0 ? charWidths[fontIndex] : defaultWidth) + spacing;
  }

  public final int measure(StringBuffer text) {
    int sum = 0;
    for (int i = 0; i < text.length(); i++) {
      sum += charWidth(text.charAt(i));
    }
    // Bold adds one pixel per character for the doubled drawing pass.
    if (bold) {
      sum += text.length();
    }
    return sum;
  }

  private int drawChar(Graphics g, char letter, int x, int y) {
    int fontIndex = -1;

    // letters outside the contiguous range are looked up in the extra chars
    if (letter <= firstChar - 1 || letter >= lastChar + 33) {
      for (int i = 0; i < chars.length; i++) {
        if (letter == chars[i]) {
          fontIndex = (glyphCount - chars.length) + i;
          break;
        }
      }
    } else {
      fontIndex = (letter - firstChar);
    }
    // A letter with no glyph draws nothing; the caller still advances by defaultWidth.
    if (fontIndex < 0) {
      return fontIndex;
    }
    drawTile(g, image, glyphX[fontIndex], glyphY[fontIndex], charWidths[fontIndex], lineHeight, x, y, 0);


    return fontIndex;
  }

  /**
   * One-line
   */
  public final void drawText(Graphics g, StringBuffer text, int xPos, int yPos, int anchor) {
    int fontIndex = 0;
    int x = xPos;
    int y = yPos;

    //Set Default values to Temporary Values
    //set merker
    byte oldSpacing = spacing;

    // Anchor bit 0x01 centers the text horizontally on xPos.
    if ((anchor & 0x1) != 0) {
      x -= measure(text) / 2;
    }

    //Set actual Postion

    int tr = 1;
    if (bold) {
      tr = 2;
      spacing++; // bold: one extra pixel of spacing
    }

    // Bold draws the text twice, the second pass shifted right by one pixel.
    for (int time = 0; time < tr; time++) {
      int cx = x; // save merker of current x position
      x = x + time;
      for (int i = 0; i < text.length(); i++) {
        fontIndex = drawChar(g, text.charAt(i), x, y);
        //Set x position of next character for printing.
        // .. this is different of the width, because of the spacing.
        x += (fontIndex < 0 ? (defaultWidth + spacing) : (charWidths[fontIndex] + spacing));
      }
      // Each pass restarts from the saved x, so the pass offset is not carried into the next pass.
      x = cx;
    }

    //Restore global merkers
    spacing = oldSpacing;
  }

  private void drawTextWithSprite(Graphics g, StringBuffer text, int xPos, int yPos, int anchor, SpriteSheet sprite, int spriteIndex, char sprChar) {
    int fontIndex = 0;

    int x = xPos;
    int y = yPos;

    //Set Default values to Temporary Values
    //set merker
    byte oldSpacing = spacing;

    if ((anchor & 0x1) != 0) {
      // anchor bit 0x01 centers horizontally
      x -= measure(text) / 2;
    }

    //Set actual Position

    int tr = 1;
    if (bold) {
      tr = 2;
      spacing++; // bold: one extra pixel of spacing
    }

    for (int time = 0; time < tr; time++) {
      int cx = x; // set save merker
      x = x + time;
      for (int i = 0; i < text.length(); i++) {
        char curChar = text.charAt(i);

        // the marker character is replaced by a sprite region, vertically centered on the line
        if (curChar == sprChar) {
          sprite.drawRegion(g, spriteIndex, x, y - (sprite.getRegionHeight(spriteIndex) - lineHeight) / 2);
          x += sprite.getRegionWidth(spriteIndex) + spacing;
        } else {
          fontIndex = drawChar(g, text.charAt(i), x, y);
          //Set x position of next character for printing.
          // .. this is different of the width, because of the spacing.
          x += (fontIndex < 0 ? (defaultWidth + spacing) : (charWidths[fontIndex] + spacing));
        }
      }
      x = cx;
    }


    //Restore global merkers
    spacing = oldSpacing;
  }

  public final int drawTextBlock(Graphics g, StringBuffer text, int xPos, int yPos, int maxWidth, int lineSpace, boolean isDrawable, boolean printCenter) {
    // A topLine of 0 and a lineCount of 0 let every line be drawn.
    return layoutText(g, text, xPos, yPos, maxWidth, lineSpace, isDrawable, printCenter, 0, 0, false, null, 0, '0');
  }


  public final int drawWrappedText(Graphics g, StringBuffer text, int xPos, int yPos, int maxWidth, int topLine, int lineCount) {
    return layoutText(g, text, xPos, yPos, maxWidth, 0, true, false, topLine, lineCount, false, null, 0, '0');
  }

  // Line numbers start at 1
  private int layoutText(Graphics g, StringBuffer text, int xPos, int yPos, int maxWidth, int lineSpace, boolean isDrawable, boolean printCenter, int topLine, int botLine, boolean isImaged, SpriteSheet sprte, int imgIndex, char mrkr) {

    //Set Default values to Temporary Values
    int x = 0;
    int y = 0;
    x = xPos;
    y = yPos;

    StringBuffer line = new StringBuffer();

    // optimized it to get the length only once!
    int txtLen = text.length();


    char curChar = ' ';
    int tr = 1;
    //set merker
    int merkrX = x;
    byte oldSpacing = spacing;

    if (bold) {
      tr = 2;
      spacing++;
    }


    for (int time = 0; time < tr; time++) {
      // Each pass recounts lines from 1, so the returned value holds the count from the last pass.
      lineNum = 1;
      //Set Default values to Temporary Values
      x = 0;
      x = 0 + time;
      y = yPos;
      for (int i = 0; i < txtLen; i++) {
        curChar = text.charAt(i);

        // A newline at index 1 is treated as an ordinary character and does not break the line.
        if (curChar == '\n' && i != 1) {
          //Paragraphen-Zeilenumbruch
          if (printCenter && isDrawable) {
            // draw line text, if it exceeds then the width of one line.
            if (isImaged) {
              drawTextWithSprite(g, line, merkrX - x / 2, y, 4, sprte, imgIndex, mrkr);
            } else {
              drawText(g, line, merkrX - x / 2, y, 4);
            }
            line.setLength(0);

          }
          x = 0;
          //Set new Line
          y += lineHeight + lineSpace;
          lineNum++;
        } else {
          // Leading spaces on a line are dropped, and carriage returns are never drawn.
          if (!(x == 0 && curChar == ' ') && curChar != '\r' && curChar != '\n') {
            line.append(curChar);

            // In windowed mode only lines from topLine + 1 to topLine + lineCount are drawn; the
            // rest are only measured.
            if (isDrawable && !printCenter && ((lineNum > topLine && lineNum <= topLine + botLine) || (botLine == 0))) {
              //Draw normal text:
              int fontIndex = drawChar(g, curChar, merkrX + x, y);

              //Set x position of next character for printing.
              // .. this is different of the width, because of the spacing.
              x += (fontIndex < 0 ? (defaultWidth + spacing) : (charWidths[fontIndex] + spacing));
            } else {
              // measure only, nothing is drawn
              x += charWidth(curChar);
            }
          }
        }


        //Breakline for current String
        if (curChar == ' ') {
          // At a space, the width of the following word is measured up to the next space or
          // newline, so the line wraps before a word that would not fit.
          int ex = 0;

          //Search for next part of word
          boolean found = false;
          int search = 1;
          ex = x;
          while (!found && i + search < txtLen) {
            if (text.charAt(i + search) != ' ' && text.charAt(i + search) != '\n') {
              ex += charWidth(text.charAt(i + search));
              search++;
            } else {
              found = true;
            }
          }

          if (maxWidth <= ex) {
            if (printCenter && isDrawable) {
              // draw line text, if it exceeds then the width of one line.
              if (isImaged) {
                drawTextWithSprite(g, line, merkrX - x / 2, y, 4, sprte, imgIndex, mrkr);
              } else {
                drawText(g, line, merkrX - x / 2, y, 4);
              }
              line.setLength(0);

            }

            x = 0;
            //Set new Line
            y += lineHeight + lineSpace;
            lineNum++;
          }

        }

        //Breakline for Break for String
        if (x > maxWidth) {
          if (printCenter && isDrawable) {
            // draw line text, if it exceeds then the width of one line.
            if (isImaged) {
              drawTextWithSprite(g, line, merkrX - x / 2, y, 4, sprte, imgIndex, mrkr);
            } else {
              drawText(g, line, merkrX - x / 2, y, 4);
            }
            line.setLength(0);
          }

          x = 0;
          //Set new Line
          y += lineHeight + lineSpace;
          lineNum++;
        }

      }

      // Only the first layout after resetLineCount records the wrapped line count.
      if (wrappedLines == 0) {
        wrappedLines = lineNum;
      }

    }
    if (printCenter && isDrawable) {
      // draw the remaining line text
      if (isImaged) {
        drawTextWithSprite(g, line, merkrX - x / 2, y, 4, sprte, imgIndex, mrkr);
      } else {
        drawText(g, line, merkrX - x / 2, y, 4);
      }
    }
    //Restore global merkers
    spacing = oldSpacing;

    return lineNum;
  }

  public final void resetLineCount() {
    wrappedLines = 0;
  }

}
