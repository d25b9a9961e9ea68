/*
 * Form for adding or editing an account. The midlet builds it and may call fillForm with a stored
 * account; on OK it passes editingId to OTPMidlet.saveAccount, which reads the public fields
 * through Account.readForm. Cancel returns to the list. Choice indices carry meaning: scheme 0
 * Time and 1 Counter match Account.scheme, and format 0 Base32, 1 Hex and 2 ASCII match the
 * branches in readForm.
 */
package net.za.mene.otp;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import net.za.mene.core.Account;

public final class AccountForm extends Form implements CommandListener {
    public TextField nameField;
    public TextField secretField;
    public TextField counterField;
    public TextField intervalField;
    public TextField digitsField;
    public ChoiceGroup schemeChoice;
    public ChoiceGroup formatChoice;

    private OTPMidlet midlet;

    // -1 for new accounts, otherwise recordId
    private int editingId;

    public AccountForm(OTPMidlet midlet) {
        super("Add Account");
        this.midlet = midlet;
        editingId = -1;

        nameField = new TextField("Name", "", 100, TextField.ANY);
        append(nameField);
        schemeChoice = new ChoiceGroup("Scheme", Choice.EXCLUSIVE);
        schemeChoice.append("Time", null);
        schemeChoice.append("Counter", null);
        append(schemeChoice);
        formatChoice = new ChoiceGroup("Secret Format", Choice.EXCLUSIVE);
        formatChoice.append("Base32", null);
        formatChoice.append("Hex", null);
        formatChoice.append("ASCII", null);
        append(formatChoice);
        secretField = new TextField("Secret", "", 100, TextField.ANY);
        append(secretField);
        // The defaults suit a 30-second, 6-digit time-based account; NUMERIC fields limit entry to
        // digits, but they can still be left empty.
        counterField = new TextField("Counter", "0", 100, TextField.NUMERIC);
        append(counterField);
        intervalField = new TextField("Interval (s)", "30", 16, TextField.NUMERIC);
        append(intervalField);
        digitsField = new TextField("Digits", "6", 16, TextField.NUMERIC);
        append(digitsField);

        addCommand(new Command("Add", Command.OK, 0));
        addCommand(new Command("Cancel", Command.CANCEL, 1));
        setCommandListener(this);
    }

    /**
     * Secret and format are left blank, so saving with an empty secret keeps the stored key.
     */
    public final void fillForm(Account account) {
        editingId = account.recordId;
        nameField.setString(account.name);
        schemeChoice.setSelectedIndex(account.scheme, true);
        counterField.setString(Integer.toString(account.counter));
        intervalField.setString(Integer.toString(account.interval));
        digitsField.setString(Integer.toString(account.digits));
    }

    /**
     * Both branches hand control back to the midlet, which switches the display.
     */
    public final void commandAction(Command c, Displayable s) {
        if (c.getCommandType() == Command.OK) {
            // Save account
            midlet.saveAccount(editingId);
        } else if (c.getCommandType() == Command.CANCEL) {
            midlet.showList();
        }
    }
}
