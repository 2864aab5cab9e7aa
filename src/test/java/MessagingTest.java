import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** The message box's jobs, logged in: Send, View Credits, Buy Credits, Delivery Report, Portal Login. */
public class MessagingTest
{
    /** Set by the tests alone: the portal stand-in's payment gateway charges the card. */
    static volatile boolean paid;

    @BeforeClass
    public static void login() throws Exception
    {
        Phone.start(new PortalStub()
        {
            // The gateway accepts a charge only while paid is true; tests that leave the flag
            // false see every charge refused.
            protected boolean charge(String holder, String card, int amount)
            {
                return paid;
            }
        });
        Phone.login("7700900123");
    }

    /** From the message box to the Secure Payment form's Buy, for the package at that index. */
    static void buy(int option, String holder, String card, String month, String year, String cvv) throws Exception
    {
        Phone.command("Buy Credits");
        Phone.waitFor("1 credit");
        Phone.select(option);
        Phone.command("Continue");
        Phone.waitFor("Secure Payment");
        Phone.type("Card Holder", holder);
        // MicroEmulator's NUMERIC field takes no value over 2147483647; a phone takes a card number
        TextField number = (TextField) ((Form) Phone.current()).get(3);
        number.setConstraints(TextField.ANY);
        number.setString(card);
        Phone.type("Expmon", month);
        Phone.type("Expyear", year);
        Phone.type("Cvv", cvv);
        Phone.command("Buy");
    }

    static void send(String numbers) throws Exception
    {
        Phone.command("Send");
        Phone.waitFor("Enter number:");
        // The empty label matches the first TextField of a form, since every label starts with "",
        // or sets a TextBox directly.
        Phone.type("", numbers);
        Phone.command("Send");
    }

    @Test
    public void sendIsRefusedUnpaidAndReachesThePortalOnceCreditsAreBought() throws Exception
    {
        // An empty message is refused before any number is asked for.
        Phone.type("", "");
        Phone.command("Send");
        assertEquals("Invalid\nThe message box cannot be empty", Phone.dismiss("Invalid"));

        // With zero credits on the portal, the send fails with the insufficient-credit alert.
        Phone.account().credits = 0;
        Phone.type("", "Hello there");
        send("447700900456+447700900789");
        assertTrue(Phone.waitFor("SMS Not Sent").contains("Insufficient credit to send a SMS"));
        Phone.waitFor("Write message");

        paid = true;
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
            buy(0, "Ann Lee", "4539578763624286", "08", "29", "123");
            Phone.waitFor("Verify Payment");
            Phone.command("Yes");
            // Package 0 is 100 credits for R50, and the balance is 100 because credits were set to
            // 0 above.
            assertTrue(Phone.dismiss("Successful Payment").endsWith("(R50 = R50). Balance 100 credits"));
            Phone.waitFor("Write message");
            System.setOut(new PrintStream(out, true));
            send("447700900456+447700900789");
            // Two recipients cost two credits: 100 − 2 = 98.
            Phone.waitFor("2 SMS Sent 2 success 0 failed Balance 98");
        }
        finally
        {
            paid = false;
            System.setOut(console);
        }
        // There is one line per recipient with the same text, which shows that the "+"-separated
        // numbers were sent separately.
        assertTrue(out.toString().contains("SMS to 447700900456: Hello there\nSMS to 447700900789: Hello there\n"));
        Phone.waitFor("Write message");
    }

    @Test
    public void viewCreditsShowsThePortalsFigure() throws Exception
    {
        Phone.account().credits = 42;
        Phone.command("View Credits");
        assertTrue(Phone.dismiss("Current Credit").contains("42 SMSs currently available"));
        Phone.waitFor("Write message");
    }

    @Test
    public void buyCreditsOffersThePortalsPricesAndRefusesInvalidCardsAndUnpaidCharges() throws Exception
    {
        int credits = Phone.account().credits;
        Phone.command("Buy Credits");
        // The first package is preselected, and each price is R0.50 per credit, e.g. 200 × 0.50 =
        // R100.
        assertEquals("Packages\n1 credit = R0.50\n(x) 100 credits R50\n( ) 200 credits R100\n"
                + "( ) 500 credits R250\n( ) 1000 credits R500", Phone.waitFor("Packages"));
        Phone.command("Back");
        // Each row breaks one field of an otherwise valid payment: a 15-digit card, an empty
        // holder, month 13, a one-digit month, a one-digit year, and a two-digit CVV.
        String[][] invalid = {
            {"Ann Lee", "453957876362428", "08", "29", "123"},
            {"", "4539578763624286", "08", "29", "123"},
            {"Ann Lee", "4539578763624286", "13", "29", "123"},
            {"Ann Lee", "4539578763624286", "8", "29", "123"},
            {"Ann Lee", "4539578763624286", "08", "9", "123"},
            {"Ann Lee", "4539578763624286", "08", "29", "12"},
        };
        for (String[] c : invalid)
        {
            Phone.waitFor("Write message");
            buy(0, c[0], c[1], c[2], c[3], c[4]);
            assertEquals("Invalid\nPlease enter valid fields for all entries", Phone.dismiss("Invalid"));
            Phone.command("Back");
            Phone.waitFor("Packages");
            Phone.command("Back");
        }
        Phone.waitFor("Write message");
        // A 13-digit card passes the form's checks and reaches Verify Payment. Option 1 is 200
        // credits for R100, and paid is false, so the charge is declined.
        buy(1, "Ann Lee", "4539578763624", "08", "29", "123");
        assertTrue(Phone.waitFor("Verify Payment").contains("will be charged R100."));
        Phone.command("Yes");
        assertTrue(Phone.dismiss("Unsuccessful Payment").contains("Payment gateway is temporarily unavailable"));
        // A declined charge leaves the portal's credits unchanged.
        assertEquals(credits, Phone.account().credits);
        Phone.waitFor("Secure Payment");
        Phone.command("Back");
        Phone.waitFor("Packages");
        Phone.command("Back");
        Phone.waitFor("Write message");
    }

    @Test
    public void deliveryReportSetOnReachesThePortal() throws Exception
    {
        Phone.command("Delivery Report");
        assertTrue(Phone.waitFor("Current Status").contains("(x) OFF\n( ) ON"));
        Phone.select(1);
        Phone.command("Set");
        assertTrue(Phone.dismiss("Delivery Report Status").startsWith("Delivery Report Status\nStatus is set to ON."));
        // The portal stores ON as "1".
        assertEquals("1", Phone.account().report);
        Phone.waitFor("Write message");
        Phone.command("Delivery Report");
        assertTrue(Phone.waitFor("Current Status").contains("( ) OFF\n(x) ON"));
        Phone.command("Back");
        Phone.waitFor("Write message");
    }

    @Test
    public void portalLoginShowsTheNumberAndPassword() throws Exception
    {
        Phone.command("Portal Login");
        assertTrue(Phone.waitFor("Portal").startsWith("Portal\nMobile Number 447700900123\nPassword " + Phone.account().password + "\n"));
        Phone.command("Back");
        Phone.waitFor("Write message");
    }

    @Test
    public void portalRepliesBecomeMessages() throws Exception
    {
        // Feeds raw portal replies to the screen. Code 5 means a frozen account, an empty code
        // points to GPRS, an unknown code gives the generic text, and an Ok reply of unknown type
        // "xyz" also ends in a generic Error.
        Phone.screen().onResponse("Err:crd:5");
        assertEquals("Credit Request Error\nYour account is frozen", Phone.dismiss("Credit Request Error"));
        Phone.screen().onResponse("Err:crd:");
        assertTrue(Phone.dismiss("Credit Request Error").contains("Possible GPRS problems"));
        Phone.screen().onResponse("Err:crd:99");
        assertTrue(Phone.dismiss("Credit Request Error").contains("An unknown error occurred"));
        Phone.screen().onResponse("Ok:xyz:1");
        assertTrue(Phone.dismiss("Error").contains("An unknown error occurred"));
        Phone.waitFor("Write message");
    }
}
