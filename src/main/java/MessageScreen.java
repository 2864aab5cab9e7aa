/*
 * Drives the messaging client's screens on a MIDP display: a 160-character message box, recipient
 * entry, a contact list backed by ContactStore, registration and password setup, credit purchase
 * and delivery-report settings. Every user action arrives in commandAction, which picks a branch
 * by screen object and, for forms reused under several titles, by title prefix. Network actions
 * build a colon-separated payload, usually the mobile number in plain text followed by a
 * Cipher-encrypted part, and pass it to MessageSender with this object as callback and a
 * three-letter tag. Replies come back through onResponse, which strips the Ok or Err prefix, reads
 * the tag and calls the matching handle method to update the stores, the midlet and the screen. A
 * background thread started in the constructor only applies list selections requested by contact
 * search, and stopWorker ends it before the app exits.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Serves as the command listener for every screen it builds and as the Callback that MessageSender
 * reports to. Many screens share a few fields (detailForm, packagesForm, verifyForm, infoForm, cg,
 * si), and each field is overwritten when a new screen of that kind is built, so a field refers
 * only to the latest screen of its kind.
 */
public class MessageScreen implements CommandListener, Callback, Runnable {
    private Display display;
    private TextBox message;
    private AppMidlet midlet;
    private ContactStore cstore;
    private List contactView;
    private Command exitCommand;
    private Command sendCommand;
    private Command contactsCommand;
    private Command clearCommand;
    private Command portalCommand;
    private Command creditsCommand;
    private Command buyCreditsCommand;
    private Command quitCommand;
    private Command okCommand;
    private Command selectCommand;
    private Command viewCommand;
    private Command addCommand;
    private Command deleteCommand;
    private Command yesCommand;
    private Command noCommand;
    private Command backCommand;
    private Command retryCommand;
    private Command searchCommand;
    private Command doSearchCommand;
    private Command setCommand;
    private Command synchronizeCommand;
    private Command reportCommand;
    private TextBox number;
    private TextField numberField;
    private TextField nickField;
    private TextField searchField;
    private Form detailForm;
    private Form passwordForm;
    private TextField passwordField;
    /**
     * Key derived in verifyPassword, kept until a successful pwd reply, when
     * handlePasswordResponse hands it to midlet.storeKey.
     */
    private String reversedKey;
    private MessageSender ms;
    private Cipher cipher;
    /**
     * Contact index that scrollToMatch asks the worker thread to select; -1 means no request is
     * waiting, and run resets it to -1 after applying it.
     */
    private int pendingIndex = -1;
    /**
     * Thread running run(); it is static, so one field is shared by all instances and the last
     * constructed instance replaces it.
     */
    private static Thread worker;
    /**
     * Nick last chosen for View or Delete; the Delete confirmation branch reads it to find the
     * portal flag and the record to remove.
     */
    private String selectedName;
    /**
     * Normalized number and dial code from sendRegistration, saved to the midlet only when the reg
     * reply succeeds or asks for a retry.
     */
    private String registeredUser;
    private Form infoForm;
    private TextField nickName;
    private TextField email;
    private TextField country;
    /**
     * Recipient numbers collected across visits to the number screen; showNumberEntry appends to
     * it or resets it.
     */
    private StringBuffer sb = new StringBuffer("");
    /**
     * Password sent by verifyPassword, stored in the midlet only if the pwd reply reports success.
     */
    private String savedPassword;
    private TextField mobile;
    private boolean gotResponse = false;
    /**
     * Loop flag for run; volatile so that the false written by stopWorker on another thread
     * reaches the worker loop.
     */
    private volatile boolean isRunning = false;
    private Form verifyForm;
    private Form backForm;
    private TextField cardHolder;
    private TextField cardNumber;
    private TextField expMonth;
    private TextField expYear;
    private TextField cvv;
    private Command buyCommand;
    private ChoiceGroup cg;
    private Form packagesForm;
    private Command continueCommand;
    private StringItem si;
    /**
     * price is the cost of the 100-credit package from the pac reply, total is the cost of the
     * package picked on the payment form, and currency is the prefix printed before both.
     */
    private int price;
    private int total;
    private String currency;
    /**
     * Progress screen currently shown; the del, syn and sms handlers write their result into it
     * and then stop it.
     */
    private ProgressScreen pscreen;
    private String dialCode;

    /**
     * Starts the worker thread first and waits in 1 ms sleeps until isAlive reports true, then
     * builds the shared commands. After that it creates the message box, preloaded with the
     * midlet's saved message, and finally the contact store and message sender.
     */
    public MessageScreen(AppMidlet midlet, Display display) {
        this.midlet = midlet;
        this.display = display;
        isRunning = true;
        worker = new Thread(this);
        worker.start();
        while (!worker.isAlive()) {
            try {
                Thread.sleep(1L);
            }
            catch (InterruptedException ex) {}
        }
        this.exitCommand = new Command("Exit", Command.BACK, 1);
        this.backCommand = new Command("Back", Command.BACK, 11);
        this.okCommand = new Command("OK", Command.OK, 10);
        this.sendCommand = new Command("Send", Command.SCREEN, 1);
        this.contactsCommand = new Command("Contacts", Command.SCREEN, 2);
        this.clearCommand = new Command("Clear Text", Command.SCREEN, 3);
        this.creditsCommand = new Command("View Credits", Command.SCREEN, 4);
        this.buyCreditsCommand = new Command("Buy Credits", Command.SCREEN, 5);
        this.reportCommand = new Command("Delivery Report", Command.SCREEN, 6);
        this.portalCommand = new Command("Portal Login", Command.SCREEN, 7);
        this.quitCommand = new Command("Quit", Command.SCREEN, 8);
        this.yesCommand = new Command("Yes", Command.SCREEN, 1);
        this.noCommand = new Command("No", Command.SCREEN, 1);
        // registerCommand is declared at the bottom of the class; field order does not affect this
        // assignment inside the constructor.
        this.registerCommand = new Command("Register", Command.SCREEN, 1);
        this.continueCommand = new Command("Continue", Command.SCREEN, 1);
        this.setCommand = new Command("Set", Command.SCREEN, 1);
        (this.message = new TextBox("Write message", midlet.getSavedMessage(), 160, TextField.ANY)).addCommand(this.sendCommand);
        this.message.addCommand(this.contactsCommand);
        this.message.addCommand(this.clearCommand);
        this.message.addCommand(this.creditsCommand);
        this.message.addCommand(this.reportCommand);
        this.message.addCommand(this.buyCreditsCommand);
        this.message.addCommand(this.portalCommand);
        this.message.addCommand(this.quitCommand);
        this.message.setCommandListener(this);
        this.cstore = new ContactStore();
        this.ms = new MessageSender(this.midlet);
    }

    /**
     * Takes the current List from the contact store and attaches commands to it, creating each
     * command once on first use and reusing it after that. Callers run this after any change to
     * the stored contacts so the list reflects the store.
     */
    private void showContactList() {
        this.contactView = this.cstore.getList();
        if (this.addCommand == null) {
            this.addCommand = new Command("Add", Command.SCREEN, 14);
        }
        if (this.synchronizeCommand == null) {
            this.synchronizeCommand = new Command("Synchronize", Command.SCREEN, 16);
        }
        this.contactView.addCommand(this.backCommand);
        this.contactView.addCommand(this.addCommand);
        this.contactView.addCommand(this.synchronizeCommand);
        // Back, Add and Synchronize are always attached, but Select, Search, View and Delete only
        // when at least one contact exists, so their branches are reached only with a non-empty
        // list.
        if (this.contactView.size() != 0) {
            if (this.selectCommand == null) {
                this.selectCommand = new Command("Select", Command.SCREEN, 11);
            }
            if (this.searchCommand == null) {
                this.searchCommand = new Command("Search", Command.SCREEN, 12);
            }
            if (this.viewCommand == null) {
                this.viewCommand = new Command("View", Command.SCREEN, 13);
            }
            if (this.deleteCommand == null) {
                this.deleteCommand = new Command("Delete", Command.SCREEN, 15);
            }
            this.contactView.addCommand(this.selectCommand);
            this.contactView.addCommand(this.searchCommand);
            this.contactView.addCommand(this.viewCommand);
            this.contactView.addCommand(this.deleteCommand);
        }
        this.contactView.setCommandListener(this);
        this.display.setCurrent(this.contactView);
    }

    /**
     * Chooses a branch first by screen type and identity, then by command, and for forms reused
     * under several titles by getTitle(). Every path sets the next screen, shows an alert or
     * starts a network request with a progress screen. An OutOfMemoryError anywhere in the
     * handling is caught and replaced by an error form.
     */
    public void commandAction(final Command command, final Displayable screen) {
        try {
            if (screen instanceof TextBox) {
                final TextBox tb = (TextBox)screen;
                if (tb == this.message) {
                    if (command == this.sendCommand) {
                        if (this.message.getString().length() == 0) {
                            final Alert a = this.createAlert("Invalid", "The message box cannot be empty", 3500);
                            this.display.setCurrent(a, this.message);
                        }
                        else {
                            // Passing null resets the recipient buffer, so a send started from the
                            // message box begins with an empty number field.
                            this.showNumberEntry(null);
                        }
                    }
                    else if (command == this.contactsCommand) {
                        this.showContactList();
                    }
                    else if (command == this.clearCommand) {
                        this.message.setString("");
                    }
                    else if (command == this.creditsCommand) {
                        // The request is sent before the progress screen is shown;
                        // handleCreditResponse later shows its alert over the message box.
                        this.sendCreditRequest();
                        this.showProgress("Requesting credits", this.message);
                    }
                    else if (command == this.buyCreditsCommand) {
                        this.sendPackagesRequest();
                        this.showProgress("Retrieving packages", this.message);
                    }
                    else if (command == this.reportCommand) {
                        // packagesForm is reused here under the title "Delivery Report". Choice
                        // index 0 is OFF and 1 is ON, and the same index is later sent by
                        // sendDeliveryReportRequest and decoded by handleReportResponse.
                        this.packagesForm = new Form("Delivery Report");
                        this.cg = new ChoiceGroup("Current Status", ChoiceGroup.EXCLUSIVE);
                        this.cg.append("OFF", null);
                        this.cg.append("ON", null);
                        if (this.midlet.isDeliveryReportOn()) {
                            this.cg.setSelectedIndex(1, true);
                        }
                        else {
                            this.cg.setSelectedIndex(0, true);
                        }
                        this.si = new StringItem(null, "Delivery Reports charged at 1 credit");
                        this.packagesForm.append(this.cg);
                        this.packagesForm.append(this.si);
                        this.packagesForm.addCommand(this.setCommand);
                        this.packagesForm.addCommand(this.backCommand);
                        this.packagesForm.setCommandListener(this);
                        this.display.setCurrent(this.packagesForm);
                    }
                    else if (command == this.portalCommand) {
                        // detailForm is reused under the title "Portal", which the Back handling
                        // below matches by prefix.
                        this.detailForm = new Form("Portal");
                        this.si = new StringItem("Mobile Number", this.midlet.getMobileNumber());
                        this.detailForm.append(this.si);
                        this.si = new StringItem("Password", this.midlet.getPassword());
                        this.detailForm.append(this.si);
                        this.si = new StringItem("Visit", "www.quicktext.example");
                        this.detailForm.append(this.si);
                        this.detailForm.addCommand(this.backCommand);
                        this.detailForm.setCommandListener(this);
                        this.display.setCurrent(this.detailForm);
                    }
                    else if (command == this.quitCommand) {
                        // Stops the worker loop before exiting, so no thread is left polling the
                        // contact list.
                        this.stopWorker();
                        this.midlet.exitApp();
                    }
                }
                else if (tb == this.number) {
                    // Checks the number, then the message, then tries the send. sendSms returns
                    // false only when MessageSender throws IOException, which brings up the short
                    // "Key" alert over the number screen.
                    if (command == this.sendCommand) {
                        if (this.number.getString().length() == 0) {
                            final Alert a = this.createAlert("Invalid", "The phone number box cannot be empty", 3500);
                            this.display.setCurrent(a, this.number);
                        }
                        else if (this.message.getString().length() == 0) {
                            final Alert a = this.createAlert("Invalid", "The message box cannot be empty", 3500);
                            this.display.setCurrent(a, this.message);
                        }
                        else if (this.sendSms()) {
                            this.showProgress("Sending message", this.message);
                        }
                        else {
                            final Alert a = this.createAlert("Key", "Invalid", 3500);
                            this.display.setCurrent(a, this.number);
                        }
                    }
                    else if (command == this.contactsCommand) {
                        this.showContactList();
                    }
                    else if (command == this.backCommand) {
                        this.display.setCurrent(this.message);
                    }
                }
            }
            else if (screen instanceof Form) {
                final Form form = (Form)screen;
                // infoForm holds either the "Mobile Info" registration form or the "Search" form,
                // and each carries only its own commands, so the command alone tells which form is
                // meant.
                if (form == this.infoForm) {
                    if (command == this.quitCommand) {
                        this.stopWorker();
                        this.midlet.exitApp();
                    }
                    else if (command == this.registerCommand) {
                        if (!this.isValidRegistration()) {
                            final Alert a = this.createAlert("Invalid entry", "Please enter valid entries for all fields", 3500);
                            this.display.setCurrent(a, this.infoForm);
                        }
                        else {
                            // The confirmation form's title ends in "Number", which the verifyForm
                            // branch uses to route Yes and No back to registration.
                            final StringItem sii = new StringItem(null, "Mobile Number " + this.mobile.getString() + " with dial code " + this.country.getString() + " will be sent the access password via SMS.  Is this correct?");
                            (this.verifyForm = new Form("Verify Number")).append(sii);
                            this.verifyForm.addCommand(this.yesCommand);
                            this.verifyForm.addCommand(this.noCommand);
                            this.verifyForm.setCommandListener(this);
                            this.display.setCurrent(this.verifyForm);
                        }
                    }
                    else if (command == this.doSearchCommand) {
                        this.scrollToMatch();
                    }
                    else if (command == this.backCommand) {
                        this.display.setCurrent(this.contactView);
                    }
                }
                else if (form == this.verifyForm) {
                    // verifyForm is either "Verify Number" or "Verify Payment", told apart by the
                    // title suffix, and it is nulled after either answer.
                    if (this.verifyForm.getTitle().endsWith("Number")) {
                        if (command == this.yesCommand) {
                            // registerUser shows the progress screen with this verifyForm as its
                            // back screen before the field is cleared.
                            this.registerUser();
                            this.verifyForm = null;
                        }
                        else if (command == this.noCommand) {
                            this.display.setCurrent(this.infoForm);
                            this.verifyForm = null;
                        }
                    }
                    else if (this.verifyForm.getTitle().endsWith("Payment")) {
                        if (command == this.yesCommand) {
                            try {
                                // The card fields are parsed again here. If a
                                // NumberFormatException occurs, nothing is sent and no alert is
                                // shown. The last argument is the chosen package index, 0 to 3.
                                if (this.sendPayment(this.cardHolder.getString(), Long.parseLong(this.cardNumber.getString()), Integer.parseInt(this.expMonth.getString()), Integer.parseInt(this.expYear.getString()), Integer.parseInt(this.cvv.getString()), this.cg.getSelectedIndex())) {
                                    this.showProgress("Processing", this.verifyForm);
                                }
                                else {
                                    final Alert a = this.createAlert("Key", "Invalid", 3500);
                                    this.display.setCurrent(a, this.detailForm);
                                }
                            }
                            catch (NumberFormatException ex2) {}
                            this.verifyForm = null;
                        }
                        else if (command == this.noCommand) {
                            this.display.setCurrent(this.detailForm);
                            this.verifyForm = null;
                        }
                    }
                }
                else if (form == this.passwordForm) {
                    if (command == this.okCommand) {
                        final String svalue = this.passwordField.getString().trim();
                        if (svalue.equals("") || svalue == null) {
                            final Alert a = this.createAlert("Invalid entry", "Please enter valid entries for all fields", 3500);
                            this.display.setCurrent(a, this.passwordForm);
                        }
                        else if (this.verifyPassword(svalue)) {
                            this.showProgress("Verifying password", this.passwordForm);
                        }
                        else {
                            final Alert a = this.createAlert("Key", "Invalid", 3500);
                            this.display.setCurrent(a, this.passwordForm);
                        }
                    }
                    else if (command == this.exitCommand) {
                        this.stopWorker();
                        this.midlet.exitApp();
                    }
                }
                else if (form == this.packagesForm) {
                    // packagesForm is either "Packages", built by showPackages, or "Delivery
                    // Report", built in the report branch above.
                    if (this.packagesForm.getTitle().startsWith("Packages")) {
                        if (command == this.continueCommand) {
                            this.showSecurePayment();
                        }
                        else if (command == this.backCommand) {
                            this.display.setCurrent(this.message);
                        }
                    }
                    else if (this.packagesForm.getTitle().startsWith("Delivery")) {
                        if (command == this.setCommand) {
                            // Sends the chosen ON/OFF index; the reply comes back under tag drs.
                            this.sendDeliveryReportRequest();
                            this.showProgress("Updating Delivery Report", this.message);
                        }
                        else if (command == this.backCommand) {
                            this.display.setCurrent(this.message);
                        }
                    }
                }
                else if (form == this.detailForm) {
                    // detailForm is told apart by its title prefix: "Secure Payment", "Add
                    // Contact", "View", "Portal" or "Delete Name". The prefixes do not overlap, so
                    // the order of these tests does not matter.
                    if (this.detailForm.getTitle().startsWith("Secure")) {
                        if (command == this.buyCommand) {
                            if (!this.isValidCard()) {
                                final Alert a = this.createAlert("Invalid", "Please enter valid fields for all entries", 3500);
                                this.display.setCurrent(a, this.detailForm);
                            }
                            else {
                                // Package index 0 keeps the base price, and 1, 2 and 3 multiply it
                                // by 2, 5 and 10. For example, a price of 25 with index 2 (500
                                // credits) gives a total of 125, matching the labels from
                                // showPackages.
                                this.total = this.price;
                                switch (this.cg.getSelectedIndex()) {
                                    case 1: {
                                        this.total = this.price * 2;
                                        break;
                                    }
                                    case 2: {
                                        this.total = this.price * 5;
                                        break;
                                    }
                                    case 3: {
                                        this.total = this.price * 10;
                                        break;
                                    }
                                }
                                // Shows the card details and the charge (currency followed by
                                // total) for confirmation under the title "Verify Payment".
                                final StringItem sii = new StringItem(null, "Card Holder " + this.cardHolder.getString() + " with Credit Card Number " + this.cardNumber.getString() + " with Cvv " + this.cvv.getString() + " and expirary date " + this.expMonth.getString() + "/" + this.expYear.getString() + " will be charged " + this.currency + this.total + ". Is this correct?");
                                (this.verifyForm = new Form("Verify Payment")).append(sii);
                                this.verifyForm.addCommand(this.yesCommand);
                                this.verifyForm.addCommand(this.noCommand);
                                this.verifyForm.setCommandListener(this);
                                this.display.setCurrent(this.verifyForm);
                            }
                        }
                        else if (command == this.backCommand) {
                            this.display.setCurrent(this.packagesForm);
                        }
                    }
                    else if (this.detailForm.getTitle().startsWith("Add")) {
                        if (command == this.okCommand) {
                            // The nick and number validators each show their own alert over
                            // detailForm and return null, so a failed check leaves the Add form on
                            // screen.
                            final String nicknm = this.getValidNick();
                            if (nicknm != null) {
                                final String num = this.getValidNumber();
                                if (num != null) {
                                    // New contacts are stored with portal flag 0, so the next
                                    // Synchronize uploads them, since sendSyncRequest skips only
                                    // contacts with flag 1.
                                    if (this.cstore.addContact(nicknm, num, 0)) {
                                        this.showContactList();
                                    }
                                    else {
                                        final Alert alert = this.createAlert("Unable to add Contact", "There may be too many Contacts stored", Alert.FOREVER);
                                        this.display.setCurrent(alert, this.detailForm);
                                    }
                                }
                            }
                        }
                        else if (command == this.backCommand) {
                            this.showContactList();
                            this.display.setCurrent(this.contactView);
                        }
                    }
                    else if (this.detailForm.getTitle().startsWith("View")) {
                        if (command == this.backCommand) {
                            this.showContactList();
                            this.display.setCurrent(this.contactView);
                        }
                    }
                    else if (this.detailForm.getTitle().startsWith("Portal")) {
                        if (command == this.backCommand) {
                            this.display.setCurrent(this.message);
                        }
                    }
                    else if (this.detailForm.getTitle().startsWith("Del")) {
                        if (command == this.yesCommand) {
                            this.cstore.getNumber(this.selectedName);
                            // A contact saved to the portal is removed on the server first, and
                            // handleDeleteResponse deletes the local record only when the reply
                            // succeeds. A contact with any other flag is deleted locally at once.
                            if (this.cstore.getPortalFlag(this.selectedName) == 1) {
                                this.sendDeleteRequest(this.selectedName);
                                this.showProgress("Deleting " + this.selectedName + " from Portal", this.contactView);
                            }
                            else {
                                this.cstore.deleteContact(this.selectedName);
                                this.showContactList();
                            }
                        }
                        else if (command == this.noCommand) {
                            this.showContactList();
                        }
                    }
                }
                // backForm is only compared and cleared here, and no shown code assigns it.
                if (form == this.backForm && command == this.backCommand) {
                    this.display.setCurrent(screen);
                    this.backForm = null;
                }
            }
            else if (screen instanceof List && screen == this.contactView) {
                if (command == this.backCommand) {
                    this.display.setCurrent(this.message);
                }
                else if (command == this.selectCommand || command == List.SELECT_COMMAND) {
                    String sname = null;
                    if (this.contactView.size() > 0) {
                        // The chosen contact's number is appended to the recipient buffer by
                        // showNumberEntry, so picking several contacts builds a multi-recipient
                        // entry.
                        sname = this.contactView.getString(this.contactView.getSelectedIndex());
                        final String snum = this.cstore.getNumber(sname);
                        this.showNumberEntry(snum);
                    }
                    else {
                        this.showNumberEntry(sname);
                    }
                }
                else if (command == this.searchCommand) {
                    (this.infoForm = new Form("Search")).append((this.searchField = new TextField("Search criteria", null, 20, TextField.ANY)));
                    this.doSearchCommand = new Command("Search", Command.SCREEN, 1);
                    this.infoForm.addCommand(this.doSearchCommand);
                    this.infoForm.addCommand(this.backCommand);
                    this.infoForm.setCommandListener(this);
                    this.display.setCurrent(this.infoForm);
                }
                else if (command == this.viewCommand) {
                    if (this.contactView.size() > 0) {
                        final String sname = this.contactView.getString(this.contactView.getSelectedIndex());
                        this.showContactView(sname);
                    }
                }
                else if (command == this.addCommand) {
                    (this.detailForm = new Form("Add Contact")).append((this.nickField = new TextField("Nick (unique)", null, 25, TextField.ANY)));
                    this.detailForm.append((this.numberField = new TextField("Number", null, 21, TextField.NUMERIC)));
                    this.detailForm.addCommand(this.backCommand);
                    this.detailForm.addCommand(this.okCommand);
                    this.detailForm.setCommandListener(this);
                    this.display.setCurrent(this.detailForm);
                }
                else if (command == this.deleteCommand) {
                    if (this.contactView.size() > 0) {
                        final String sname = this.contactView.getString(this.contactView.getSelectedIndex());
                        this.showDeleteConfirm(sname);
                    }
                }
                else if (command == this.synchronizeCommand) {
                    // sendSyncRequest returns false only when the sender throws IOException, in
                    // which case the short "Key" alert appears over the list instead of a progress
                    // screen.
                    if (this.sendSyncRequest()) {
                        this.showProgress("Synchronizing Contacts", this.contactView);
                    }
                    else {
                        final Alert a = this.createAlert("Key", "Invalid", 3500);
                        this.display.setCurrent(a, this.contactView);
                    }
                }
            }
        }
        catch (OutOfMemoryError oe) {
            final Form f = new Form("Memory Error");
            this.si = new StringItem("Memory error", "unable to continue due to a lack of memory");
            f.append(this.si);
            this.display.setCurrent(f);
        }
    }

    /**
     * time is in milliseconds or Alert.FOREVER; this is the single place that sets up every alert
     * shown by this class.
     */
    public Alert createAlert(final String title, final String str, final int time) {
        final Alert alert = new Alert(title);
        if (alert != null) {
            alert.setString(str);
            alert.setTimeout(time);
        }
        return alert;
    }

    /**
     * Returns the trimmed nick, or shows an alert over detailForm and returns null. The nick is
     * rejected if it is empty, contains '*' or ':', or already names a stored contact.
     */
    private String getValidNick() {
        final String nicknm = this.nickField.getString().trim();
        Alert alert = null;
        if (nicknm.equals("")) {
            alert = this.createAlert("No name", "The name must be a valid name", 3500);
        }
        else if (nicknm.indexOf("*") != -1) {
            alert = this.createAlert("Name restriction", "The name can not contain '*' character", 3500);
        }
        else if (nicknm.indexOf(":") != -1) {
            alert = this.createAlert("Name restriction", "The name can not contain ':' character", 3500);
        }
        else if (this.cstore.findRecordId(nicknm) != 0) {
            alert = this.createAlert("Name restriction", "The name already exists", 3500);
        }
        if (alert != null) {
            this.display.setCurrent(alert, this.detailForm);
            return null;
        }
        return nicknm;
    }

    /**
     * Only rejects a blank entry; the NUMERIC constraint on numberField limits which characters
     * can be typed.
     */
    private String getValidNumber() {
        final String num = this.numberField.getString().trim();
        if (num.equals("")) {
            final Alert a = this.createAlert("No number", "The number must not be blank", 3500);
            this.display.setCurrent(a, this.detailForm);
            return null;
        }
        return num;
    }

    /**
     * A non-null number is appended to the buffer, joined with '+' when the buffer already holds
     * one, so picking 0821 and then 0832 yields "0821+0832". A null number resets the buffer. A
     * new TextBox of up to 100 characters is built each time, and edits made in it are not copied
     * back into the buffer.
     */
    private void showNumberEntry(final String snum) {
        if (snum != null) {
            if (this.sb.length() > 0) {
                this.sb.append("+" + snum);
            }
            else {
                this.sb.append(snum);
            }
        }
        else {
            this.sb = new StringBuffer("");
        }
        this.number = new TextBox("Enter number:", this.sb.toString(), 100, TextField.PHONENUMBER);
        this.number.addCommand(this.sendCommand);
        this.number.addCommand(this.contactsCommand);
        this.number.addCommand(this.backCommand);
        this.number.setCommandListener(this);
        this.display.setCurrent(this.number);
    }

    /**
     * Records the nick in selectedName and shows its number and an image chosen by portal flag:
     * "/Y.png" with alt text "Y" when the flag is 1, otherwise "/N.png" with alt text "N".
     */
    private void showContactView(final String sel) {
        this.selectedName = sel;
        String status = "N";
        this.detailForm = new Form("View");
        this.si = new StringItem(sel, this.cstore.getNumber(sel));
        this.detailForm.append(this.si);
        if (this.cstore.getPortalFlag(sel) == 1) {
            status = "Y";
        }
        final ImageItem item = new ImageItem("Saved to Portal", ProgressScreen.loadImage("/" + status + ".png"), ImageItem.LAYOUT_LEFT, status);
        this.detailForm.append(item);
        this.detailForm.addCommand(this.backCommand);
        this.detailForm.setCommandListener(this);
        this.display.setCurrent(this.detailForm);
    }

    /**
     * The extra " and from the Portal" wording appears only for contacts with portal flag 1, the
     * same test the Yes branch uses to decide whether the server is contacted. The title "Delete
     * Name" is what the "Del" prefix test matches.
     */
    private void showDeleteConfirm(String sel) {
        this.selectedName = sel;
        String s = "";
        if (this.cstore.getPortalFlag(this.selectedName) == 1) {
            s = " and from the Portal";
        }
        this.detailForm = new Form("Delete Name");
        sel = "Are you sure you wish to delete " + sel + " permanently from the name's list" + s + "?";
        this.si = new StringItem(null, sel);
        this.detailForm.append(this.si);
        this.detailForm.addCommand(this.yesCommand);
        this.detailForm.addCommand(this.noCommand);
        this.detailForm.setCommandListener(this);
        this.display.setCurrent(this.detailForm);
    }

    /**
     * Sends "mobile:nick" unencrypted under tag del. An IOException is swallowed, and the caller
     * has already chosen to show the progress screen.
     */
    private void sendDeleteRequest(final String nick) {
        String sToSend = this.midlet.getMobileNumber() + ":";
        sToSend = sToSend + nick;
        try {
            this.ms.send(sToSend.getBytes(), this, this.message, "del");
        }
        catch (IOException ex) {}
    }

    /**
     * Joins every contact whose portal flag is not 1 as name*number, separated by '?'; for
     * example, ann*0821?bob*0832 after the trailing '?' is removed. It then encrypts that string
     * and sends it after the plain "mobile:" prefix under tag syn, returning true unless the send
     * throws IOException.
     */
    private boolean sendSyncRequest() {
        boolean result = false;
        String sToSend = this.midlet.getMobileNumber() + ":";
        final StringBuffer sb = new StringBuffer();
        // only contacts not yet saved to the portal are uploaded
        for (int i = 0; i < this.contactView.size(); ++i) {
            if (this.cstore.getPortalFlag(this.contactView.getString(i)) != 1) {
                sb.append(this.contactView.getString(i) + "*" + this.cstore.getNumber(this.contactView.getString(i)) + "?");
            }
        }
        // Removes the '?' left after the last entry; an empty buffer is left as it is.
        if (sb.length() != 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        this.cipher = new Cipher(this.midlet.getKey(), true);
        final String encSB = this.cipher.encrypt(sb.toString().getBytes());
        try {
            this.ms.send((sToSend + encSB).getBytes(), this, this.contactView, "syn");
            result = true;
        }
        catch (IOException ex) {}
        return result;
    }

    /**
     * Stores the currency and base price for later totals, then builds a four-option choice. For
     * example, currency "$" and price 25 give 100 credits $25, 200 credits $50, 500 credits $125
     * and 1000 credits $250.
     */
    private void showPackages(final String cur, final String rate, final int price) {
        this.price = price;
        this.currency = cur;
        this.packagesForm = new Form("Packages");
        this.cg = new ChoiceGroup("1 credit = " + cur + rate, ChoiceGroup.EXCLUSIVE);
        this.cg.append("100 credits " + cur + price, null);
        this.cg.append("200 credits " + cur + (price * 2), null);
        this.cg.append("500 credits " + cur + (price * 5), null);
        this.cg.append("1000 credits " + cur + (price * 10), null);
        this.packagesForm.append(this.cg);
        this.packagesForm.addCommand(this.continueCommand);
        this.packagesForm.addCommand(this.backCommand);
        this.packagesForm.setCommandListener(this);
        this.display.setCurrent(this.packagesForm);
    }

    /**
     * Builds the card entry form with length limits of 16 for the number, 2 for month and year and
     * 3 for CVV, and creates a new Buy command each time. isValidCard enforces the exact lengths
     * when Buy is pressed.
     */
    private void showSecurePayment() {
        this.detailForm = new Form("Secure Payment");
        this.buyCommand = new Command("Buy", Command.SCREEN, 1);
        this.cardHolder = new TextField("Card Holder", null, 30, TextField.EMAILADDR);
        this.cardNumber = new TextField("Card no", null, 16, TextField.NUMERIC);
        this.expMonth = new TextField("Expmon (e.g. 08)", null, 2, TextField.NUMERIC);
        this.expYear = new TextField("Expyear (e.g 05)", null, 2, TextField.NUMERIC);
        this.cvv = new TextField("Cvv (e.g. 123)", null, 3, TextField.NUMERIC);
        this.si = new StringItem(null, "(128-bit)");
        this.detailForm.append(ProgressScreen.loadImage("/l.png"));
        this.detailForm.append(this.si);
        this.detailForm.append(this.cardHolder);
        this.detailForm.append(this.cardNumber);
        this.detailForm.append(this.expMonth);
        this.detailForm.append(this.expYear);
        this.detailForm.append(this.cvv);
        this.detailForm.addCommand(this.buyCommand);
        this.detailForm.addCommand(this.backCommand);
        this.detailForm.setCommandListener(this);
        this.display.setCurrent(this.detailForm);
    }

    /**
     * Worked trace: "Ok:crd:150" loses "Ok:" to leave "crd:150", the tag becomes "crd", and
     * deleting 4 characters leaves "150" for handleCreditResponse. "Err:sms:7" yields tag "sms"
     * and code "7", which getErrorMessage turns into text before it is passed on with status
     * false.
     */
    public synchronized void onResponse(String response) {
        this.gotResponse = true;
        boolean status = true;
        boolean isRetry = false;
        String info = "";
        String tag = "";
        // responses look like "Ok:tag:payload" or "Err:tag:code"
        if (response != null && response.startsWith("Ok:")) {
            final StringBuffer sb = new StringBuffer(response);
            sb.delete(0, "Ok:".length());
            // Assumes the tag is exactly three characters followed by one separator, which the
            // delete of 4 characters removes together.
            tag = sb.toString().substring(0, 3);
            sb.delete(0, 4);
            response = sb.toString();
            status = true;
        }
        else if (response.startsWith("Err:")) {
            final StringBuffer sb = new StringBuffer(response);
            sb.delete(0, "Err:".length());
            tag = sb.toString().substring(0, 3);
            sb.delete(0, 4);
            response = sb.toString();
            response = this.getErrorMessage(response);
            status = false;
            // Code 8 has no text of its own in getErrorMessage, so it shows the default message;
            // it only sets isRetry, which handleRegisterResponse uses.
            if (sb.toString().equals("8")) {
                isRetry = true;
            }
        }
        // Tags match the ones passed to ms.send by the request methods. A reply with no recognized
        // tag shows a generic error over the password form while no password is stored, and over
        // the message box otherwise.
        if (tag.startsWith("reg")) {
            this.handleRegisterResponse(response, status, isRetry);
        }
        else if (tag.startsWith("pwd")) {
            this.handlePasswordResponse(response, status);
        }
        else if (tag.startsWith("crd")) {
            this.handleCreditResponse(response, status);
        }
        else if (tag.startsWith("pac")) {
            this.handlePackagesResponse(response, status);
        }
        else if (tag.startsWith("del")) {
            this.handleDeleteResponse(response, status);
        }
        else if (tag.startsWith("syn")) {
            this.handleSyncResponse(response, status);
        }
        else if (tag.startsWith("sms")) {
            this.handleSmsResponse(response, status);
        }
        else if (tag.startsWith("pay")) {
            this.handlePaymentResponse(response, status);
        }
        else if (tag.startsWith("drs")) {
            this.handleReportResponse(response, status);
        }
        else if (this.midlet.getPassword().equals("")) {
            this.onError(this.getErrorMessage("0"), this.passwordForm);
        }
        else {
            this.onError(this.getErrorMessage("0"), this.message);
        }
    }

    /**
     * On success, saves the normalized number and dial code, asks for the SMS password and drops
     * the registration form. On a retry code, saves the same data but shows the re-entry wording.
     * Any other error shows its message over the registration form.
     */
    private void handleRegisterResponse(String info, final boolean status, final boolean isRetry) {
        if (status) {
            this.midlet.saveRegistration(this.registeredUser, this.dialCode);
            this.showPasswordForm(true);
            this.infoForm = null;
        }
        else if (isRetry) {
            this.midlet.saveRegistration(this.registeredUser, this.dialCode);
            this.showPasswordForm(false);
        }
        else {
            this.onError(info, this.infoForm);
        }
    }

    /**
     * The midlet password is set to the sent password on success and cleared on failure. The
     * fallback branch of onResponse uses that empty value to decide where errors appear. Screen
     * changes happen only while passwordForm exists.
     */
    private void handlePasswordResponse(final String info, final boolean status) {
        if (status) {
            this.midlet.setPassword(this.savedPassword);
        }
        else {
            this.midlet.setPassword("");
        }
        if (this.passwordForm != null) {
            if (status) {
                // Setup completes only if the derived key is stored; otherwise the password form
                // stays with a failure alert.
                if (this.midlet.storeKey(this.reversedKey)) {
                    final Alert a = this.createAlert("Success!", "Congratulations, QuickText has been successfully installed", Alert.FOREVER);
                    this.display.setCurrent(a, this.message);
                    this.passwordField = null;
                    this.passwordForm = null;
                }
                else {
                    final Alert a = this.createAlert("Key", "Failure", Alert.FOREVER);
                    this.display.setCurrent(a, this.passwordForm);
                }
            }
            else {
                final Alert a = this.createAlert("Failure!", "Sorry, incorrect password. " + info, Alert.FOREVER);
                this.display.setCurrent(a, this.passwordForm);
            }
        }
    }

    /**
     * On success the payload is shown as the number of SMSs available; in both cases the alert
     * returns to the message box.
     */
    private void handleCreditResponse(final String info, final boolean status) {
        Alert a = null;
        if (!status) {
            a = this.createAlert("Credit Request Error", info, Alert.FOREVER);
        }
        else {
            a = this.createAlert("Current Credit", info + " SMSs currently available. Buy more credits from QuickText or alternatively @ www.quicktext.example", Alert.FOREVER);
        }
        this.display.setCurrent(a, this.message);
    }

    /**
     * Expects "currency:rate:price", for example "$:0.25:25" gives currency "$", rate "0.25" and
     * price 25. If the price is not an integer, nothing is shown.
     */
    private void handlePackagesResponse(final String info, final boolean status) {
        if (!status) {
            final Alert a = this.createAlert("Package Request Error", info, Alert.FOREVER);
            this.display.setCurrent(a, this.message);
        }
        else {
            int p = 0;
            try {
                final Vector v = this.splitString(info, ':');
                p = Integer.parseInt(v.elementAt(2).toString());
                this.showPackages(v.elementAt(0).toString(), v.elementAt(1).toString(), p);
            }
            catch (NumberFormatException ex) {}
        }
    }

    /**
     * On success the payload is the nick removed on the server, and only then is the local record
     * deleted. The sleeps keep each result text on the progress screen before it stops and the
     * refreshed list is shown.
     */
    private void handleDeleteResponse(final String info, final boolean status) {
        if (!status) {
            this.pscreen.setText("Contacts Delete Error" + info);
            this.sleep(4500L);
        }
        else {
            this.pscreen.setText(info + " successfully removed from Portal");
            this.cstore.deleteContact(info);
            this.sleep(2750L);
        }
        this.pscreen.stop();
        this.showContactList();
        this.display.setCurrent(this.contactView);
    }

    /**
     * The payload is the text before ';' followed by the contact entries after it. Empty entries
     * mean the server holds no contacts, and "1" reports a retrieval error. Anything else replaces
     * matching local contacts with the server copies.
     */
    private void handleSyncResponse(String info, final boolean status) {
        if (!status) {
            this.pscreen.setText("Contacts Error" + info);
            this.sleep(4500L);
        }
        else {
            final String serverId = info.substring(0, info.indexOf(':'));
            final String serverBalance = info.substring(info.indexOf(':'), info.indexOf(';'));
            final StringBuffer sb = new StringBuffer(info);
            sb.delete(0, info.indexOf(';') + 1);
            if (sb.length() != 0) {
                if (sb.toString().equals("1")) {
                    this.pscreen.setText("Contacts Retrieve Error");
                    this.sleep(2750L);
                }
                else {
                    this.pscreen.setText("Updating Contact List");
                    this.sleep(275L);
                    // entries are "name*number*flag" separated by '?'
                    final Vector v = this.splitString(sb.toString(), '?');
                    final Enumeration e = v.elements();
                    while (e.hasMoreElements()) {
                        info = (String)e.nextElement();
                        // For example, "bob*0821112222*1" gives name bob, number 0821112222 and
                        // flag "1".
                        final String name = info.substring(0, info.indexOf("*"));
                        info = info.substring(info.indexOf("*") + 1, info.length());
                        final String num = info.substring(0, info.indexOf("*"));
                        info = info.substring(info.indexOf("*") + 1, info.length());
                        final String flag = info;
                        // a contact the phone lacks is added too
                        this.cstore.deleteContact(name);
                        if (!flag.equals("3")) {
                            this.cstore.addContact(name, num, 1);
                        }
                    }
                    v.removeAllElements();
                    this.pscreen.setText("Synchronization Complete");
                    this.sleep(275L);
                }
            }
            else {
                this.pscreen.setText("No Contacts available on the Server");
                this.sleep(2750L);
            }
        }
        this.pscreen.stop();
        this.showContactList();
        this.display.setCurrent(this.contactView);
    }

    /**
     * Splits on every separator, keeping empty pieces, so "a:b:" gives "a", "b" and "". A string
     * without the separator comes back as a single element.
     */
    private Vector splitString(final String s, final char separator) {
        int markpos = 0;
        int pos = s.indexOf(separator);
        final Vector v = new Vector();
        while (true) {
            if (pos == -1) {
                v.addElement(s.substring(markpos));
                return v;
            }
            v.addElement(s.substring(markpos, pos - markpos + markpos));
            markpos = pos + 1;
            pos = s.indexOf(separator, pos + 1);
        }
    }

    /**
     * Clears the number screen, then reports the four-field success payload. When the first field
     * is "1", only the balance in field 3 is shown. Otherwise "3:2:1:90" shows "3 SMS Sent 2
     * success 1 failed Balance 90". The message box is current again afterwards.
     */
    private void handleSmsResponse(final String info, final boolean status) {
        this.number = null;
        if (!status) {
            this.pscreen.setText("SMS Not Sent " + info);
            this.sleep(4500L);
        }
        else {
            final Vector v = this.splitString(info, ':');
            if (v.elementAt(0).equals("1")) {
                this.pscreen.setText("SMS Sent Balance " + v.elementAt(3));
                this.sleep(2750L);
            }
            else {
                this.pscreen.setText(v.elementAt(0) + " SMS Sent " + v.elementAt(1) + " success " + v.elementAt(2) + " failed" + " Balance " + v.elementAt(3));
                this.sleep(4500L);
            }
        }
        this.pscreen.stop();
        this.display.setCurrent(this.message);
    }

    /**
     * On success the payload is split on '?': the first piece is shown beside currency and total
     * as the billed amount, and the second as the credit balance. On failure the payment form
     * remains behind the alert.
     */
    private void handlePaymentResponse(final String info, final boolean status) {
        if (!status) {
            final Alert a = this.createAlert("Unsuccessful Payment", info + " Purchase @ www.quicktext.example", Alert.FOREVER);
            this.display.setCurrent(a, this.detailForm);
        }
        else {
            final Vector v = this.splitString(info, '?');
            final Alert a = this.createAlert("Successful Payment", "Billing occurs in South African Rands (ZAR), at todays current exchange rate (" + this.currency + this.total + " = " + v.elementAt(0) + "). Balance " + v.elementAt(1) + " credits", Alert.FOREVER);
            this.display.setCurrent(a, this.message);
        }
    }

    /**
     * A reply of "1" or "0" updates the midlet's delivery-report setting and shows matching text;
     * any other payload is shown as it is, without changing the setting.
     */
    private void handleReportResponse(final String info, final boolean status) {
        if (!status) {
            final Alert a = this.createAlert("Delivery Report Status", info, Alert.FOREVER);
            this.display.setCurrent(a, this.packagesForm);
        }
        else {
            String text = info;
            if (info.equals("1")) {
                text = "Status is set to ON. You will receive Delivery Reports for SMSs sent";
                this.midlet.setDeliveryReport(true);
            }
            else if (info.equals("0")) {
                text = "Status is set to OFF. You will not receive Delivery Reports for SMSs sent";
                this.midlet.setDeliveryReport(false);
            }
            final Alert a = this.createAlert("Delivery Report Status", text, Alert.FOREVER);
            this.display.setCurrent(a, this.message);
        }
    }

    /**
     * Short error alert that returns to the given screen once it times out.
     */
    public void onError(final String info, final Displayable screen) {
        final Alert a = this.createAlert("Error", info, 3500);
        this.display.setCurrent(a, screen);
    }

    /**
     * Builds the registration form prefilled with the given number and dial code. The welcome
     * alert is shown first only when the number is empty; otherwise the form appears directly.
     */
    public void showWelcome(final String number, final String countryCode) {
        final Alert a = this.createAlert("Welcome!", "QuickText introduces the worlds first secure SMS to any GPRS-Java enabled handset at a ridiculous price. Usage of QuickText 1.0 implies agreement with the licensing agreement available @ www.quicktext.example", Alert.FOREVER);
        this.nickName = new TextField("Nick Name", "", 40, TextField.ANY);
        this.email = new TextField("Email (e.g. x@y.com)", "", 80, TextField.EMAILADDR);
        this.country = new TextField("Country dialling code (e.g. 44 for UK)", countryCode, 5, TextField.PHONENUMBER);
        this.mobile = new TextField("Mobile number", number, 21, TextField.PHONENUMBER);
        (this.infoForm = new Form("Mobile Info")).append(this.nickName);
        this.infoForm.append(this.email);
        this.infoForm.append(this.country);
        this.infoForm.append(this.mobile);
        this.infoForm.addCommand(this.registerCommand);
        this.infoForm.addCommand(this.quitCommand);
        this.infoForm.setCommandListener(this);
        if (number.equals("")) {
            this.display.setCurrent(a, this.infoForm);
        }
        else {
            this.display.setCurrent(this.infoForm);
        }
    }

    private boolean isValidRegistration() {
        boolean isValid = false;
        try {
            final long test = Long.parseLong(this.mobile.getString());
            final long test2 = Long.parseLong(this.country.getString());
            if (test > 0L && test2 > 0L && this.nickName.getString().length() > 0 && this.email.getString().length() > 0) {
                final int i = this.email.getString().indexOf('@');
                if (i != -1 && i != 0 && i != this.email.getString().length() - 1) {
                    isValid = true;
                }
            }
        }
        catch (NumberFormatException ex) {}
        return isValid;
    }

    /**
     * Requires a 2-digit month from 01 to 12, a 2-digit year, a 3-digit CVV, a card number of 13
     * or 16 characters and a non-empty holder. The year and CVV are parsed only so that a
     * non-numeric or empty value throws and gives false.
     */
    private boolean isValidCard() {
        boolean isValid = false;
        try {
            final int exmon = Integer.parseInt(this.expMonth.getString());
            final int exyr = Integer.parseInt(this.expYear.getString());
            final int cvcc = Integer.parseInt(this.cvv.getString());
            if (this.cardNumber.getString().length() > 0 && exmon > 0 && exmon <= 12 && this.expMonth.getString().length() == 2 && this.cardHolder.getString().length() > 0 && this.cvv.getString().length() == 3 && this.expYear.getString().length() == 2 && (this.cardNumber.getString().length() == 16 || this.cardNumber.getString().length() == 13)) {
                isValid = true;
            }
        }
        catch (NumberFormatException ex) {}
        return isValid;
    }

    /**
     * Encrypts "recipients:message" with a Cipher built from the midlet key, where the recipients
     * may be '+'-joined. It sends that after the plain "mobile:" prefix under tag sms and returns
     * false only if the send throws IOException.
     */
    private boolean sendSms() {
        boolean result = false;
        this.cipher = new Cipher(this.midlet.getKey(), true);
        final String sToSend = this.midlet.getMobileNumber() + ":";
        final String term = this.number.getString().trim() + ":" + this.message.getString().trim();
        final String encterm = this.cipher.encrypt(term.getBytes());
        try {
            this.ms.send((sToSend + encterm).getBytes(), this, this.message, "sms");
            result = true;
        }
        catch (IOException ex) {}
        return result;
    }

    /**
     * The numeric values are joined after parsing, so leading zeros are dropped: month "08", year
     * "05" and CVV "012" travel as 8, 5 and 12. The option is the package index. The joined string
     * is encrypted and sent under tag pay.
     */
    private boolean sendPayment(final String holder, final long number, final int exmon, final int exyr, final int secure, final int option) {
        boolean result = false;
        this.cipher = new Cipher(this.midlet.getKey(), true);
        final String sToSend = this.midlet.getMobileNumber() + ":";
        final String term = holder + ":" + number + ":" + exmon + ":" + exyr + ":" + secure + ":" + option;
        final String encterm = this.cipher.encrypt(term.getBytes());
        try {
            this.ms.send((sToSend + encterm).getBytes(), this, this.message, "pay");
            result = true;
        }
        catch (IOException ex) {}
        return result;
    }

    /**
     * Sends only the mobile number, unencrypted, under tag crd.
     */
    private void sendCreditRequest() {
        try {
            this.ms.send(this.midlet.getMobileNumber().getBytes(), this, this.message, "crd");
        }
        catch (IOException ex) {}
    }

    /**
     * Sends only the mobile number, unencrypted, under tag pac; the reply is handled by
     * handlePackagesResponse.
     */
    private void sendPackagesRequest() {
        try {
            this.ms.send(this.midlet.getMobileNumber().getBytes(), this, this.message, "pac");
        }
        catch (IOException ex) {}
    }

    /**
     * Encrypts the chosen index ("0" for OFF, "1" for ON) and sends it after the plain "mobile:"
     * prefix under tag drs.
     */
    private void sendDeliveryReportRequest() {
        this.cipher = new Cipher(this.midlet.getKey(), true);
        String sToSend = this.midlet.getMobileNumber() + ":";
        String term = String.valueOf(this.cg.getSelectedIndex());
        term = this.cipher.encrypt(term.getBytes());
        try {
            this.ms.send((sToSend + term).getBytes(), this, this.message, "drs");
        }
        catch (IOException ex) {}
    }

    /**
     * Closes the sender and contact store and returns the current draft text; nothing here should
     * be used after this call.
     */
    public String cleanupAndGetMessage() {
        this.ms.close();
        this.cstore.close();
        return this.message.getString();
    }

    public void showMessageBox() {
        this.display.setCurrent(this.message);
    }

    /**
     * Parsing drops leading zeros, so mobile "0821234567" becomes 821234567 and code "027" becomes
     * "27", and normalizeNumber then gives "27821234567". Invalid numbers are caught and nothing
     * is sent.
     */
    private void registerUser() {
        try {
            final long test = Long.parseLong(this.mobile.getString());
            String codeEntered = Long.toString(Long.parseLong(this.country.getString()));
            final String numberEntered = Long.toString(test);
            final String num = this.normalizeNumber(test, codeEntered);
            final String emailDetail = this.email.getString();
            this.sendRegistration(num, codeEntered, this.nickName.getString(), emailDetail, numberEntered);
            this.showProgress("Registering", this.verifyForm);
        }
        catch (NumberFormatException ex) {}
    }

    // prefixes the dial code unless the number already starts with it
    private String normalizeNumber(final long number, final String code) {
        // For example, number 821234567 with code "27" fails to match at the first digit, so the
        // code is inserted to give "27821234567". Number 27821234567 with code "27" matches both
        // digits and is returned unchanged.
        final StringBuffer sb = new StringBuffer();
        sb.append(number);
        int count;
        for (count = 0; count < code.length() && sb.charAt(count) == code.charAt(count); ++count) {}
        if (count != code.length()) {
            sb.insert(0, code);
        }
        return sb.toString();
    }

    /**
     * Sends "num:code:1.0:nick:email" unencrypted under tag reg, with infoForm as the screen
     * passed to the sender. It then saves the raw number and code, each with a leading '-', and
     * keeps the normalized number and code for handleRegisterResponse.
     */
    private void sendRegistration(String num, final String countryCode, final String nicknm, final String emailDetail, final String number) {
        try {
            final String term = num + ":" + countryCode + ":1.0:" + nicknm + ":" + emailDetail;
            this.ms.send(term.getBytes(), this, this.infoForm, "reg");
        }
        catch (IOException ex) {}
        this.midlet.saveRegistration("-" + number, "-" + countryCode);
        this.registeredUser = num;
        this.dialCode = countryCode;
    }

    /**
     * hasUser picks the first-time or re-entry wording. The field takes up to 8 digits, and OK on
     * this form leads to verifyPassword.
     */
    public void showPasswordForm(final boolean hasUser) {
        if (hasUser) {
            this.passwordField = new TextField("Enter the password received by SMS", null, 8, TextField.NUMERIC);
        }
        else {
            this.passwordField = new TextField("Re-Enter the password received by SMS", null, 8, TextField.NUMERIC);
        }
        this.si = new StringItem(null, "Please exit the app to retrieve your password. If you should not receive the password sms visit www.quicktext.example");
        (this.passwordForm = new Form("Password")).append(this.passwordField);
        this.passwordForm.append(this.si);
        this.passwordForm.addCommand(this.okCommand);
        this.passwordForm.addCommand(this.exitCommand);
        this.passwordForm.setCommandListener(this);
        this.display.setCurrent(this.passwordForm);
    }

    /**
     * An empty message gives the connection text. A non-numeric code parses as 0 and, like 8 or
     * any unlisted number, keeps the default unknown-error text. Codes 1 to 7 and 9 to 12 each map
     * to their own text.
     */
    private String getErrorMessage(final String msg) {
        String code = null;
        String get = "An unknown error occurred while communicating to the server. If this persists, visit www.quicktext.example";
        if (msg.equals("") || msg == null) {
            get = "Error reaching the QuickText Portal. Possible GPRS problems, please try later";
        }
        else {
            int c = 0;
            try {
                c = Integer.parseInt(msg);
            }
            catch (NumberFormatException ex) {}
            switch (c) {
                case 1: {
                    get = "An internal error occurred";
                    break;
                }
                case 2: {
                    get = "An internal database error occurred";
                    break;
                }
                case 3: {
                    get = "An internal HTTP error occurred";
                    break;
                }
                case 4: {
                    get = "Invalid HTTP POST to the server";
                    break;
                }
                case 5: {
                    get = "Your account is frozen";
                    break;
                }
                case 6: {
                    get = "Payment gateway is temporarily unavailable";
                    break;
                }
                case 7: {
                    get = "Insufficient credit to send a SMS. Purchase credits using QuickText or alternatively @ www.quicktext.example";
                    break;
                }
                case 9: {
                    get = "QuickText does not support the mobile number you registered with";
                    break;
                }
                case 10: {
                    get = "There were no contacts to be saved";
                    break;
                }
                case 11: {
                    get = "Invalid user";
                    break;
                }
                case 12: {
                    get = "Invalid credit card. Refer to Issuer";
                    break;
                }
            }
        }
        return get;
    }

    /**
     * For example, password "1234" doubles to "12341234" and reverses to the key "43214321". The
     * password is encrypted with that key and sent after the plain "mobile:" prefix under tag pwd.
     */
    private boolean verifyPassword(final String password) {
        boolean result = false;
        // the cipher key is the password doubled and reversed
        final StringBuffer sb = new StringBuffer(password + password);
        this.reversedKey = sb.reverse().toString();
        this.cipher = new Cipher(this.reversedKey, true);
        String sToSend = this.midlet.getMobileNumber() + ":";
        final String encPassword = this.cipher.encrypt(password.getBytes());
        try {
            this.ms.send((sToSend + encPassword).getBytes(), this, this.passwordForm, "pwd");
            result = true;
        }
        catch (IOException ex) {}
        // Kept whether or not the send succeeded; handlePasswordResponse decides whether it
        // becomes the midlet password.
        this.savedPassword = password;
        return result;
    }

    /**
     * Finds the first contact whose upper-cased name is not less than the upper-cased search text.
     * For example, with ALAN, BOB and CARL, "b" stops at index 1 (BOB). Text past the last name
     * selects the last entry. The index is handed to the worker thread through pendingIndex, and
     * the list is made current.
     */
    private void scrollToMatch() {
        if (this.contactView != null) {
            int i = 0;
            final String s = this.searchField.getString().toUpperCase();
            while (i < this.contactView.size() && s.compareTo(this.contactView.getString(i).toUpperCase()) > 0) {
                ++i;
            }
            // With an empty list this gives -1, which run treats as no request.
            if (i >= this.contactView.size()) {
                i = this.contactView.size() - 1;
            }
            this.pendingIndex = i;
            this.display.setCurrent(this.contactView);
        }
    }

    /**
     * Creates and starts a new ProgressScreen that knows backScreen, sets its first text and makes
     * it current. The response handlers later update or stop it through pscreen.
     */
    private void showProgress(final String text1, final Displayable backScreen) {
        this.pscreen = new ProgressScreen(this.display, backScreen);
        this.pscreen.start();
        this.pscreen.setText(text1);
        Display.getDisplay(this.midlet).setCurrent(this.pscreen);
    }

    /**
     * Clears the loop flag and waits in 1 ms steps until the worker thread has finished, so it
     * must not be called from the worker thread itself.
     */
    protected void stopWorker() {
        this.isRunning = false;
        while (worker.isAlive()) {
            this.sleep(1L);
        }
    }

    // applies the list selection requested by a search
    public final void run() {
        // Runs until stopWorker clears isRunning, checking on each pass for a pending index and
        // resetting it to -1 so each request is applied once.
        while (this.isRunning) {
            if (this.contactView != null && this.pendingIndex >= 0) {
                this.contactView.setSelectedIndex(this.pendingIndex, true);
                this.pendingIndex = -1;
            }
        }
    }

    /**
     * Pauses the current thread, ignoring interruption; the response handlers use it to keep
     * progress text visible.
     */
    private void sleep(final long ms) {
        try {
            Thread.sleep(ms);
        }
        catch (InterruptedException ex) {}
    }
    private Command registerCommand;
}
