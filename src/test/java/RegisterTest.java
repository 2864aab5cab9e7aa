/*
 * Tests the Mobile Info form on a first start, with the tests run in name order on one emulator.
 * Test a shows invalid entries refused with nothing reaching the portal. Test b registers, and the
 * portal stores the account under the dial code plus the number. Test c returns to the welcome
 * screen and registers the full number again: the portal asks for the password once more and
 * creates no second account.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Register: the Mobile Info form's checks, and the registration that the portal answers. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RegisterTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start(new PortalStub());
        // The welcome alert is dismissed once, so the tests start at the Mobile Info form.
        Phone.dismiss("Welcome!");
    }

    @Test
    public void a_invalidEntriesAreRefused() throws Exception
    {
        // Each row breaks one field: an empty nick, an email without "@", nothing before "@",
        // nothing after "@", an empty country code, and mobile "0".
        String[][] entries = {
            {"", "ann@x.com", "44", "7700900123"},
            {"ann", "annx.com", "44", "7700900123"},
            {"ann", "@x.com", "44", "7700900123"},
            {"ann", "ann@", "44", "7700900123"},
            {"ann", "ann@x.com", "", "7700900123"},
            {"ann", "ann@x.com", "44", "0"},
        };
        for (String[] e : entries)
        {
            Phone.waitFor("Mobile Info");
            Phone.type("Nick", e[0]);
            Phone.type("Email", e[1]);
            Phone.type("Country", e[2]);
            Phone.type("Mobile", e[3]);
            Phone.command("Register");
            Phone.dismiss("Invalid entry");
        }
        // No refused entry sent a registration to the portal.
        assertTrue(Phone.portal.accounts.isEmpty());
    }

    @Test
    public void b_validEntriesRegisterTheNumberWithItsDialCode() throws Exception
    {
        Phone.waitFor("Mobile Info");
        Phone.type("Nick", "ann");
        Phone.type("Email", "ann@x.com");
        Phone.type("Country", "44");
        Phone.type("Mobile", "7700900123");
        Phone.command("Register");
        assertTrue(Phone.waitFor("Verify Number").contains("Mobile Number 7700900123 with dial code 44"));
        Phone.command("Yes");
        assertTrue(Phone.waitFor("Password").startsWith("Password\nEnter the password received by SMS \n"));
        assertEquals(1, Phone.portal.accounts.size());
        // The account key is the dial code "44" followed by "7700900123".
        assertTrue(Phone.portal.accounts.containsKey("447700900123"));
    }

    @Test
    public void c_aNumberAlreadyRegisteredAsksToReEnterThePassword() throws Exception
    {
        // the number already begins with its dial code: it is not prefixed again
        Phone.screen().showWelcome("", "");
        Phone.dismiss("Welcome!");
        Phone.register("447700900123");
        Phone.waitFor("Re-Enter the password received by SMS");
        // The count stays at 1: the existing account was found, not duplicated.
        assertEquals(1, Phone.portal.accounts.size());
    }
}
