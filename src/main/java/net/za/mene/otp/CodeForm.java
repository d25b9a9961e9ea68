/*
 * Shows the current code for one account. The constructor computes a first code. For the time
 * scheme it also starts a Timer whose RefreshTask calls tick, and so refreshCode, every third of
 * the interval; Back cancels that timer. For the counter scheme each refresh uses the counter,
 * increments it and saves the account at once.
 */
package net.za.mene.otp;

import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import net.za.mene.core.Account;

final public class CodeForm extends Form implements CommandListener {
    private StringItem nameItem;
    private StringItem otpItem;
    private OTPMidlet midlet;
    private Account account;
    private Timer timer;

    public CodeForm(OTPMidlet midlet, Account account) {
        super("Generate OTP");
        this.midlet = midlet;
        this.account = account;

        nameItem = new StringItem("Name", account.name);
        append(nameItem);
        otpItem = new StringItem("OTP", "");
        append(otpItem);

        addCommand(new Command("Regenerate", Command.OK, 0));
        addCommand(new Command("Back", Command.BACK, 1));
        setCommandListener(this);

        refreshCode();

        if (account.scheme == 0) {
            timer = new Timer();
            // The period is a third of the step: a 30 s interval gives 10000 ms, so a new code
            // appears within about 10 s of each step change.
            timer.schedule(new RefreshTask(this), (account.interval * 1000) / 3, (account.interval * 1000) / 3);
        }
    }

    private void refreshCode() {
        if (account.scheme == 0) {
            // The time step is Unix seconds divided by the interval, so 1000000 s at a 30 s
            // interval gives step 33333.
            otpItem.setText(Account.generateCode(account.secret, (System.currentTimeMillis() / 1000) / account.interval, account.digits));
        } else if (account.scheme == 1) {
            otpItem.setText(Account.generateCode(account.secret, account.counter, account.digits));
            // Each Regenerate consumes one counter value.
            account.counter += 1;

            // save immediately because counter must count up
            try {
                midlet.store.save(account);
            } catch (Exception e) {
                // If saving fails, the code stays on screen while the stored counter keeps its old
                // value, and the alert shows the exception's message.
                Alert alert = new Alert("Getting account failed");
                alert.setString(e.getMessage());
                Display.getDisplay(midlet).setCurrent(alert);
            }
        }
    }

    public final void commandAction(Command c, Displayable s) {
        if (c.getCommandType() == Command.OK) {
            // Refresh OTP field
            refreshCode();
        } else if (c.getCommandType() == Command.BACK) {
            // Only the time scheme created a timer, so only then is there one to cancel.
            if (account.scheme == 0) timer.cancel();
            midlet.showList();
        }
    }

    // called by timer
    static void tick(CodeForm form) {
        form.refreshCode();
    }
}
