import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** ContactStore's rules, on the emulator's record store that the app's own store shares. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactStoreTest
{
    static ContactStore store;

    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start(new PortalStub());
        store = new ContactStore();
    }

    @Test
    public void a_theListIsSortedCaseInsensitivelyWithoutThePlaceholder()
    {
        for (String name : new String[] {"bob", "Zed", "amy", "Carl"})
        {
            // addContact answers true when the record is saved; its third argument is the flag
            // that getPortalFlag reads back.
            assertTrue(store.addContact(name, "700900111", 0));
        }
        List list = store.getList();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.size(); i++)
        {
            names.append(list.getString(i)).append(' ');
        }
        // The order ignores case: a plain string order would give "Carl Zed amy bob".
        assertEquals("amy bob Carl Zed ", names.toString());
        // size() counts one record more than the four names the list shows, the placeholder that
        // the list leaves out.
        assertEquals(5, store.size());
    }

    @Test
    public void b_namesAreFoundWhateverTheirCaseAndSavedAgainInPlace()
    {
        assertTrue(store.findRecordId("BOB") != 0);
        assertEquals(store.findRecordId("bob"), store.findRecordId("BOB"));
        // Only whole names match; a prefix such as "bo" finds nothing, which the store reports as
        // 0.
        assertEquals(0, store.findRecordId("bo"));
        // "BOB" replaces the record of "bob" instead of adding a new one, so the count stays at 5
        // while the number and flag change.
        assertTrue(store.addContact("BOB", "700900999", 1));
        assertEquals("700900999", store.getNumber("bob"));
        assertEquals(1, store.getPortalFlag("Bob"));
        assertEquals(5, store.size());
    }

    @Test
    public void c_theStoreHoldsFiftyRecords()
    {
        int i = 0;
        // Adds names until addContact refuses; with 5 records already there, names n0 to n44 fit
        // before the limit of 50.
        while (store.addContact("n" + i, "700900111", 0))
        {
            i++;
        }
        assertEquals(50, store.size());
        assertFalse(store.addContact("one more", "700900111", 0));
        // Deleting one record frees a slot, so the add that was refused a moment before now
        // succeeds.
        assertTrue(store.deleteContact("n0"));
        assertTrue(store.addContact("one more", "700900111", 0));
    }
}
