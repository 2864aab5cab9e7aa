/*
 * Shows a Status form whose image item flips between two frames every 300 ms on its own thread
 * while started, with a Cancel command that stops the animation and returns to the screen given at
 * construction. start and stop turn the animation on and off, and setText puts a label over the
 * image.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

class ProgressScreen extends Form implements Runnable, CommandListener
{
    private final Command cancelCommand;
    private final Display display;
    private final Displayable previous;
    private final ImageItem imageItem;
    private final Image frame1, frame2;

    private volatile boolean stopRequested = false;
    private volatile boolean animating = false;
    private Thread animThread = null;
    private int frameIndex = 0;

    ProgressScreen(Display display, Displayable previous)
    {
        super("Status");
        this.display = display;
        this.previous = previous;

        // Load animation frames
        frame1 = loadImage("/5.png");
        frame2 = loadImage("/6.png");

        // Create ImageItem for animation
        imageItem = new ImageItem("", frame1, ImageItem.LAYOUT_LEFT | ImageItem.LAYOUT_NEWLINE_AFTER, "");
        append(imageItem);

        // Cancel command
        cancelCommand = new Command("Cancel", Command.SCREEN, 1);
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    public void run()
    {
        // Runs only while this thread is the latest animThread, so a new start makes an older
        // thread exit at its next check; stop ends it within about 300 ms, since nothing wakes the
        // wait early.
        while (Thread.currentThread() == animThread && !stopRequested)
        {
            if (animating)
            {
                // Even frame counts show frame1 and odd ones frame2.
                Image currentFrame = (frameIndex % 2 == 0) ? frame1 : frame2;
                imageItem.setImage(currentFrame);
                frameIndex++;
            }

            try
            {
                synchronized (this)
                {
                    wait(300);
                }
            }
            catch (InterruptedException e) {}
        }
    }

    public void commandAction(Command c, Displayable d)
    {
        if (c == cancelCommand)
        {
            stop();
            display.setCurrent(previous);
        }
    }

    /*********** Utility methods ************/
    void start()
    {
        // A form with exactly two items gets the image item inserted at the top, and stop deletes
        // the top item only when three are present, so the two undo each other.
        int size = size();
        if (size == 2)
        {
            insert(0, imageItem);
        }
        stopRequested = false;
        animating = true;
        animThread = new Thread(this);
        animThread.start();
    }

    void stop()
    {
        stopRequested = true;
        animating = false;

        int size = size();
        if (size == 3)
        {
            delete(0);
        }
    }

    void setText(String label)
    {
        imageItem.setLabel(label);
    }

    static Image loadImage(String path)
    {
        // Stays null when the image cannot be loaded.
        Image image = null;
        try
        {
            image = Image.createImage(path);
        }
        catch (Exception e) {}
        return image;
    }
}
