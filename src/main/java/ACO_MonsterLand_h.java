/*
 * Runs a MIDlet that shows a DS_Effects screen with one exit command and passes the lifecycle
 * calls on to it: startApp starts its loop, pauseApp stops it running, and destroyApp clears the
 * display and stops the loop.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class ACO_MonsterLand_h extends MIDlet implements CommandListener {

    Display display;
    DS_Effects effects;

    public ACO_MonsterLand_h()
    {
        display = Display.getDisplay(this);
        effects = new DS_Effects(display);
        effects.addCommand(exitCommand);
        effects.setCommandListener(this);
    }

    /**
     * Field initializers run before the constructor body, so this command already exists when the
     * constructor adds it to the screen.
     */
    private Command exitCommand = new Command("Fine", Command.SCREEN, 0);

    public void commandAction(Command c, Displayable d)
    {
        // Other commands are ignored. Exit runs the same cleanup as a platform-initiated destroy,
        // then tells the platform the MIDlet has finished.
        if(c == exitCommand) {
            destroyApp(false);
            notifyDestroyed();
        }
    }

    public void destroyApp(boolean unconditional)
    {
        display.setCurrent(null);
        effects.stopLoop();
    }

    public void pauseApp()
    {
        effects.stopRunning();
    }

    public void startApp()
        throws MIDletStateChangeException
    {
        effects.startLoop();
    }

}
