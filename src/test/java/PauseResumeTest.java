/*
 * Checks that pausing the MIDlet ends the game thread and that starting it again resumes the same
 * stage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PauseResumeTest extends HostTest {

    @Test
    public void pauseStopsTheLoopAndStartRunsItOnFromWhereItWas() throws Exception {
        startLevel();
        press(Canvas.KEY_NUM6, () -> this.effects.stageTick >= 5);
        this.midlet.pauseApp();
        this.effects.gameThread.join(5000);
        assertFalse(this.effects.gameThread.isAlive());
        // The tick and score text are saved so resumption can be shown to continue from them
        // rather than restart.
        int tick = this.effects.stageTick;
        String score = this.effects.scoreText;

        this.midlet.startApp();
        assertEquals(score, this.effects.scoreText);
        press(Canvas.KEY_NUM6, () -> this.effects.stageTick > tick);
        assertEquals(this.effects.SCENE_PLAY, this.effects.scene);
    }
}
