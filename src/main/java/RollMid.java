import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class RollMid extends MIDlet
{
    public Display display;
    private GameCanvas gameCanvas;

    protected void startApp()
    {
        // The canvas and its thread are made once. A resume only clears stopping, so a
        // paused authorization can go on.
        if(gameCanvas == null)
        {
            display = Display.getDisplay(this);
            gameCanvas = new GameCanvas(this);
            display.setCurrent(gameCanvas);
            gameCanvas.startThread();
        }
        gameCanvas.stopping = false;
    }

    protected void pauseApp()
    {
        gameCanvas.stopping = true;
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException
    {
        notifyDestroyed();
    }
}
