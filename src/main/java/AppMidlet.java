/*
 * Keeps the application's settings (mobile number, password, dial code, key, saved editor text and
 * delivery-report flag) in memory and mirrors them into one record of the "info" record store. The
 * constructor loads that record and writes it straight back, and each setter changes one field and
 * rewrites the whole record through saveSettings. startApp builds the display and MessageScreen
 * once and picks the first screen from the stored number and password; destroyApp and exitApp
 * store the editor text before the MIDlet ends.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Application entry point; loads and stores the settings record.
 */
public class AppMidlet extends MIDlet
{
    private Display display;
    private MessageScreen screen;
    private RecordStore recordStore;
    private String mobileNumber = "";
    private String password = "";
    private String dialCode = "";
    private String key = "";
    private String savedMessage = "";
    private boolean deliveryReport = false;

    public AppMidlet()
    {
        super();
        screen = null;

        // read application settings from recordstore
        RecordEnumeration enm = null;
        try
        {
            // With create set to true, a first run gets an empty store; if opening still fails,
            // recordStore stays null and every later saveSettings returns false.
            recordStore = RecordStore.openRecordStore("info", true);
        }
        catch (RecordStoreException rse)
        {
            recordStore = null;
        }
        try
        {
            enm = recordStore.enumerateRecords(null, null, false);
        }
        catch (RecordStoreNotOpenException rse)
        {
            enm = null;
        }
        catch (NullPointerException npe)
        {
            enm = null;
        }

        if (enm != null && enm.hasNextElement())
        {
            try
            {
                // Only the first record is read; saveSettings adds a record only when the
                // enumeration finds none, so that one record holds all settings.
                int id = enm.nextRecordId();
                try
                {
                    byte[] rec = recordStore.getRecord(id);
                    ByteArrayInputStream bais = new ByteArrayInputStream(rec);
                    DataInputStream dis = new DataInputStream(bais);

                    try
                    {
                        // The read order must match the write order in saveSettings. A short
                        // record stops at the first failed read: fields read before it keep their
                        // loaded values and the rest keep their initial values.
                        mobileNumber = dis.readUTF();
                        password = dis.readUTF();
                        dialCode = dis.readUTF();
                        key = dis.readUTF();
                        savedMessage = dis.readUTF();
                        deliveryReport = dis.readBoolean();
                    }
                    catch (EOFException eof) {}
                    catch (IOException ioe) {}
                }
                catch (RecordStoreException rse4) {}
            }
            catch (InvalidRecordIDException irie) {}
        }
        if (enm != null)
            enm.destroy();

        // Writing back at once gives a first run a complete record and restores a short record to
        // all six fields.
        saveSettings();
    }

    // save the settings to persistent storage
    private boolean saveSettings()
    {
        // Returns true only when the store accepts the write; every exception is swallowed and
        // shows up as false.
        boolean success = false;

        RecordEnumeration en = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try
        {
            dos.writeUTF(mobileNumber);
            dos.writeUTF(password);
            dos.writeUTF(dialCode);
            dos.writeUTF(key);
            dos.writeUTF(savedMessage);
            dos.writeBoolean(deliveryReport);
        }
        catch (IOException e) { }

        byte[] b = baos.toByteArray();
        try
        {
            en = recordStore.enumerateRecords(null, null, false);
        }
        catch (RecordStoreNotOpenException rse)
        {
            en = null;
        }
        catch (NullPointerException npe) {
            en = null;
        }

        if (en != null && en.hasNextElement())
        {
            try
            {
                int id = en.nextRecordId();
                try
                {
                    recordStore.setRecord(id, b, 0, b.length);
                    success = true;
                }
                catch (RecordStoreException rse) {}
            }
            catch (InvalidRecordIDException irie) {}
        }
        else if (recordStore != null)
        {
            try {
              recordStore.addRecord(b, 0, b.length);
              success = true;
            } catch (RecordStoreException rse) {}
        }

        if (en != null)
            en.destroy();

        return success;
    }

    public void startApp()
    {
        // display and screen are created only on the first call, so a resume after pauseApp reuses
        // the same screen.
        if (display == null)
        {
            display = Display.getDisplay(this);
        }
        if (screen == null)
        {
            screen = new MessageScreen(this, display);
        }

        // A number starting with '-' shows the welcome screen with the first character cut from
        // both number and dial code, so "-123" and "#45" give "123" and "45"; otherwise an empty
        // password opens the password form and a set one opens the message box.
        String number = getMobileNumber();
        if (number.equals(""))
        {
            screen.showWelcome("", "");
        }
        else
        {
            if (number.charAt(0) == '-')
            {
                screen.showWelcome(number.substring(1), getDialCode().substring(1));
            }
            else
            {
                if (getPassword().equals(""))
                {
                    screen.showPasswordForm(true);
                }
                else
                {
                    screen.showMessageBox();
                }
            }
        }
    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditional)
    {
        // screen is null if startApp never ran, and then nothing is stored.
        if (screen != null)
        {
            // get the editor content before quit
            setSavedMessage(screen.cleanupAndGetMessage());
        }
    }

    // save state and exit
    final void exitApp()
    {
        // Needs startApp to have run, since screen and display are used directly; the alert goes
        // up first and notifyDestroyed comes only after destroyApp has written the editor text.
        Alert alert = screen.createAlert("Quitting...", "Please wait", 100);
        display.setCurrent(alert);
        destroyApp(false);
        notifyDestroyed();
    }

    /*********** Utility methods ************/

    // store the text, then reopen the record store
    public boolean setSavedMessage(String text)
    {
        savedMessage = text;
      
        // Closing and reopening leaves recordStore open for later saves. A failure in either step
        // returns false even when the write worked; if reopening fails, recordStore keeps the
        // closed store and later saves return false.
        boolean success = saveSettings();
        try
        {
            recordStore.closeRecordStore();
            recordStore = RecordStore.openRecordStore("info", true);
        }
        catch (RecordStoreException rse)
        {
            success = false;
        }
        catch (NullPointerException npe) {}
        return success;
    }

    public String getSavedMessage() { return savedMessage; }

    public String getMobileNumber() { return mobileNumber; }
    public String getDialCode() { return dialCode; }
    public String getPassword() { return password; }

    public String getKey() { return key; }

    public boolean isDeliveryReportOn() { return deliveryReport; }

    /**
     * Each setter changes its field and rewrites the whole record, returning saveSettings's
     * result; the in-memory value changes even when the write fails.
     */
    public boolean storeKey(String value)
    {
        key = value;
        return saveSettings();
    }
    public boolean setPassword(String value)
    {
        password = value;
        return saveSettings();
    }
    public boolean saveRegistration(String number, String code)
    {
        mobileNumber = number;
        dialCode = code;
        return saveSettings();
    }

    public boolean setDeliveryReport(boolean value)
    {
        deliveryReport = value;
        return saveSettings();
    }
}
