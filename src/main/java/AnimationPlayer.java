/*
 * Plays one sequence of a SpriteAnimation at a time. A play method selects a sequence and resets
 * timing, update advances it once per tick, and draw blits the current frame from the sheet.
 * Whenever a frame becomes current, its entries are copied into drawList and sorted by layer, so
 * draw only walks that list. Frame delays are divided by a 16.16 rate, and all play methods pass
 * 65536, so a frame lasts its stored delay in ticks.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimationPlayer extends AppHost {

  /**
   * Shorts in x, y, packed-entry triples; only the first drawCount of them are valid.
   */
  public short[] drawList;
  private int drawCount;

  public SpriteAnimation animation;
  private short[][] currentFrames;    // current sequence in flat format
  private short[] currentFrame;        // current frame in flat format
  private short sequenceIndex;        // index of current sequence
  private int tickCounter;            // ticks since last frame advance
  private int ticksPerFrame;        // animation ticks per frame
  private int tickRate;                // playback rate, 16.16 fixed point
  private int frameIndex;            // index of current frame in current sequence
  private int loopCount;            // number of times looped so far
  private int loopLimit;            // limit in loop count
  private boolean looping;            // true if sequence is looping

  public static int entryStride = 3; // short per entry, x,y, index and rgfVar

  private boolean playing;

  public final void setAnimation(SpriteAnimation animation) {
    this.animation = animation;
    sequenceIndex = (short) -1;
    currentFrames = null;

    // Sized for the largest per-frame entry count in any sequence, at three shorts per entry, so
    // every frame fits.
    drawList = new short[animation.maxFrameCount() * 3];
  }

  public final void update() {
    if (!playing) {
      return;
    }
    tickCounter++;        // update _every_ tick
    if (tickCounter >= ticksPerFrame)        // advance _every_ {ticksPerFrame} ticks
    {
      tickCounter = 0;

      frameIndex++;
      if (frameIndex >= currentFrames.length) {
        // end of animation sequence
        if (looping) {
          loopCount++;

          // A negative limit loops forever; the Once play methods pass -1.
          if (loopCount < loopLimit || loopLimit < 0) {
            frameIndex = 0;

            currentFrame = currentFrames[ frameIndex ];
            // Example: a delay of 4 at rate 65536 gives 4 ticks; at 131072 it would give 2.
            ticksPerFrame = (currentFrame[ 0 ] << 16) / tickRate;
            loopCount--;
          } else {
            playing = false;
            frameIndex = currentFrames.length - 1;        // stay on last frame

          }
        } else {
          playing = false;
          frameIndex = currentFrames.length - 1;        // stay on last frame

        }
      } else {
        currentFrame = currentFrames[ frameIndex ];
        ticksPerFrame = (currentFrame[ 0 ] << 16) / tickRate;
      }

      // Once playback has ended, the list built for the last frame is kept.
      if (playing) {
        buildDrawList(currentFrame, drawList);
      }
    }
  }

  public final void playByName(String sequenceName) {
    sequenceIndex = (short) animation.indexOfSequence(sequenceName);
    currentFrames = animation.getSequenceAt(sequenceIndex);

    if (currentFrames == null || currentFrames.length <= 0) {
      playing = false;
    } else {
      start(65536);
    }
  }

  public final void playByIndex(int sequence) {
    sequenceIndex = (short) sequence;
    currentFrames = animation.getSequenceAt(sequence);

    if (currentFrames == null || currentFrames.length <= 0) {
      playing = false;
    } else {
      start(65536);
    }
  }

  private void start(int tickRate) {
    looping = false;

    if (currentFrames != null && currentFrames.length > 0) {
      currentFrame = currentFrames[0];
      buildDrawList(currentFrame, drawList);

      this.tickRate = tickRate;
      tickCounter = 0;
      frameIndex = 0;
      ticksPerFrame = (currentFrames[0][0] << 16) / tickRate;
      playing = true;
    }
  }

  public final void playByNameOnce(String sequenceName) {
    // Identity test: getSequence returns the stored array, so asking for the sequence already
    // playing leaves it running rather than restarting it.
    if (currentFrames == animation.getSequence(sequenceName) && playing) {
      return;
    }

    sequenceIndex = (short) animation.indexOfSequence(sequenceName);
    currentFrames = animation.getSequenceAt(sequenceIndex);

    if (currentFrames == null || currentFrames.length <= 0) {
      playing = false;
    } else {
      playLooped(-1, 65536);
    }
  }

  public final void playByIndexOnce(int sequence) {
    if (currentFrames == animation.getSequenceAt(sequence) && playing) {
      return;
    }

    sequenceIndex = (short) sequence;
    currentFrames = animation.getSequenceAt(sequence);

    if (currentFrames == null || currentFrames.length <= 0) {
      playing = false;
    } else {
      playLooped(-1, 65536);
    }
  }

  private void playLooped(int loopLimit, int tickRate) {
    this.loopLimit = loopLimit;
    loopCount = 0;

    start(tickRate);
    // Must follow start, which resets looping to false.
    looping = true;
  }

  public final void stop() {
    playing = false;
  }

  /**
   * Also true after stop, and when the selected sequence had no frames.
   */
  public final boolean isFinished() {
    if (!playing) {
      return true;
    }
    return false;
  }

  public final void draw(Graphics g, int x, int y) {
    SpriteSheet sheet = animation.sheet;
    for (int i = 0; i < drawCount; i += 3) {
      // The region index is the high byte of the packed entry; the low byte holds layer and flip.
      sheet.drawRegion(g, (drawList[ i + 2 ] >> 8) & 0xFF, x + drawList[ i ], y + drawList[ i + 1 ]);
    }
  }

  private void buildDrawList(short[] frame, short[] drawList) {
    // A count of shorts: a frame of 3 entries has length 10, giving 9.
    drawCount = frame.length - 1;

    for (int i = 0; i < drawCount; i++) {
      drawList[ i ] = frame[ i + 1 ];
    }

    // Bubble sort!
    boolean sorted = false;
    while (sorted == false) {
      sorted = true;
      for (int i = 0; i < drawCount - entryStride; i += entryStride) {
        // Mask 0xFE compares layers and ignores the flip bit, so lower layers draw first. Swapping
        // only on strictly greater keeps equal layers in file order.
        if ((drawList[ i + 2 ] & 0xFE) > (drawList[ i + entryStride + 2 ] & 0xFE)) {
          short x = drawList[ i ];
          short y = drawList[ i + 1 ];
          short m = drawList[ i + 2 ];

          drawList[ i ] = drawList[ i + entryStride ];
          drawList[ i + 1 ] = drawList[ i + entryStride + 1 ];
          drawList[ i + 2 ] = drawList[ i + entryStride + 2 ];

          drawList[ i + entryStride ] = x;
          drawList[ i + entryStride + 1 ] = y;
          drawList[ i + entryStride + 2 ] = m;

          sorted = false;
        }
      }
    }
  }
}
