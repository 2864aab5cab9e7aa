/*
 * Holds the app's user settings in one record of a record store, loads them at construction and
 * rewrites that record on every setter. Fields are stored as UTF strings with one int in a fixed
 * sequence, so reading and writing must keep the same order. On start it stores a default
 * '%'-separated string pack when none was saved and builds the main screen once. It then picks
 * registration, the password prompt or the main menu from the stored user name and password.
 * Storage failures are swallowed and leave the default values in place.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class BugMidlet extends MIDlet {

  private Display display;

  private MainScreen mainScreen;

  private RecordStore recordStore;

  /**
   * Each setting starts empty or zero, so a missing or short record still leaves usable values.
   * The constructor overwrites them in the saved order.
   */
  private String userName = "";
  private String password = "";
  private String sessionKey = "";
  private String email = "";
  private String portalUrl = "";
  private int deliveryReportFlag = 0;
  private String languagePack = "";

  public BugMidlet() {
    mainScreen = null;
    RecordEnumeration recordEnumeration = null;
    try {
      // The store is opened with create set, so a first run makes an empty store. If opening
      // fails, recordStore stays null and the enumeration call below throws NullPointerException,
      // which is caught.
      recordStore = RecordStore.openRecordStore("grep", true);
    } catch (RecordStoreException e) {
    }
    try {
      recordEnumeration = recordStore.enumerateRecords(null, null, false);
    } catch (RecordStoreNotOpenException e) {
    } catch (NullPointerException e) {
    }
    // Only the first record is read, because saveSettings keeps all settings in that single
    // record.
    if (recordEnumeration != null && recordEnumeration.hasNextElement()) {
      try {
        int recordId = recordEnumeration.nextRecordId();
        try {
          byte[] record = recordStore.getRecord(recordId);
          ByteArrayInputStream bais = new ByteArrayInputStream(record);
          DataInputStream dis = new DataInputStream(bais);
          // Fields are read in the order saveSettings writes them. If the record ends early, the
          // fields already read keep their new values and the rest keep their defaults.
          try {
            userName = dis.readUTF();
            password = dis.readUTF();
            sessionKey = dis.readUTF();
            email = dis.readUTF();
            portalUrl = dis.readUTF();
            deliveryReportFlag = dis.readInt();
            languagePack = dis.readUTF();
          } catch (EOFException e) {
          } catch (IOException ioe) {
          }
        } catch (RecordStoreException e2) {
        }
      } catch (InvalidRecordIDException e2) {
      }
    }
    if (recordEnumeration != null) {
      // The enumeration is released once the record has been read.
      recordEnumeration.destroy();
    }
  }

  /**
   * Serializes all settings and writes them over the first existing record, or adds a record when
   * the store is empty. Returns true only if the store accepted the write.
   */
  private boolean saveSettings() {
    boolean store = false;
    RecordEnumeration recordEnumeration = null;

    // Serialize the settings
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    try {
      dos.writeUTF(userName);
      dos.writeUTF(password);
      dos.writeUTF(sessionKey);
      dos.writeUTF(email);
      dos.writeUTF(portalUrl);
      dos.writeInt(deliveryReportFlag);
      dos.writeUTF(languagePack);
    } catch (IOException ioe) {
    }
    byte[] message = baos.toByteArray();

    try {
      recordEnumeration = recordStore.enumerateRecords(null, null, false);
    } catch (RecordStoreNotOpenException e) {
    } catch (NullPointerException e) {
    }
    // With no records yet, a new record is added. With a null store neither branch writes, and
    // false is returned.
    if (recordEnumeration != null && recordEnumeration.hasNextElement()) {
      try {
        int recordId = recordEnumeration.nextRecordId();
        try {
          recordStore.setRecord(recordId, message, 0, message.length);
          store = true;
        } catch (RecordStoreException ex) {
        }
      } catch (InvalidRecordIDException e2) {
      }
    } else if (recordStore != null) {
      try {
        recordStore.addRecord(message, 0, message.length);
        store = true;
      } catch (RecordStoreException e) {
      }
    }

    if (recordEnumeration != null) {
      recordEnumeration.destroy();
    }
    return store;
  }

  public final void startApp() {
    try {
      if (display == null) {
        display = Display.getDisplay(this);
      }

      // The screen is built once and reused if startApp runs again after pauseApp.
      if (mainScreen == null) {
        // Default English strings, separated by '%'
        if (languagePack.equals("")) {
          StringBuffer buffer = new StringBuffer();
          buffer.append("Exit%Back%Ok%Send%quicktext Contacts%Email%Clear Text%View Credits%Buy Credits%Delivery Report%Language%Portal Login%Quit%Yes%No%Register%Continue%Process%Write Message%Add%Synchronize%Select%Search%View%Delete%Invalid%The message box cannot be empty%Requesting Credits%Retrieving Packages%Off%All To Mobile%From Web%Mobile Reports charged at 1 credit, Web Reports free!%Retrieving Languages%Mobile Number%Password%Visit%Sending Mail Message%Sending SMS Message%Key%Enter Address%Please enter valid entries for all fields%with dial code%will be sent the access password via SMS.%Is this correct?%Verify Number%Number%Payment%Processing Payment%Verifying Password%Packages%Delivery%Processing Delivery Report Request%Retrieving Language Pack%Secure%Card Holder%with Credit Card Number%with Cvv%and Expiry Date%will be charged%Verify Payment%Unable to add Contact%There may be too many Contacts stored%Portal%Deleting%from Portal%Search Criteria%Add Contact%Nick (unique)%Synchronizing Contacts%Memory Error%");
          buffer.append("Unable to continue due to lack of Memory%No Name%The Name must be a valid%Name Restriction%The Name can not contain '*' character%The Name can not contain ':' character%The Name already exists%No Number%The Number must not be blank%Enter Number%Saved to Portal%and from the Portal%Delete Name%Are you sure you wish to delete%permanently from the name's list%credit%credtis%Choose%Secure Payment%Card No%Expmon (e.g. 08)%Expyear (e.g 05)%Cvv (e.g. 123)%Success!%Congratulations, quicktext has been successfully installed%Failure%Sorry, incorrect password%Credit Request Error%Current Credit%SMSs currently available. Buy more credits from quicktext or alternatively%Package Request Error%Language Request Error%Language Pack Request Error%Language Pack%successfully installed%Contacts Delete Error%successfully removed from Portal%Contacts Error%Contacts Retrieve Error%Updating Contacts List%Synchronization Complete%No Contacts available on the Server%Not Sent%Sent Balance%Sent%success%failed%Balance%Unsuccessful Payment%");
          buffer.append("Purchase%Successful Payment%Transaction processed by%Billing occurs in South African Rands (ZAR), at todays current exchange rate%Delivery Report Status%Status is set to ON. You will receive Mobile Reports for SMSs sent%Status is set to OFF. You will not receive Mobile Reports for SMSs sent%Error%Welcome!%quicktext introduces the worlds first secure SMS to any GPRS-Java enabled handset at a ridiculous price. Usage of quicktext 2.0 implies agreement with the licensing agreement available%Nick Name%Email (e.g. x@y.com)%Country Dialling Code (e.g. 44 for UK)%Mobile Info%Enter the password received by SMS%Please Exit the app to retrieve your password. If you should not receive the password SMS visit%An unknown error occurred while communicating to the server. If this persists, visit%Error reaching the quicktext Portal. Possible GPRS problems, please try later%An Internal error occurred%An Internal database error occurred%An Internal HTTP error occurred%Invalid HTTP POST to the server%Your account is frozen%");
          buffer.append("Payment gateway is temporarily unavailable%Insufficient credit to send a SMS. Purchase credits using quicktext or alternatively%quicktext does not support this mobile number%There were no contacts to be saved%Invalid user%Invalid credit card. Refer to Issuer%Fraud prevention measure. Purchase attempt with more than 25 credits available%Invalid short code number%Invalid alphnumeric address%Fraud prevention measure. Purchase attempt with credit card number used on another account%Current Status%Failure To Mobile%Status is set to Failure. You will only receive Mobile Reports for failed SMSs sent");
          // Setting the default pack through the setter also saves it, so later starts skip this
          // branch.
          setLanguagePack(buffer.toString());
        }
        mainScreen = new MainScreen(this, display, getLanguagePack());
      }

      // Pick the first screen from the stored state
      String userName = getUserName();
      // An empty user name starts registration from scratch. A name starting with '-' passes
      // registration the name and session key, each without its first character: "-123" and "-abc"
      // give "123" and "abc". An empty session key there throws, and the catch below handles it. A
      // name with no password goes to the password prompt; otherwise the main menu opens.
      if (userName.equals("")) {
        mainScreen.showRegistration("", "");
      } else if (userName.charAt(0) == '-') {
        mainScreen.showRegistration(userName.substring(1), getSessionKey().substring(1));
      } else if (getPassword().equals("")) {
        mainScreen.showPasswordPrompt();
      } else {
        mainScreen.showMainMenu((Displayable) null);
      }
    } catch (Exception ex) {
      // the screen may not have been made yet
      Alert alert = new Alert("Error", "Loading Configuration", null, null);
      // Timeout is in milliseconds: 3500 is 3.5 seconds.
      alert.setTimeout(3500);
      display.setCurrent(alert);
      exitApp();
    }
  }

  public final void pauseApp() {
  }

  public final void destroyApp(boolean u) {
    if (mainScreen != null) {
      // Saving the portal URL through setPortalUrl also rewrites every other setting.
      setPortalUrl(mainScreen.getPortalUrl());
    }
  }

  final void exitApp() {
    // Runs the same save as a platform-driven destroy before telling the platform the MIDlet has
    // ended.
    destroyApp(false);
    notifyDestroyed();
  }

  /**
   * Stores the portal URL and reopens the settings store.
   *
   * @param url The portal URL.
   * @return success
   */
  public final boolean setPortalUrl(String url) {
    portalUrl = url;
    boolean success = saveSettings();

    // The store is closed and reopened after saving. A RecordStoreException in either step returns
    // false even if the save worked. With a null store the NullPointerException is ignored and the
    // save result stands.
    try {
      recordStore.closeRecordStore();
      recordStore = RecordStore.openRecordStore("grep", true);
    } catch (RecordStoreException e) {
      success = false;
    } catch (NullPointerException e) {
    }

    return success;
  }

  public final String getPortalUrl() {
    return portalUrl;
  }

  public final String getUserName() {
    return userName;
  }

  public final String getSessionKey() {
    return sessionKey;
  }

  public final String getPassword() {
    return password;
  }

  public final String getEmail() {
    return email;
  }

  public final int getDeliveryReportFlag() {
    return deliveryReportFlag;
  }

  public final String getLanguagePack() {
    return languagePack;
  }

  public final boolean setEmail(String email) {
    // Each setter changes its field first and then rewrites the whole record. The field keeps the
    // new value even when saveSettings returns false.
    this.email = email;
    return saveSettings();
  }

  public final boolean setPassword(String password) {
    this.password = password;
    return saveSettings();
  }

  public final boolean setCredentials(String userName, String sessionKey) {
    // User name and session key change together in one write.
    this.userName = userName;
    this.sessionKey = sessionKey;
    return saveSettings();
  }

  public final boolean setDeliveryReportFlag(int deliveryReportFlag) {
    this.deliveryReportFlag = deliveryReportFlag;
    return saveSettings();
  }

  public final boolean setLanguagePack(String languagePack) {
    this.languagePack = languagePack;
    return saveSettings();
  }
}
