import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Contacts and Synchronize, logged in. */
public class ContactsTest
{
    @BeforeClass
    public static void login() throws Exception
    {
        Phone.start(new PortalStub());
        Phone.login("7700900123");
    }

    /**
     * Works from the Contacts list: it opens the Add Contact form, fills the fields whose labels
     * begin with Nick and Number, and confirms. Callers wait for the resulting screen themselves.
     */
    static void add(String nick, String number) throws Exception
    {
        Phone.command("Add");
        Phone.waitFor("Add Contact");
        Phone.type("Nick", nick);
        Phone.type("Number", number);
        Phone.command("OK");
    }

    /** Selects the contact of that name in the list, then gives the command. */
    static void on(String name, String command) throws Exception
    {
        List list = (List) Phone.current();
        for (int i = 0; i < list.size(); i++)
        {
            // The match is exact and case-sensitive; if no entry matches, the selection stays
            // where it was and the command acts on that entry.
            if (list.getString(i).equals(name))
            {
                list.setSelectedIndex(i, true);
            }
        }
        Phone.command(command);
    }

    @Test
    public void contactsAreAddedSortedViewedSearchedSelectedAndDeleted() throws Exception
    {
        Phone.command("Contacts");
        Phone.waitFor("Contacts");
        add("Zed", "700900111");
        // The fragment is the title followed by the first entry, so this wait also checks the sort
        // position.
        Phone.waitFor("Contacts\nZed");
        add("amy", "700900789");
        Phone.waitFor("Contacts\namy");
        String[][] refused = {
            {"", "No name\nThe name must be a valid name"},
            {"a*b", "Name restriction\nThe name can not contain '*' character"},
            {"a:b", "Name restriction\nThe name can not contain ':' character"},
            {"AMY", "Name restriction\nThe name already exists"},
        };
        // Each refused name raises an alert whose text contains "\nThe name". Back then leaves the
        // Add Contact form.
        for (String[] r : refused)
        {
            add(r[0], "700900333");
            // "AMY" is refused as already existing, so the app compares names without regard to
            // case, as ContactStore's lookup does.
            assertEquals(r[1], Phone.dismiss("\nThe name"));
            Phone.command("Back");
            Phone.waitFor("Contacts\n");
        }
        // After the refusals only the two valid contacts are listed, with amy before Zed.
        assertEquals("Contacts\namy\nZed", Phone.waitFor("Contacts\n"));

        on("amy", "View");
        assertEquals("View\namy 700900789\nSaved to Portal N", Phone.waitFor("Saved to Portal"));
        Phone.command("Back");

        Phone.waitFor("Contacts\n");
        Phone.command("Search");
        Phone.waitFor("Search criteria");
        Phone.command("Back");
        Phone.waitFor("Contacts\n");
        Phone.command("Search");
        Phone.waitFor("Search criteria");
        Phone.type("Search criteria", "z");
        Phone.command("Search");
        Phone.waitFor("Contacts\n");
        // The search moves the selection asynchronously, so this polls for up to 100 × 50 ms = 5 s
        // until Zed, at index 1, is selected.
        for (int i = 0; i < 100 && ((List) Phone.current()).getSelectedIndex() != 1; i++)
        {
            Thread.sleep(50);
        }
        assertEquals(1, ((List) Phone.current()).getSelectedIndex());

        on("Zed", "Select");
        assertEquals("Enter number:\n700900111", Phone.waitFor("Enter number:"));
        Phone.command("Contacts");
        Phone.waitFor("Contacts\n");
        on("amy", "Select");
        // A second selection appends its number after a "+", which separates the recipients in the
        // message's number field.
        assertEquals("Enter number:\n700900111+700900789", Phone.waitFor("Enter number:"));
        Phone.command("Contacts");

        Phone.waitFor("Contacts\n");
        on("amy", "Delete");
        assertEquals("Delete Name\n Are you sure you wish to delete amy permanently from the name's list?",
                Phone.waitFor("Delete Name"));
        Phone.command("Yes");
        assertEquals("Contacts\nZed", Phone.waitFor("Contacts"));
        Phone.command("Back");
        Phone.waitFor("Write message");
    }

    @Test
    public void synchronizeUploadsContactsAndDeletesThroughThePortal() throws Exception
    {
        // "lee" exists only on the portal side, so seeing it in the list shows that Synchronize
        // downloads contacts.
        Phone.account().contacts.put("lee", "700900333");
        Phone.command("Contacts");
        Phone.waitFor("Contacts");
        add("kim", "700900222");
        Phone.waitFor("Contacts\n");
        Phone.command("Synchronize");
        // "lee" appearing proves the download, and kim's number in the account map proves the
        // upload.
        assertTrue(Phone.waitFor("\nlee").startsWith("Contacts\n"));
        assertEquals("700900222", Phone.account().contacts.get("kim"));

        on("kim", "View");
        assertEquals("View\nkim 700900222\nSaved to Portal Y", Phone.waitFor("Saved to Portal"));
        Phone.command("Back");
        Phone.waitFor("Contacts\n");
        on("kim", "Delete");
        // A contact saved to the portal gets a delete question that covers the portal too.
        assertTrue(Phone.waitFor("Delete Name").endsWith("and from the Portal?"));
        Phone.command("Yes");
        Phone.waitFor("kim successfully removed from Portal");
        assertFalse(Phone.waitFor("Contacts\n").contains("kim"));
        assertFalse(Phone.account().contacts.containsKey("kim"));
        Phone.command("Back");
        Phone.waitFor("Write message");
    }
}
