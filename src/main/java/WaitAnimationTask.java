import java.util.Enumeration;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Shows a wrapped message, an animation frame and the seconds waited so far */
final class WaitAnimationTask extends TimerTask {
  private Canvas canvas;
  private Image[] frames;
  private String message;
  private int frameIndex;
  private long startTime;
  private long currentTime;
  private MainScreen owner;

  /** Builds a new WaitAnimationTask */
  public WaitAnimationTask(MainScreen owner, Canvas canvas, Image[] frames,
                           String message) {
    this.canvas = canvas;
    this.frames = frames;
    this.message = message;
    this.owner = owner;
    startTime = currentTime = System.currentTimeMillis();
  }

  /** Render its animations onto the given view/buffer */
  public final void paint(Graphics g) {
    int canvasWidth = canvas.getWidth() - 1;
    int canvasHeight = canvas.getHeight();

    g.setColor(255, 255, 255);
    g.fillRect(0, 0, canvasWidth, canvasHeight);
    g.setColor(0, 0, 0);

    // Write always message
    Font f = g.getFont();
    int lineHeight = f.getHeight() + 1, numOfChars, lineX = 1, wordWidth = 0, numOfLines = 0, lineY =
        5, nextLine = 1;
    char[] charArray;

    // Split message into words
    Vector words = owner.split(message, ' ');

    // Print word by word
    Enumeration e = words.elements();
    while (e.hasMoreElements()) {
      wordWidth = 0;
      String str = (String) e.nextElement();
      charArray = new char[str.length()];

      str.getChars(0, str.length(), charArray, 0);

      // Determine word width
      for (int i = 0; i < charArray.length; i++) {
        wordWidth += f.charWidth(charArray[i]);
      }

      if (canvasWidth - lineX < wordWidth) {
        lineY += lineHeight;
        // lineX is where the drawn word ends
        lineX = 1 + wordWidth;
        nextLine = 1;
      } else {
        lineX = nextLine + wordWidth;
      }

      g.drawString(str, nextLine, lineY, Graphics.TOP | Graphics.LEFT);

      // Update counters
      nextLine = lineX + 2;
    }

    // Clear up
    words.removeAllElements();

    // Draw animation to centre of screen
    lineY += lineHeight;

    g.drawImage(frames[frameIndex], canvas.getWidth() / 2 - frames[frameIndex].getWidth() / 2, lineY,
            Graphics.TOP | Graphics.LEFT);

    // Draw seconds wait
    lineY += lineHeight;

    String s = String.valueOf((currentTime - startTime) / 1000);

    g.drawString(s,
            canvas.getWidth() / 2 - f.charsWidth(s.toCharArray(), 0, s.length()) / 2,
            lineY, Graphics.TOP | Graphics.LEFT);
  }

  public final void run() {
    currentTime = System.currentTimeMillis();
    long timeRequested = (long) ((currentTime - startTime) / 1000);

    // Give up after a minute
    if (timeRequested > 60) {
      if (canvas != null) {
        this.stop();
      }

      owner.timedOut = true;
    }

    if (++frameIndex >= frames.length) {
      frameIndex = 0;
    }

    if (canvas != null && canvas.isShown()) {
      canvas.repaint();
      canvas.serviceRepaints();
    }
  }

  public final void setMessage(String theMessage) {
    message = theMessage;
  }

  public final void stop() {
    cancel();
  }
}
