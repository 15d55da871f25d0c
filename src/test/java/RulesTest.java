/*
 * Calls the canvas's scoring and collision rules directly on the running game, without key input.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RulesTest extends HostTest {

    @Test
    public void scoreTextIsPaddedToFiveDigits() {
        // Points add up across the loop, so totals 9, 10, 100, 1000 and 10000 must show
        // zero-padded to five digits.
        String[] texts = {"00009", "00010", "00100", "01000", "10000"};
        int[] points = {9, 1, 90, 900, 9000};
        for (int i = 0; i < points.length; i++) {
            this.effects.addScore(points[i]);
            assertEquals(texts[i], this.effects.scoreText);
        }
    }

    @Test
    public void overlapsLeavesAFourPixelMarginOnEachSide() {
        // With 24 by 28 slots, a horizontal offset up to 16 or vertical up to 20 still overlaps,
        // and 17 or 21 does not.
        int[][] cases = {{16, 0, 1}, {17, 0, 0}, {-16, 0, 1}, {-17, 0, 0}, {0, 20, 1}, {0, 21, 0}, {0, -20, 1}, {0, -21, 0}};
        place(3, 0, 0);
        for (int[] c : cases) {
            place(4, c[0], c[1]);
            assertEquals(c[0] + "," + c[1], c[2] == 1, this.effects.overlaps(3, 4));
        }
        place(4, 0, 0);
        this.effects.slotState[4] = 0;
        assertEquals(false, this.effects.overlaps(3, 4));
    }

    void place(int slot, int x, int y) {
        this.effects.slotX[slot] = x;
        this.effects.slotY[slot] = y;
        this.effects.slotW[slot] = 24;
        this.effects.slotH[slot] = 28;
        this.effects.slotState[slot] = 1;
    }
}
