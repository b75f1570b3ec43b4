/*
 * Stand-in for the called part of JSR-135's VideoControl, which MicroEmulator does not ship.
 * MicroEmulator's players return no such control, so video playback ends at MediaPlayback's
 * "No VideoControl" check.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control
{
  int USE_DIRECT_VIDEO = 1;

  Object initDisplayMode(int mode, Object arg);

  void setDisplayFullScreen(boolean fullScreen) throws MediaException;

  void setVisible(boolean visible);
}
