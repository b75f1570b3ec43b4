/*
 * Stand-in for the called part of JSR-120 (WMA), which MicroEmulator does not ship.
 */
package javax.wireless.messaging;

public interface Message
{
}
