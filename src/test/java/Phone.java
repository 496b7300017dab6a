import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.media.Player;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.util.MemoryRecordStoreManager;

import static org.junit.Assert.fail;

/**
 * Starts RollMid in MicroEmulator's headless launcher, once a JVM, and starts it again as its
 * launcher does; the keys go through GameCanvas.keyPressed as a user's would.
 */
abstract class Phone
{
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static RollMid midlet;
    static GameCanvas game;

    @Before
    public void unpaid()
    {
        ImageLoader.paid = false;
    }

    /** Ends a running game, then starts the MIDlet with the phone's stores as they are. */
    static GameCanvas start()
    {
        if(MIDletBridge.getMicroEmulator() == null)
        {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "RollMid"});
        }
        else
        {
            if(midlet != null && MIDletBridge.getCurrentMIDlet() == midlet)
            {
                set(game, "exitRequested", true);
                waitUntil(() -> MIDletBridge.getCurrentMIDlet() != midlet);
            }
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        midlet = (RollMid) MIDletBridge.getCurrentMIDlet();
        waitUntil(() -> midlet.display.getCurrent() instanceof GameCanvas);
        game = (GameCanvas) midlet.display.getCurrent();
        return game;
    }

    /** A start on a phone with empty stores. */
    static GameCanvas startClean()
    {
        if(MIDletBridge.getMicroEmulator() != null)
        {
            ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(new MemoryRecordStoreManager());
        }
        return start();
    }

    /** The sound prompt answered with music off. */
    static void toTitle()
    {
        game.keyPressed(RIGHT_SOFT);
    }

    /** From the title through the paid authorization into the menu. */
    static void toMenu()
    {
        ImageLoader.paid = true;
        toTitle();
        game.keyPressed(SELECT);
        game.keyPressed(SELECT);
        waitFor(60);
    }

    /** Menu item 1, chapter 0, past the help screen into play. */
    static void toPlay()
    {
        toMenu();
        game.keyPressed(SELECT);
        game.keyPressed(SELECT);
        waitFor(20);
        game.keyPressed(SELECT);
        waitFor(30);
    }

    static void waitFor(int screenState)
    {
        waitUntil(() -> game.screenState == screenState);
    }

    static void waitUntil(BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 20000;
        while(!condition.getAsBoolean())
        {
            if(System.currentTimeMillis() > end)
            {
                fail("timed out" + (game == null ? "" : " on screen " + game.screenState));
            }
            try
            {
                Thread.sleep(20);
            }
            catch(InterruptedException e)
            {
                throw new RuntimeException(e);
            }
        }
    }

    static Player player()
    {
        return (Player) get(game, "player");
    }

    static Object get(Object object, String name)
    {
        try
        {
            return field(object, name).get(object);
        }
        catch(ReflectiveOperationException e)
        {
            throw new RuntimeException(e);
        }
    }

    static void set(Object object, String name, Object value)
    {
        try
        {
            field(object, name).set(object, value);
        }
        catch(ReflectiveOperationException e)
        {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Object object, String name) throws NoSuchFieldException
    {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
