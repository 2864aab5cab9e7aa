import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Clear Text and Quit: the text in the message box at Quit is there at the next start. */
public class QuitTest
{
    @Test
    public void theMessageTextIsBackAfterQuit() throws Exception
    {
        Phone.start(new PortalStub());
        Phone.login("7700900123");
        Phone.type("", "see you");
        Phone.command("Clear Text");
        assertEquals("Write message\n", Phone.text());
        Phone.type("", "see you later");
        Phone.command("Quit");
        Phone.waitFor("Launcher");
        Phone.restart();
        assertEquals("Write message\nsee you later", Phone.waitFor("Write message"));
    }
}
