/*
 * Keeps a capped list of names, each saved with a number and an int, as records serialized in the
 * order UTF name, UTF number, int. A sorted enumeration over the store drives both the on-screen
 * list and the lookup of a record id by case-insensitive name. Saving, removing and reading a
 * number or int all go through that lookup. A new store is seeded with a placeholder record that
 * the list hides. Errors are swallowed and reported as false, null, 0 or -1.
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

/**
 * Keeps names with their numbers in a record store, sorted by name.
 */
public final class NameStore implements RecordComparator {

  private RecordStore store = null;
  private RecordEnumeration enumeration = null;
  /**
   * Set after an add or delete, so the next lookup or list build calls rebuild before walking the
   * enumeration.
   */
  private boolean dirty = false;
  private String title = "";

  public NameStore(String title) {
    super();
    // open runs before title is assigned; only buildList reads title.
    open();
    this.title = title;
  }

  private void open() {
    try {
      try {
        // Opening without create first tells a new store from an existing one, so the placeholder
        // is added only once.
        store = RecordStore.openRecordStore("names", false);
      } catch (RecordStoreNotFoundException e) {
        store = RecordStore.openRecordStore("names", true);
        // Add in placeholder, thereby ensuring always a record present
        saveName("_&placeholder", "1", 0);
      }
      // Passing this as comparator sorts records with compare; the last argument asks the platform
      // to keep the enumeration updated.
      enumeration = store.enumerateRecords(null, this, true);
    } catch (RecordStoreException e) {
    } catch (NullPointerException e) {
    }
  }

  /**
   * Sort records alphabetically
   */
  public final int compare(byte[] rec1, byte[] rec2) {
    ByteArrayInputStream bais1 = new ByteArrayInputStream(rec1);
    DataInputStream dis1 = new DataInputStream(bais1);
    ByteArrayInputStream bais2 = new ByteArrayInputStream(rec2);
    DataInputStream dis2 = new DataInputStream(bais2);

    String name1 = "";
    String name2 = "";

    // A read failure leaves the unread names empty. For example, a bad first record leaves both
    // names empty, so the pair compares EQUIVALENT.
    try {
      name1 = dis1.readUTF();
      name2 = dis2.readUTF();
    } catch (EOFException eofe) {
    } catch (IOException ioe) {
    }

    // Upper-casing makes the order case-insensitive: "bob" and "Bob" are EQUIVALENT, and "alice"
    // PRECEDES "Bob".
    name1 = name1.toUpperCase();
    name2 = name2.toUpperCase();

    if (name1.compareTo(name2) < 0) {
      return RecordComparator.PRECEDES;
    }

    if (name1.compareTo(name2) > 0) {
      return RecordComparator.FOLLOWS;
    }

    return RecordComparator.EQUIVALENT;
  }

  // Build a new list from the phone book each time required
  public final List buildList() {
    List list = new List(title, List.IMPLICIT);
    Image image = null;

    try {
      // A missing icon is tolerated, and entries are then appended without an image.
      image = Image.createImage("/b.png");
    } catch (Exception ioe) {
    }

    if (enumeration != null) {
      try {
        // rebuild picks up adds and deletes, and reset starts from the first record, so every call
        // lists the whole store.
        if (dirty) {
          enumeration.rebuild();
          dirty = false;
        }
        enumeration.reset();
      } catch (IllegalStateException ise) {
        // make a new enumeration on an error
        enumeration = null;

        // A fresh sorted enumeration replaces one that threw. If that fails too, enumeration stays
        // null and an empty list is returned.
        try {
          enumeration =
              store.enumerateRecords(null, this, true);
        } catch (RecordStoreException rse) {
        }
      }
    }

    // Fill list
    while (enumeration != null && enumeration.hasNextElement()) {
      try {
        ByteArrayInputStream bais =
            new ByteArrayInputStream(enumeration.nextRecord());
        DataInputStream dis = new DataInputStream(bais);
        String name = dis.readUTF();
        dis.readUTF();
        dis.readInt(); // skip number and stored int

        // Skip the placeholder record
        if (!name.equals("_&placeholder")) {
          list.append(name, image);
        }
      } catch (RecordStoreException e) {
      } catch (EOFException e) {
      } catch (IOException ioe) {
      }
    }
    return list;
  }

  /**
   * Saves an entry in the address book.
   * @return success
   */
  public final boolean saveName(String name, String number, int deliveryFlag) {
    boolean success = false;

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    try {
      dos.writeUTF(name);
      dos.writeUTF(number);
      dos.writeInt(deliveryFlag);
    } catch (IOException ioe) {
    }

    byte[] message = baos.toByteArray();

    int recordId = 0;

    // An existing name, matched case-insensitively, is overwritten in place with the spelling
    // passed in. The record count does not change, so dirty is left as it is.
    if ((recordId = findRecordId(name)) != 0) {
      try {
        store.setRecord(recordId, message, 0, message.length);
        success = true;
      } catch (RecordStoreException e) {
      }
    } else {
      try {
        // At 50 records, placeholder included, new names are refused, so at most 49 real names
        // fit. Updates to existing names still succeed.
        if (store.getNumRecords() >= 50) {
          return false;
        }

        store.addRecord(message, 0, message.length);
        dirty = true;
        success = true;
      } catch (RecordStoreException e) {
      }
    }

    return success;
  }

  /**
   * Removes the name from the address book.
   * @return success
   */
  public final boolean removeName(String name) {
    int recordId = 0;
    boolean success = false;

    // Only the first case-insensitive match is deleted.
    if ((recordId = findRecordId(name)) != 0) {
      try {
        store.deleteRecord(recordId);
        dirty = true;
        success = true;
      } catch (RecordStoreException e) {
      }
    }

    // all done
    return success;
  }

  /**
   * @return mobile number the given name belongs to
   */
  public final String getNumber(String name) {
    int recordId = 0;
    String number = null;

    // Returns null when the name is not found or the record cannot be read.
    if ((recordId = findRecordId(name)) != 0) {
      try {
        ByteArrayInputStream bais =
            new ByteArrayInputStream(store.getRecord(recordId));
        DataInputStream dis = new DataInputStream(bais);
        dis.readUTF();
        number = dis.readUTF();
      } catch (RecordStoreException e) {
      } catch (EOFException e) {
      } catch (IOException ioe) {
      }
    }
    return number;
  }

  /**
   * @return the int stored with the given name, or -1
   */
  public final int getCount(String name) {
    int recordId = 0;
    int returnVal = -1;

    // A stored value of -1 looks the same as a missing name or an unreadable record.
    if ((recordId = findRecordId(name)) != 0) {
      try {
        ByteArrayInputStream bais =
            new ByteArrayInputStream(store.getRecord(recordId));
        DataInputStream dis = new DataInputStream(bais);
        dis.readUTF();
        dis.readUTF();
        returnVal = dis.readInt();
      } catch (RecordStoreException e) {
      } catch (EOFException e) {
      } catch (IOException ioe) {
      }
    }
    return returnVal;
  }

  /**
   * Returns the matching record id, or 0 when nothing matches. Record ids start at 1, so 0 cannot
   * be a real id.
   */
  public final int findRecordId(String name) {
    int recordId = 0;

    // first ensure we're linked with the record store
    if (enumeration != null) {
      if (dirty) {
        enumeration.rebuild();
        dirty = false;
      }
      enumeration.reset();

      try {
        while (enumeration.hasNextElement()) {
          recordId = enumeration.nextRecordId();
          ByteArrayInputStream bais =
              new ByteArrayInputStream(store.getRecord(recordId));
          DataInputStream dis = new DataInputStream(bais);
          String entryName = dis.readUTF();

          entryName = entryName.toUpperCase();
          // Both sides are compared upper-case, so "ann" finds "Ann".
          name = name.toUpperCase();

          if (entryName.equals(name)) {
            return recordId;
          } else {
            recordId = 0;
          }
        }
      } catch (RecordStoreException e) {
        // Any read error ends the search as not found.
        recordId = 0;
      } catch (EOFException e) {
        recordId = 0;
      } catch (IOException ioe) {
        recordId = 0;
      }
    }

    return recordId;
  }

  public final void close () {
    try {
      // Errors while closing are ignored.
      store.closeRecordStore();
    } catch (RecordStoreException rse) {
    }
  }
}
