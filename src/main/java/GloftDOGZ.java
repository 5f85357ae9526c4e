import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the one Game canvas, shows it and runs its loop on a thread of its own.
 */
public final class GloftDOGZ extends MIDlet
{
    /** The running MIDlet */
    static GloftDOGZ midlet;
    /** The game canvas and its loop */
    static Game engine;

    public GloftDOGZ()
    {
        // Kept static so that other classes can reach the MIDlet.
        midlet = this;
    }

    protected final void startApp()
    {
        // The first start creates the game; later starts come after pauseApp and resume it.
        if (engine == null)
        {
            engine = new Game();
            Display.getDisplay(this).setCurrent(engine);
            // The loop runs on its own thread so that startApp returns to the platform at once.
            new Thread(engine).start();
        }
        else
            engine.resumeGame();
    }

    protected final void pauseApp()
    {
        // startApp always runs before this, so engine is set.
        engine.suspendGame();
    }

    protected final void destroyApp(boolean unconditional)
    {
        // Ends the game loop if it still runs, then the MIDlet.
        engine.stopGame();
        notifyDestroyed();
    }
}
