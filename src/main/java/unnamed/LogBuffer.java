/*
 * Collects log messages in a static Vector in the order they are added. Vector's methods are
 * synchronized, so several threads can call add.
 */
package unnamed;

import java.util.Vector;

public final class LogBuffer
{
    private static Vector messages = new Vector();

    private LogBuffer()
    {
    }

    public static void add(String message)
    {
        messages.addElement(message);
    }
}
