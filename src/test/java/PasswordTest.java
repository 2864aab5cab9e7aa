/*
 * Walks a first start through registration to the password screen. An empty entry is refused as
 * invalid and a wrong one as an invalid user. The password the portal issued leads to the message
 * box, where the midlet holds that password and a key derived from it.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Password: the one the portal sent by SMS installs the app and stores the cipher key. */
public class PasswordTest
{
    @Test
    public void emptyAndWrongPasswordsAreRefusedAndTheRightOneIsStored() throws Exception
    {
        Phone.start(new PortalStub());
        Phone.dismiss("Welcome!");
        Phone.register("7700900123");
        Phone.waitFor("Enter the password");
        String password = Phone.account().password;

        Phone.type("Enter", "");
        Phone.command("OK");
        Phone.dismiss("Invalid entry");

        // Picks an 8-digit value that differs from the real password, so this entry is wrong
        // whatever the portal issued.
        Phone.type("Enter", password.equals("12345678") ? "87654321" : "12345678");
        Phone.command("OK");
        assertEquals("Failure!\nSorry, incorrect password. Invalid user", Phone.dismiss("Failure!"));

        Phone.type("Enter", password);
        Phone.command("OK");
        Phone.dismiss("Success!");
        Phone.waitFor("Write message");
        AppMidlet midlet = (AppMidlet) org.microemu.MIDletBridge.getCurrentMIDlet();
        assertEquals(password, midlet.getPassword());
        // The key is the password written twice and then reversed; for example, "12345678" gives
        // "8765432187654321", the key string that CryptoTest encrypts with.
        assertEquals(new StringBuilder(password + password).reverse().toString(), midlet.getKey());
    }
}
