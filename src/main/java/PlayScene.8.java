/*
 * Simulates, draws and grabs ropes stored as 16.16 fixed-point int arrays: a 3-int header followed
 * by x, y, previous x and previous y for each point. The init methods lay out a path at rest,
 * simulateRope advances it by one step of gravity with damped Verlet motion and then runs passes
 * that restore segment lengths, and drawRope renders the result. tryActivateRope scans pathBuffers
 * for a rope near the player and makes it activeRope, and snapToHook re-lays a rope so that its
 * point 0 sits on a hook tile. The scratch array pathCostA is shared by every simulation call.
 */
import javax.microedition.lcdui.Graphics;

public final class PlayScene extends GameScene {
    /**
     * Kept in fixed point, since tryActivateRope shifts it right 16 to get pixels, while playerY
     * is passed on unshifted.
     */
    private int playerX = 0;
    private short playerY = 0;
    private int cameraX = 0;
    private int offsetX;
    private int offsetY2;

    private boolean enemyActive;
    private byte animStep;
    /**
     * Holds a reference to one row of pathBuffers, so changes made through it change that buffer,
     * and activeIndex records which row it is.
     */
    private int[] activeRope;
    private int heroTime;
    private byte animCounter;
    private boolean heavy;

    /**
     * Each path needs 3 + 4 * points ints, so 51 ints hold at most 12 points.
     */
    private int[][] pathBuffers = new int[4][51];
    /**
     * Has the same layout as a path, so any path given to simulateRope must also have no more than
     * 12 points.
     */
    private int[] pathCostA = new int[51];
    private int[] defaultLength = new int[51];
    private int activeIndex;

    private void simulateRope(int[] path, int stepsPassed, boolean heavySim) {
        // Rope physics simulation in fixed-point. The path buffer format is:
        // [0]=movement flags, [1]=point count, [2]=segment length, then per point x, y, previous x, previous y.
        int movementFlags = path[0];
        int pointCount = path[1];

        boolean reverse = (movementFlags & 2) == 0;
        int last = 3 + (pointCount - 1) * 4;
        // With flag 2 set the last point stays fixed as well.
        int end = reverse ? last : last - 4;

        int momentum = Integer.MAX_VALUE;

        // The loop starts at 7, so point 0 at index 3 is never moved and anchors the rope.
        for (int p = 7; p <= end; p += 4) {
            if (p > momentum) {
                path[p + 1] += 78640;
            }
            // Gravity goes into y before the velocity is read, so it builds up as speed; a heavy
            // rope in a heavy simulation gets half the pull, 9830 instead of 19660.
            if (heavy && heavySim) {
                path[p + 1] += 9830;
            } else {
                path[p + 1] += 19660;
            }
            int x = path[p + 0];
            int y = path[p + 1];
            int dx = x - path[p + 2];
            int dy = y - path[p + 3];
            path[p + 0] += dx;
            path[p + 1] += dy;
            if (p > momentum) {
                path[p + 2] = x + mulFixed(dx, 16384);
                path[p + 3] = y + mulFixed(dy, 16384);
            } else {
                // The previous position is set just past the old one, so the next velocity (new
                // minus previous) is smaller by mulFixed(dx, 300), which damps the swing.
                path[p + 2] = x + mulFixed(dx, 300);
                path[p + 3] = y + mulFixed(dy, 300);
            }
        }

        // stepsPassed is the number of length-restoring passes; with 0 the segments can stretch
        // freely.
        for (int constraintPass = 0; constraintPass < stepsPassed; ++constraintPass) {
            for (int k = 3; k <= (3 + (pointCount - 1) * 4); k += 4) {
                pathCostA[k + 0] = path[k + 0];
                pathCostA[k + 1] = path[k + 1];
            }

            // Enforce segment lengths between points to keep the rope taut.
            for (int k = 3; k <= (3 + (pointCount - 1) * 4) - 4; k += 4) {
                int nx = pathCostA[k + 4];
                int ny = pathCostA[k + 5];
                int dx = nx - pathCostA[k];
                int dy = ny - pathCostA[k + 1];
                int dist = fixedSqrt(mulFixed(dx, dx) + mulFixed(dy, dy));
                if (dist != 0) {
                    // For example, with dist 10 px and a segment of 8 px the ratio is 0.2, and
                    // each end moves 0.1 of the gap toward the other, which leaves them 8 px
                    // apart.
                    int ratio = fixedRatio(dist - path[2], dist);
                    int corr = mulFixed(dx >> 1, ratio);
                    int corrY = mulFixed(dy >> 1, ratio);
                    // Point 0 is never corrected, so its neighbour only moves half of the error in
                    // each pass, and more passes pull it closer.
                    if (k != 3 && k < momentum) {
                        pathCostA[k + 0] += corr;
                        pathCostA[k + 1] += corrY;
                    }
                    // When flag 2 is set, the last point is pinned here as well.
                    if (reverse || (k + 4) != (3 + (pointCount - 1) * 4)) {
                        pathCostA[k + 4] -= corr;
                        pathCostA[k + 5] -= corrY;
                    }
                }
            }

            for (int k = 3; k <= (3 + (pointCount - 1) * 4); k += 4) {
                path[k + 0] = pathCostA[k + 0];
                path[k + 1] = pathCostA[k + 1];
            }
        }
    }

    private void drawRope(Graphics g, int[] ropePath) {
        // Draw the rope by line segments using the current rope path points.
        g.setColor(6371328);
        int offset = 3;
        for (int k = 0; k < ropePath[1] - 1; k++) {
            // Shifting right by 16 drops the fraction and shifting by 1 more halves the value, so
            // world coordinates are drawn at half scale and then scrolled by the offsets. A path
            // with one point draws nothing.
            g.drawLine((ropePath[offset + 0] >> 16 >> 1) - offsetX, (ropePath[offset + 1] >> 16 >> 1) - offsetY2,
                    (ropePath[offset + 4] >> 16 >> 1) - offsetX, (ropePath[offset + 5] >> 16 >> 1) - offsetY2);
            offset += 4;
        }
    }

    private static void initStraight(int startX, int startY, int[] path, int pointCount, int segLength) {
        // Initialize a rope hanging straight down from a fixed start point.
        int x0 = startX << 16;
        int y0 = startY << 16;
        // Flags 1 leaves bits 2 and 4 clear, so the last point swings freely and tryActivateRope
        // may grab this rope.
        path[0] = 1;
        path[1] = pointCount;
        path[2] = segLength;
        int offset = 3;
        for (int k = 0; k < pointCount; k++) {
            path[offset + 0] = x0;
            // The previous position equals the current one, so every point starts at rest.
            path[offset + 1] = y0 + segLength * k;
            path[offset + 2] = x0;
            path[offset + 3] = y0 + segLength * k;
            offset += 4;
        }
    }

    private static void initArc(int startX, int startY, int[] path, int endX, int endY, int pointCount,
            int segLength, boolean buoyant) {
        // Both values set bit 2, which pins the last point; 7 also sets bit 4, which makes
        // tryActivateRope skip the rope.
        int flags = buoyant ? 3 : 7;

        // Initialize a rope path laid out on a straight line between a start and end point.
        path[0] = flags;
        path[1] = pointCount;
        path[2] = segLength;
        int x0 = startX << 16;
        int y0 = startY << 16;
        int x1 = endX << 16;
        int y1 = endY << 16;
        int x2 = x1 - x0;
        int y2 = y1 - y0;
        // The distance is divided by pointCount rather than pointCount - 1, so the last point
        // falls short of the end: from 0 to 120 px with 12 points the step is 10 px and the last
        // point sits at 110 px.
        x1 = x2 / pointCount;
        y1 = y2 / pointCount;
        int offset = 3;
        for (int k = 0; k < pointCount; k++) {
            path[offset + 0] = x0 + k * x1;
            path[offset + 2] = x0 + k * x1;
            path[offset + 1] = y0 + k * y1;
            path[offset + 3] = y0 + k * y1;
            offset += 4;
        }
    }

    private static void initChain(int offset1, int offset2, int[] path, int dirX, int dirY) {
        // Initialize a twelve-point chain starting at the given point and stepping by the given direction.
        int x0 = offset1 << 16;
        int y0 = offset2 << 16;
        // The y step is whole pixels, while x steps 8 px (524288) times dirX; 12 points fill all
        // 51 ints.
        int yStep = dirY << 16;
        int segLength = 524288;
        path[0] = 1;
        path[1] = 12;
        path[2] = segLength;
        int xStep = segLength * dirX;
        int offset = 3;
        for (int k = 0; k < 12; k++) {
            path[offset + 0] = x0 + xStep * k;
            path[offset + 2] = x0 + xStep * k;
            path[offset + 1] = y0 + yStep * k;
            path[offset + 3] = y0 + yStep * k;
            offset += 4;
        }
    }

    private boolean snapToHook(int[] rope) {
        int lastIndex = rope[1] - 1;
        int k = 3 + (rope[1] - 1) * 4;
        int px = rope[k + 0] >> 16;
        int py = rope[k + 1] >> 16;
        // Tiles are 16 px, so for example pixel 40 is tile 2.
        int tx = px >> 4;
        int ty = py >> 4;

        if (tx < 0 || ty < 0 || tx > level.width - 1 || ty > level.height - 1) {
            return false;
        }
        // Tile 71 is the hook the rope end can attach to.
        if (level.layers[1][ty][tx] != 71 && level.layers[1][ty - 1][tx] != 71 && level.layers[1][ty + 1][tx] != 71) {
            return false;
        }

        // Addition binds tighter than a shift, so this is the tile centre, tx * 16 + 8, converted
        // to fixed point.
        int endX = (tx << 4) + 8 << 16;
        int endY;
        // The tile itself wins, then the one above, then the one below.
        if (level.layers[1][ty][tx] == 71) {
            endY = (ty << 4) + 8 << 16;
        } else if (level.layers[1][ty - 1][tx] == 71) {
            endY = (ty - 1 << 4) + 8 << 16;
        } else {
            endY = (ty + 1 << 4) + 8 << 16;
        }

        int targetX = rope[3];
        int targetY = rope[4];
        int dx = targetX - endX;
        int dy = targetY - endY;
        // The rope is laid from the hook back to the old first point; dividing by count - 1 puts
        // the last point at that old anchor.
        int stepX = dx / (rope[1] - 1);
        int stepY = dy / (rope[1] - 1);
        int offset = 3;
        for (int point = 0; point < rope[1]; point++) {
            rope[offset + 0] = endX + stepX * point;
            rope[offset + 2] = endX + stepX * point;
            rope[offset + 1] = endY + stepY * point;
            rope[offset + 3] = endY + stepY * point;
            if (point == rope[1] - 1) {
                rope[offset + 0] += cameraX;
            }
            offset += 4;
        }
        defaultLength[2] = 524288;
        animStep = 3;
        // This is the fixed-point index of the second-to-last point, for example 10 << 16 for 12
        // points.
        heroTime = 65536 * (lastIndex - 1);
        return true;
    }

    private boolean tryActivateRope() {
        for (int i = 0; i < pathBuffers.length; ++i) {
            // Empty buffers (flags 0) and ropes with bit 4 set are skipped.
            if (pathBuffers[i][0] != 0 && (pathBuffers[i][0] & 4) == 0) {
                int idx = findNearPoint(pathBuffers[i], playerX >> 16, playerY);
                // The rope just used cannot be grabbed again while animCounter is above 0;
                // otherwise the first nearby rope in buffer order wins.
                if ((i != activeIndex || animCounter <= 0) && idx >= 0) {
                    enemyActive = false;
                    heavy = false;
                    activeRope = pathBuffers[i];
                    activeIndex = i;
                    heroTime = idx;
                    animStep = 2;
                    movePath(activeRope, cameraX, 0, heroTime);
                    return true;
                }
            }
        }
        return false;
    }
}
