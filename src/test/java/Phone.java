import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import com.sun.net.httpserver.HttpServer;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Test helper: AppMidlet in MicroEmulator's Headless start, with the portal stand-in behind the proxy settings. */
final class Phone
{
    static PortalStub portal;
    static HttpServer server;

    static void start(PortalStub stub) throws Exception
    {
        portal = stub;
        server = portal.start();
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "AppMidlet"});
        waitFor("");
    }

    /** Starts AppMidlet again in the same emulator, its record stores kept. */
    static void restart() throws Exception
    {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor("");
    }

    /** From the Mobile Info form: registers the number with dial code 44, answers Verify Number with Yes. */
    static void register(String number) throws Exception
    {
        type("Nick", "ann");
        type("Email", "ann@x.com");
        type("Country", "44");
        type("Mobile", number);
        command("Register");
        waitFor("Verify Number");
        command("Yes");
    }

    /** From a first start: registers the number, enters the password that the portal sent, and reaches the message box. */
    static void login(String number) throws Exception
    {
        waitFor("Welcome!");
        command("OK");
        waitFor("Mobile Info");
        register(number);
        waitFor("Enter the password");
        type("Enter", portal.accounts.get("44" + number).password);
        command("OK");
        waitFor("Success!");
        command("OK");
        waitFor("Write message");
    }

    /** The portal's account of the number that the tests register. */
    static PortalStub.Account account()
    {
        return portal.accounts.get("447700900123");
    }

    static MessageScreen screen() throws Exception
    {
        java.lang.reflect.Field f = AppMidlet.class.getDeclaredField("screen");
        f.setAccessible(true);
        return (MessageScreen) f.get(MIDletBridge.getCurrentMIDlet());
    }

    static DisplayAccess access()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current()
    {
        return MIDletBridge.getMIDletAccess() == null ? null : access().getCurrent();
    }

    /** Delivers the current screen's command of that label, as the emulator does for a key. */
    static void command(String label) throws Exception
    {
        Displayable d = current();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(d))
        {
            if (((Command) c).getLabel().equals(label))
            {
                // on a thread of its own, as the emulator's key events: a command that hangs fails the test
                Thread t = new Thread(() -> access().commandAction((Command) c, d));
                t.setDaemon(true);
                t.start();
                t.join(20000);
                if (t.isAlive())
                {
                    throw new AssertionError("command " + label + " hangs");
                }
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + text());
    }

    /**
     * Waits for the alert of that title and for its end: OK dismisses one that waits for the user;
     * a timed one is left to time out, since the emulator's timer shows its next screen anyway.
     */
    static String dismiss(String title) throws Exception
    {
        String text = waitFor(title);
        Displayable alert = current();
        if (!(alert instanceof Alert))
        {
            throw new AssertionError("no alert: " + text);
        }
        if (((Alert) alert).getTimeout() == Alert.FOREVER)
        {
            command("OK");
        }
        for (int i = 0; i < 200 && current() == alert; i++)
        {
            Thread.sleep(50);
        }
        return text;
    }

    /** Selects the entry of the current List, or of the current Form's choice group. */
    static void select(int index)
    {
        Displayable d = current();
        if (d instanceof Choice)
        {
            ((Choice) d).setSelectedIndex(index, true);
            return;
        }
        for (int i = 0; i < ((Form) d).size(); i++)
        {
            if (((Form) d).get(i) instanceof Choice)
            {
                ((Choice) ((Form) d).get(i)).setSelectedIndex(index, true);
            }
        }
    }

    /** Types into the current TextBox, or into the current Form's TextField of that label. */
    static void type(String label, String value)
    {
        Displayable d = current();
        if (d instanceof TextBox)
        {
            ((TextBox) d).setString(value);
            return;
        }
        Form form = (Form) d;
        for (int i = 0; i < form.size(); i++)
        {
            if (form.get(i) instanceof TextField && form.get(i).getLabel().startsWith(label))
            {
                ((TextField) form.get(i)).setString(value);
                return;
            }
        }
        throw new AssertionError("no field " + label + " on " + text());
    }

    /** What the current screen shows: its title, then each item's label and text, one a line. */
    static String text()
    {
        Displayable d = current();
        if (d == null)
        {
            return "";
        }
        StringBuilder sb = new StringBuilder(String.valueOf(d.getTitle()));
        if (d instanceof Alert)
        {
            sb.append('\n').append(((Alert) d).getString());
        }
        else if (d instanceof TextBox)
        {
            sb.append('\n').append(((TextBox) d).getString());
        }
        else if (d instanceof Choice)
        {
            for (int i = 0; i < ((Choice) d).size(); i++)
            {
                sb.append('\n').append(((Choice) d).getString(i));
            }
        }
        else if (d instanceof Form)
        {
            for (int i = 0; i < ((Form) d).size(); i++)
            {
                Item item = ((Form) d).get(i);
                sb.append('\n').append(item.getLabel() == null ? "" : item.getLabel());
                if (item instanceof StringItem)
                {
                    sb.append(' ').append(((StringItem) item).getText());
                }
                else if (item instanceof TextField)
                {
                    sb.append(' ').append(((TextField) item).getString());
                }
                else if (item instanceof ImageItem)
                {
                    sb.append(' ').append(((ImageItem) item).getAltText());
                }
                else if (item instanceof ChoiceGroup)
                {
                    ChoiceGroup cg = (ChoiceGroup) item;
                    for (int j = 0; j < cg.size(); j++)
                    {
                        sb.append('\n').append(cg.isSelected(j) ? "(x) " : "( ) ").append(cg.getString(j));
                    }
                }
            }
        }
        return sb.toString();
    }

    /** Waits until the current screen's text holds the fragment; returns that text. */
    static String waitFor(String fragment) throws InterruptedException
    {
        for (int i = 0; i < 200; i++)
        {
            String text = text();
            if (current() != null && text.contains(fragment))
            {
                return text;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("waited for \"" + fragment + "\", screen shows:\n" + text());
    }
}
