// Device stand-in: MicroEmulator 2.0.4 has no MMAPI VideoControl; the interface holds only the
// members PageEngine calls. The stand-in SilentPlayer offers it.
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {
   Object initDisplayMode(int mode, Object arg);

   void setDisplayLocation(int x, int y);

   void setDisplaySize(int width, int height) throws MediaException;

   void setVisible(boolean visible);
}
