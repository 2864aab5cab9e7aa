import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start: the screen that AppMidlet opens on depends on the registration it has stored. */
public class StartTest
{
    @Test
    public void opensOnWelcomeThenOnThePendingRegistrationThenOnThePassword() throws Exception
    {
        Phone.start(new PortalStub());
        Phone.waitFor("Welcome!");
        Phone.command("OK");
        assertTrue(Phone.waitFor("Mobile Info").endsWith("Mobile number "));

        // the portal cannot be reached: the registration stays pending
        Phone.server.stop(0);
        Phone.register("7700900123");
        Phone.waitFor("GPRS error");
        Phone.waitFor("Mobile Info");
        Phone.command("Quit");
        Phone.restart();
        String form = Phone.waitFor("Mobile Info");
        assertTrue(form, form.contains("Country dialling code (e.g. 44 for UK) 44\nMobile number 7700900123"));

        // registered, password not yet entered
        Phone.server = Phone.portal.start();
        Phone.register("7700900123");
        Phone.waitFor("Enter the password");
        Phone.command("Exit");
        Phone.restart();
        assertEquals("Password", Phone.waitFor("Enter the password").split("\n")[0]);
    }
}
