/*
 * Plays the game through its menus, options, info screen, play and stage endings with keypad
 * codes, reading the canvas's fields after each step. Each test begins on the main menu, and press
 * waits for the game to react before releasing, so every step starts from the previous one's
 * result.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class JobsTest extends HostTest {

    /** Holds a key for some frames in which the game should not react. */
    void hold(int key) throws InterruptedException {
        // No condition is awaited here; the 200 ms gives the game loop time to see the key, so an
        // unchanged field shows it was ignored.
        this.effects.keyPressed(key);
        Thread.sleep(200);
        this.effects.keyReleased(key);
    }

    @Test
    public void menuSelectionStopsAtBothEndsAndFiveOpensIt() throws Exception {
        press(Canvas.KEY_NUM8, () -> this.effects.mainSel == 2);
        press(Canvas.KEY_NUM8, () -> this.effects.mainSel == 3);
        // At the last entry, 3, another down press leaves the selection unchanged; at 1, up does
        // likewise.
        hold(Canvas.KEY_NUM8);
        assertEquals(3, this.effects.mainSel);
        press(Canvas.KEY_NUM2, () -> this.effects.mainSel == 2);
        press(Canvas.KEY_NUM2, () -> this.effects.mainSel == 1);
        hold(Canvas.KEY_NUM2);
        assertEquals(1, this.effects.mainSel);
        press(Canvas.KEY_NUM5, () -> this.effects.scene == this.effects.SCENE_LEVEL_INTRO);
        assertEquals(1, this.effects.stage);
    }

    @Test
    public void optionsSetTheFrameDelay() throws Exception {
        // Each row holds the key, the option index it reaches and the frame delay that index sets;
        // 8 from index 2 reaches 3, giving 10.
        int[][] choices = {{Canvas.KEY_NUM2, 1, 30}, {Canvas.KEY_NUM8, 2, 20}, {Canvas.KEY_NUM8, 3, 10}};
        press(Canvas.KEY_NUM8, () -> this.effects.mainSel == 2);
        for (int[] choice : choices) {
            press(Canvas.KEY_NUM5, () -> this.effects.scene == this.effects.SCENE_OPTIONS);
            press(choice[0], () -> this.effects.optionSel == choice[1]);
            press(Canvas.KEY_NUM5, () -> this.effects.scene == this.effects.SCENE_MAIN_MENU);
            assertEquals(choice[2], this.effects.frameDelay);
        }
    }

    @Test
    public void infoShowsTheKeysAndFiveGoesBack() throws Exception {
        press(Canvas.KEY_NUM8, () -> this.effects.mainSel == 2);
        press(Canvas.KEY_NUM8, () -> this.effects.mainSel == 3);
        press(Canvas.KEY_NUM5, () -> this.effects.scene == this.effects.SCENE_INFO);
        press(Canvas.KEY_NUM5, () -> this.effects.scene == this.effects.SCENE_MAIN_MENU);
    }

    @Test
    public void playWalksJumpsDucksFiresAndEndsOnTouch() throws Exception {
        startLevel();
        press(Canvas.KEY_NUM2, () -> this.effects.playerState == this.effects.PLAYER_JUMP_UP);
        waitFor(() -> this.effects.playerState == this.effects.PLAYER_IDLE);
        // Ducking puts the hero's body slot 25 pixels below the hero's top.
        press(Canvas.KEY_NUM8, () -> this.effects.slotY[this.effects.slotHeroBody] == this.effects.heroTopY + 25);

        // Walking right brings slot 3 leftward to the hero and advances nearOffset; the score so
        // far must match its text.
        press(Canvas.KEY_NUM6, () -> this.effects.slotX[3] <= 100);
        assertTrue(this.effects.nearOffset > 0);
        int walked = this.effects.score;
        assertEquals(walked, Integer.parseInt(this.effects.scoreText));
        waitFor(() -> this.effects.slotX[3] <= 66);
        // Once slot 3 is within 66 pixels, firing clears it and adds 200 points.
        press(Canvas.KEY_NUM5, () -> this.effects.slotState[3] == 0);
        assertEquals(walked + 200, this.effects.score);

        // Walking on until the body slot's state becomes 2 ends the play in game over.
        press(Canvas.KEY_NUM6, () -> this.effects.slotState[this.effects.slotHeroBody] == 2);
        waitFor(() -> this.effects.scene == this.effects.SCENE_GAME_OVER);
        press(Canvas.KEY_NUM5, () -> this.effects.scene == this.effects.SCENE_MAIN_MENU);
    }

    @Test
    public void levelEndsLeadToTheNextLevelAndAfterTenToCongratulations() throws Exception {
        startLevel();
        // With the tick at 499, walking on ends stage 1 and shows the intro for stage 2.
        this.effects.stageTick = 499;
        press(Canvas.KEY_NUM6, () -> this.effects.scene == this.effects.SCENE_LEVEL_INTRO);
        assertEquals(2, this.effects.stage);
        waitFor(() -> this.effects.scene == this.effects.SCENE_PLAY);
        // From stage 10 the end shows congratulations instead, which then returns to the main menu
        // by itself.
        this.effects.stage = 10;
        this.effects.stageTick = 499;
        press(Canvas.KEY_NUM6, () -> this.effects.scene == this.effects.SCENE_CONGRATS);
        waitFor(() -> this.effects.scene == this.effects.SCENE_MAIN_MENU);
    }

    @Test
    public void fineStopsTheLoopAndTheHostDestroysTheMidlet() throws Exception {
        this.midlet.commandAction(softKeyCommand(), this.effects);
        // The host may leave a frame's serviceRepaints waiting for ever once the MIDlet is gone,
        // so the test reads the stop itself and not the end of the thread.
        assertTrue(this.effects.stopped);
        assertNotSame(this.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
