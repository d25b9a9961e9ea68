/*
 * Implicit list of account names whose positions line up with AccountStore.recordIds, because both
 * come from the same listNames call. Its commands hand the selected index to the midlet.
 */
package net.za.mene.otp;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class AccountList extends List implements CommandListener {
    private OTPMidlet midlet;

    public AccountList(OTPMidlet midlet) {
        super("OTP Accounts", Choice.IMPLICIT);
        this.midlet = midlet;
        addCommand(new Command("Generate", Command.OK, 0));
        addCommand(new Command("Add", Command.SCREEN, 1));
        addCommand(new Command("Edit", Command.ITEM, 2));
        addCommand(new Command("Exit", Command.EXIT, 3));
        setCommandListener(this);
    }

    /**
     * Deletes every old entry before appending, so the list matches the new names exactly.
     */
    public final void setAccounts(String[] accountNames) {
        while (size() > 0) delete(0);
        for (int i = 0; i < accountNames.length; i++) {
            append(accountNames[i], null);
        }
    }

    public final void commandAction(Command c, Displayable s) {
        // Choosing an item directly sends SELECT_COMMAND, so it also generates a code. With no
        // accounts the index is -1, the midlet's recordIds lookup fails, and its error alert is
        // shown.
        if (c.getCommandType() == Command.OK || c == List.SELECT_COMMAND) {
            // Generate OTP codes
            midlet.showCode(getSelectedIndex());
        } else if (c.getCommandType() == Command.SCREEN) {
            midlet.showAddForm();
        } else if (c.getCommandType() == Command.ITEM) {
            midlet.showEditForm(getSelectedIndex());
        } else if (c.getCommandType() == Command.EXIT) {
            midlet.notifyDestroyed();
        }
    }
}
