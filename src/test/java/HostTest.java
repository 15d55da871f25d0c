import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/** Starts the MIDlet in MicroEmulator's headless host, as a phone would, and drives it with keypad codes. */
public abstract class HostTest {

    ACO_MonsterLand_h midlet;
    DS_Effects effects;

    @Before
    public void startHost() throws Exception {
        // The system class loader flag makes the host load the MIDlet with the tests' classes, so
        // the cast below and direct field access work.
        Headless.main(new String[] {"--usesystemclassloader", "ACO_MonsterLand_h"});
        this.midlet = (ACO_MonsterLand_h) MIDletBridge.getCurrentMIDlet();
        this.effects = this.midlet.effects;
        // Setup returns only once the canvas is on screen, so every test begins from the game's
        // first scene.
        waitFor(() -> Display.getDisplay(this.midlet).getCurrent() == this.effects);
    }

    @After
    public void stopHost() throws Exception {
        this.midlet.destroyApp(true);
        // The join is bounded to 5 s so a loop that does not stop cannot hang the suite.
        this.effects.gameThread.join(5000);
    }

    /** The command on the canvas's soft key, as the host shows it. */
    Command softKeyCommand() {
        // The soft-key command is taken as the first command the host's current UI holds.
        CommandUI ui = (CommandUI) MIDletBridge.getMIDletAccess(this.midlet).getDisplayAccess().getCurrentUI().getCommandsUI().get(0);
        return ui.getCommand();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A 20 s limit turns a condition that never comes true into a "timed out" failure instead
        // of a hang.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(2);
        }
    }

    /** Holds a key until the game shows the condition, then lets it go. */
    void press(int key, BooleanSupplier until) throws InterruptedException {
        this.effects.keyPressed(key);
        waitFor(until);
        this.effects.keyReleased(key);
    }

    /** Gioca from the main menu, through "Livello 1" into the level. */
    void startLevel() throws InterruptedException {
        press(Canvas.KEY_NUM5, () -> this.effects.scene == this.effects.SCENE_LEVEL_INTRO);
        waitFor(() -> this.effects.scene == this.effects.SCENE_PLAY);
    }
}
