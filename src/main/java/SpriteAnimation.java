/*
 * Loads a binary animation resource into per-sequence frame arrays and answers lookups by name or
 * index. Each frame is a short array with the delay at [0], then one x, y, packed-entry triple per
 * entry; every frame of a sequence has the same entry count. The sprite sheet is loaded only when
 * isVisible is true, and dispose releases it and drops all data.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class SpriteAnimation {
  private short sequences[][][]; // 2d arrays of frame data

  /**
   * For each frame,
   * [0] is the delay
   * followed by each entry: { x, y, imageIndex << 8 | layer flags },
   */

  public SpriteSheet sheet;

  private String names[];
  public static int stride = 3;

  public SpriteAnimation() {
  }

  public SpriteAnimation(String fileName, boolean isVisible) throws Exception {
    load(fileName, isVisible);
  }

  private void load(String fileName, boolean isVisible) throws Exception {

    InputStream resourceAsStream = this.getClass().getResourceAsStream(fileName);
    DataInputStream dataInputStream = new DataInputStream(resourceAsStream);

    byte version = dataInputStream.readByte();
    if (version < 1) {
      // Versions below 1 are rejected before anything else is read.
      throw new Exception("Bad version number in SpriteAnimation file [" + fileName + "].");
    }
    String spriteSheetFileName = dataInputStream.readUTF();

    if (isVisible) {
      sheet = new SpriteSheet("/" + spriteSheetFileName, true);
    }

    int sequenceCount = dataInputStream.readInt();
    sequences = new short[sequenceCount][][];
    names = new String[sequenceCount];

    for (int i = 0; i < sequenceCount; i++)                    // sequence
    {
      names[i] = dataInputStream.readUTF();
      // Per frame, the stream then holds a delay byte. Per entry it holds x and y shorts, index
      // and layer bytes, and a flip boolean.
      short frameCount = dataInputStream.readShort();
      short entryCount = dataInputStream.readShort();
      sequences[i] = new short[frameCount][(stride * entryCount) + 1];

      for (int j = 0; j < frameCount; j++)                        // frame
      {
        short frameData[] = getFrame(i, j);
        frameData[0] = (short) dataInputStream.readByte();            // delay
        for (int k = 0; k < entryCount; k++)                    // layer
        {
          int x = dataInputStream.readShort();
          int y = dataInputStream.readShort();
          int index = dataInputStream.readByte();
          int layer = dataInputStream.readByte();
          boolean flip = dataInputStream.readBoolean();

          byte rgfVar = 0;
          // Layer goes in bits 1 and up, flip in bit 0; for example, layer 2 with flip gives 5.
          rgfVar = (byte) (layer << 1);
          if (flip) {
            rgfVar |= 0x01;
          }

          setFrameEntry(frameData, k, x, y, index, rgfVar);
        }
      }
    }

    dataInputStream.close();
  }

  private static void setFrameEntry(short frameData[], int entryIndex, int x, int y, int index, int rgfVar) {
    int entryOffset = 1 + (entryIndex * 3);

    frameData[entryOffset] = (short) x;
    frameData[entryOffset + 1] = (short) y;
    // Packs the index into the high byte: index 5 with flags 5 gives 0x0505.
    frameData[entryOffset + 2] = (short) (((index << 8) | (rgfVar & 0xFF)) & 0xFFFF);
  }


  public final void dispose() {
    // an animation loaded with isVisible false has no sheet
    if (sheet != null) {
      sheet.release();
    }
    sheet = null;
    sequences = null;
    names = null;
  }

  public final int maxFrameCount() {
    int maxFrameCount = 0;
    for (int i = 0; i < sequences.length; i++) {
      // Counts entries per frame from each sequence's first frame, since all frames of a sequence
      // share that size; AnimationPlayer sizes drawList from this.
      int frameCount = (sequences[i][0].length - 1) / stride;
      if (frameCount > maxFrameCount) {
        maxFrameCount = frameCount;
      }
    }
    return maxFrameCount;
  }

  public final short[][] getSequence(String sequence) {
    for (int i = 0; i < names.length; i++) {
      if (names[i].equals(sequence)) {
        // Returns the stored array itself, which AnimationPlayer compares by identity.
        return sequences[i];
      }
    }
    return null;
  }

  public final short[][] getSequenceAt(int sequence) {
    return sequences[sequence];
  }

  private short[] getFrame(int sequence, int frame) {
    return sequences[sequence][frame];
  }

  public final int indexOfSequence(String sequence) {
    for (int i = 0; i < names.length; i++) {
      // The first match wins when names repeat; -1 is returned when none matches.
      if (names[i].equals(sequence)) {
        return i;
      }
    }
    return -1;
  }
}
