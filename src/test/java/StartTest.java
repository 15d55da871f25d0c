/*
 * Checks the state right after the host starts the MIDlet: loop running, main menu showing with
 * its first entry selected, and a soft key labelled Fine.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends HostTest {

    @Test
    public void hostStartsTheMidletOnTheMainMenu() throws Exception {
        assertTrue(this.effects.gameThread.isAlive());
        assertEquals(this.effects.SCENE_MAIN_MENU, this.effects.scene);
        assertEquals(1, this.effects.mainSel);
        assertEquals("Fine", softKeyCommand().getLabel());
    }
}
