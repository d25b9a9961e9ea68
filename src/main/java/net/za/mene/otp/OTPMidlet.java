/*
 * Entry point that connects the screens to the store. The constructor opens the store and fills
 * the list from listNames, which also sets recordIds; list indices are later mapped to record ids
 * for editing and code display. saveAccount builds or reloads an account, overlays the form on it,
 * saves it and refreshes the list. Exceptions raised while opening a screen or saving are caught
 * here and shown in an alert.
 */
package net.za.mene.otp;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;

import net.za.mene.core.Account;
import net.za.mene.core.InputException;

public class OTPMidlet extends MIDlet
{
    private AccountList accountList;
    private AccountForm accountForm;
    private CodeForm codeForm;

    public AccountStore store;

    public OTPMidlet() throws RecordStoreException, IOException {
        store = new AccountStore();
        accountList = new AccountList(this);
        accountList.setAccounts(store.listNames());
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(accountList);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public final void showAddForm() {
        accountForm = new AccountForm(this);
        Display.getDisplay(this).setCurrent(accountForm);
    }

    public final void showEditForm(int index) {
        Account account;
        try {
            // The list index is looked up in recordIds, and a bad index or a failed load lands in
            // the catch, which shows the message.
            account = store.load(store.recordIds[index]);
            accountForm = new AccountForm(this);
            accountForm.fillForm(account);
            Display.getDisplay(this).setCurrent(accountForm);
        } catch (Exception e) {
            Alert alert = new Alert("Getting account failed", e.getMessage(), null, AlertType.ERROR);
            Display.getDisplay(this).setCurrent(alert);
        }
    }

    public final void saveAccount(int recordId) {
        Account account;
        try {
            // Existing accounts are reloaded so that readForm can keep the stored secret when the
            // form's secret field is empty.
            if (recordId < 0) {
                account = new Account(accountForm);
            } else {
                account = store.load(recordId);
                account.readForm(accountForm);
            }
            store.save(account);
            // Relisting also rebuilds recordIds, so a newly added account gets its list position.
            accountList.setAccounts(store.listNames());
        } catch (InputException e) {
            // For decoding errors no next screen is given, so after the alert the display returns
            // to the form and the input can be corrected.
            Alert alert = new Alert("Decoding secret failed", e.getMessage(), null, AlertType.INFO);
            Display.getDisplay(this).setCurrent(alert);
            return;
        } catch (Exception e) {
            // Other failures, including NumberFormatException from empty numeric fields, show an
            // error and then go back to the list.
            Alert alert = new Alert("Storing account failed", e.getMessage(), null, AlertType.ERROR);
            Display.getDisplay(this).setCurrent(alert, accountList);
            return;
        }
        showList();
    }

    public final void showCode(int index) {
        Account account;
        try {
            account = store.load(store.recordIds[index]);
            codeForm = new CodeForm(this, account);
            Display.getDisplay(this).setCurrent(codeForm);
        } catch (Exception e) {
            Alert alert = new Alert("Getting account failed", e.getMessage(), null, AlertType.ERROR);
            Display.getDisplay(this).setCurrent(alert);
        }
    }

    public final void showList() {
        Display.getDisplay(this).setCurrent(accountList);
    }
}
