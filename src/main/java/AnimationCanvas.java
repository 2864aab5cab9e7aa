/*
 * Paints each added wait-animation task over a white background. On devices without built-in
 * double buffering it draws into an off-screen image and copies that image to the screen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class AnimationCanvas extends Canvas {
  private Image buffer;
  private Vector tasks;

  public AnimationCanvas(Display display) {
    super();
    tasks = new Vector();
    if (!isDoubleBuffered()) {
      // The buffer is sized once, to the canvas at construction. It stays null on double-buffered
      // devices, and paint uses that to decide where to draw.
      buffer = Image.createImage(getWidth(), getHeight());
    }
  }

  public final void addTask(WaitAnimationTask wat) {
    tasks.addElement(wat);
  }

  /** Render its animations onto the given view/buffer */
  protected final void paint(Graphics gr) {
    Graphics g;
    if (buffer != null) {
      g = buffer.getGraphics();
    } else {
      g = gr;
    }

    g.setColor(255, 255, 255);
    g.fillRect(0, 0, getWidth(), getHeight());

    for (int i = 0; i < tasks.size(); i++) {
      WaitAnimationTask task = (WaitAnimationTask) tasks.elementAt(i);
      task.paint(g);
    }

    // Copy the off-screen buffer to the screen
    if (g != gr) {
      gr.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
  }
}
