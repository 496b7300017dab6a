import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the carrier's network billing service, which can't be had here. It has no
 * customer and refuses every authorization step. Only a test's own code sets paid to make it
 * grant them.
 */
public class ImageLoader
{
    static boolean paid = false;
    public String customerId = "0";

    public ImageLoader(MIDlet midlet, String resource)
    {
    }

    public boolean authorize(int step, boolean flag)
    {
        return paid;
    }
}
