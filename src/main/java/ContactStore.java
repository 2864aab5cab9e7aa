/*
 * Keeps contacts in the "names" record store, one record per contact holding a name, a phone and
 * an int flag, and lists them in case-insensitive name order through one sorted RecordEnumeration
 * that uses this class as its comparator. A placeholder record is written when the store is first
 * created and is hidden from the list. Lookups, updates and deletes find records by a linear
 * case-insensitive name scan in findRecordId, and adds and deletes set dirty so the next use of
 * the shared enumeration rebuilds it before rewinding.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class ContactStore implements RecordComparator
{
    private RecordStore store;
    private RecordEnumeration enm;
    private boolean dirty;

    public ContactStore()
    {
        super();
        store = null;
        enm = null;
        dirty = false;
        open();
    }

    private void open()
    {
        try
        {
            // Opening without create first tells a new store from an existing one, so the
            // placeholder is written only once; enm is still null at that point, so findRecordId
            // returns 0 and the placeholder is always added as a new record.
            try
            {
                // try to open the store for read/write access
                store = RecordStore.openRecordStore("names", false);
            }
            catch (RecordStoreNotFoundException rnfe)
            {
                // create if not present
                store = RecordStore.openRecordStore("names", true);

                // add a placeholder record
                addContact("_&placeholder", "1", 0);
            }
            // If opening or enumerating fails, enm stays null and getList, size and the name
            // lookups return empty or not-found results.
            enm = store.enumerateRecords(null, this, true);
        }
        catch (RecordStoreException rse) {}
        catch (NullPointerException npe) {}
    }

    /**
     * Orders records by their leading name field after toUpperCase, so "bob" against "Alice"
     * compares "BOB" with "ALICE" and returns FOLLOWS. If the first record's name cannot be read,
     * neither name is read and the pair compares EQUIVALENT.
     */
    public int compare(byte[] rec1, byte[] rec2)
    {
        ByteArrayInputStream bais = new ByteArrayInputStream(rec1);
        DataInputStream dis = new DataInputStream(bais);

        ByteArrayInputStream bais2 = new ByteArrayInputStream(rec2);
        DataInputStream dis2 = new DataInputStream(bais2);

        String rec1String = "";
        String rec2String = "";
        try
        {
            rec1String = dis.readUTF();
            rec2String = dis2.readUTF();
        }
        catch (EOFException eof) {}
        catch (IOException ioe) {}

        String upperRec1String = rec1String.toUpperCase();
        String upperRec2String = rec2String.toUpperCase();

        if (upperRec1String.compareTo(upperRec2String) < 0)
        {
            // rec1 is less than rec2
            return RecordComparator.PRECEDES;
        }
        else if (upperRec1String.compareTo(upperRec2String) > 0)
        {
            // rec1 is greater than rec2
            return RecordComparator.FOLLOWS;
        }
        else
        {
            // rec1 is equal to rec2
            return RecordComparator.EQUIVALENT;
        }
    }

    public List getList()
    {
        List list = new List("Contacts", List.IMPLICIT);
        Image image = null;

        // A missing icon leaves image null and the entries are appended as text only.
        try
        {
            image = Image.createImage("/icons/b.png");
        }
        catch (Exception e) {}

        // rewind the enumeration, rebuilding it if records changed
        if (enm != null)
        {
            // An IllegalStateException from rebuild or reset swaps in a fresh sorted enumeration;
            // if that also fails, enm stays null and the list comes back empty.
            try
            {
                if (dirty)
                {
                    enm.rebuild();
                    dirty = false;
                }
                enm.reset();
            }
            catch (IllegalStateException ise)
            {
                enm = null;
                try
                {
                    enm = store.enumerateRecords(null, this, true);
                }
                catch (RecordStoreException rse) {}
            }

        }

        // Reading all three fields means a record missing any of them is skipped by its exception,
        // while the placeholder is read but not appended.
        while (enm != null && enm.hasNextElement())
        {
            try
            {
                byte[] rec = enm.nextRecord();
                ByteArrayInputStream bais = new ByteArrayInputStream(rec);
                DataInputStream dis = new DataInputStream(bais);
                String name = dis.readUTF();
                dis.readUTF(); // phone number
                dis.readInt(); // portal flag

                // skip the placeholder record
                if (!name.equals("_&placeholder"))
                {
                    list.append(name, image);
                }
            }
            catch (RecordStoreException rse) {}
            catch (EOFException eofe) {}
            catch (IOException ioe) {}
        }
        return list;
    }

    public int size()
    {
        // rewind the enumeration, rebuilding it if records changed
        if (enm != null)
        {
            try
            {
                if (dirty)
                {
                    enm.rebuild();
                    dirty = false;
                }
                enm.reset();
            }
            catch (IllegalStateException ise)
            {
                enm = null;
                try
                {
                    enm = store.enumerateRecords(null, this, true);
                }
                catch (RecordStoreException rse) {}
            }

        }

        // Counts every record, placeholder included, so two named contacts report 3; count rises
        // before nextRecord, so a record that fails to load is still counted.
        int count = 0;
        while (enm != null && enm.hasNextElement())
        {
            try
            {
                ++count;
                enm.nextRecord();
            }
            catch (RecordStoreException rse) {}
        }
        return count;
    }

    /*********** Utility methods ************/

    // save contact data to persistent storage
    public boolean addContact(String name, String phone, int portalFlag)
    {
        boolean success = false;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try
        {
            dos.writeUTF(name);
            dos.writeUTF(phone);
            dos.writeInt(portalFlag);
        }
        catch (IOException e) { }

        byte[] b = baos.toByteArray();
        int id = 0;
        id = findRecordId(name);

        // A contact with the same name in any letter case is overwritten in place with the new
        // spelling, phone and flag; its uppercase name is unchanged, so the sort order holds and
        // dirty is left alone.
        if (id != 0)
        {
            try
            {
                store.setRecord(id, b, 0, b.length);
                success = true;
            }
            catch (RecordStoreException rse) {}
        }
        else
        {
            // check if size allows added record
            try {
              // New records are refused once the store holds 50, the placeholder counting toward
              // that limit, and a refusal returns false.
              if (store.getNumRecords() < 50)
              {
                  store.addRecord(b, 0, b.length);
                  // dirty makes the next use of the enumeration rebuild it so the new record is
                  // included.
                  dirty = true;
                  success = true;
              }
            } catch (RecordStoreException rse) {}
        }
        return success;
    }

    // remove contact data from persistent storage
    public boolean deleteContact(String name)
    {
        boolean success = false;

        // Deletes the record whose name matches ignoring case; false when no such contact exists
        // or the delete fails.
        int id = findRecordId(name);

        if (id != 0)
        {
            try
            {
                store.deleteRecord(id);
                dirty = true;
                success = true;
            }
            catch (RecordStoreException rse) {}
        }
        return success;
    }
    // look up and return value of contact
    public String getNumber(String name)
    {
        // Stays null when the name is unknown or the record cannot be read.
        String value = null;
        int id = findRecordId(name);

        if (id != 0)
        {
            try
            {
                byte[] b = store.getRecord(id);
                ByteArrayInputStream bais = new ByteArrayInputStream(b);
                DataInputStream dis = new DataInputStream(bais);
                dis.readUTF(); // name
                value = dis.readUTF(); // phone number
            }
            catch (RecordStoreException rse) {}
            catch (EOFException eofe) {}
            catch (IOException ioe) {}
        }
        return value;
    }

    public int getPortalFlag(String name)
    {
        // -1 means an unknown name or an unreadable record.
        int flag = -1;
        int id = findRecordId(name);

        if (id != 0)
        {
            try
            {
                byte[] b = store.getRecord(id);
                ByteArrayInputStream bais = new ByteArrayInputStream(b);
                DataInputStream dis = new DataInputStream(bais);
                dis.readUTF(); // name
                dis.readUTF(); // phone number
                flag = dis.readInt(); // portal flag
            }
            catch (RecordStoreException rse) {}
            catch (EOFException eofe) {}
            catch (IOException ioe) {}
        }
        return flag;
    }

    // find the record id of a contact, 0 if not found
    public int findRecordId(String name)
    {
        // Record IDs start at 1, so 0 is free to mean not found. The scan walks the sorted
        // enumeration comparing uppercased names and returns the first match; any read failure
        // ends it with 0, even if a later record would have matched.
        int recordId = 0;

        if (enm != null)
        {
            if (dirty)
            {
                enm.rebuild();
                dirty = false;
            }
            enm.reset();

            try
            {
                while (enm.hasNextElement())
                {
                    recordId = enm.nextRecordId();
                    byte[] b = store.getRecord(recordId);
                    ByteArrayInputStream bais = new ByteArrayInputStream(b);
                    DataInputStream dis = new DataInputStream(bais);
                    String storedName = dis.readUTF().toUpperCase();
                    // sanitise;convert to uppercase
                    name = name.toUpperCase();
                    if (storedName.equals(name))
                    {
                        return recordId;
                    }
                    recordId = 0;
                }
            }
            catch (RecordStoreException rse)
            {
                recordId = 0;
            }
            catch (EOFException eofe)
            {
                recordId = 0;
            }
            catch (IOException ioe)
            {
                recordId = 0;
            }
        }
        return recordId;
    }

    // close the record store
    public void close()
    {
        try
        {
            store.closeRecordStore();
        }
        catch (RecordStoreException rse) {}
    }
}
