/*
 * Plays a URL or a local file through the media API and returns to the previous screen when
 * closed. The constructor saves the current Displayable, then creates, realizes and starts a
 * Player; for video it also switches to a full-screen canvas. On any failure it closes the player
 * and the stream and rethrows the original throwable unchanged, so callers see the real cause.
 * close releases the player and restores the saved screen.
 */
package com.jaltemex.midp2;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

public final class MediaPlayback implements PlayerListener {
    private Player player = null;
    private Displayable previousDisplayable = null;
    private Display display = null;
    private Canvas canvas = new FullScreenCanvas(this);
    public boolean playing = false;

    
    public MediaPlayback(String fileNameOrUrl, TypeInfo type, Display display) {
        InputStream in = null;
        try {
            this.previousDisplayable = display.getCurrent();
            this.display = display;

            // Any string containing :// goes to the media Manager as a locator; other strings are
            // opened as local files and need a content type.
            if (fileNameOrUrl.indexOf("://") >= 0) {
                this.player = Manager.createPlayer(fileNameOrUrl);
            } else {
                if (type == null) {
                    throw new IOException("No content type.");
                }
                this.player = Manager.createPlayer(in = FileManager.openInputStream(fileNameOrUrl), type.description);
            }
            this.player.addPlayerListener(this);
            this.player.realize();

            // video content is shown full screen on the playback canvas
            if (type != null && type.code == 3) {
                VideoControl control = (VideoControl) this.player.getControl("javax.microedition.media.control.VideoControl");
                if (control == null) {
                    throw new MediaException("No VideoControl!!");
                }
                control.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this.canvas);
                control.setDisplayFullScreen(true);
                control.setVisible(true);
                display.setCurrent(this.canvas);
            }
            this.player.start();
        } catch (Throwable thrown) {
            if (this.player != null) {
                this.player.close();
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException exception) {
                }
            }
            throw rethrow(thrown);
        }
    }

    public final void close() {
        try {
            if (this.canvas != null) {
                this.canvas = null;
            }
        }
        catch (Exception exception) {
        }
        try {
            this.player.close();
        }
        catch (Exception exception) {
        }
        // The screen is restored only if one was current when playback began.
        if (this.previousDisplayable != null) {
            this.display.setCurrent(this.previousDisplayable);
        }
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
    }

    // passes checked exceptions through without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
