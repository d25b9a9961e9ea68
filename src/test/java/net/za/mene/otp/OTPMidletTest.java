/*
 * Runs whole user journeys through the MIDlet: adding, editing, cancelling and exiting, reading
 * counter and time codes, and the alerts raised for bad input. Helpers poll the display until the
 * wanted screen is in front, then fire commands straight into that screen's listener. Each step
 * therefore waits for the MIDlet's own screen change before the next one acts.
 */
package net.za.mene.otp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import net.za.mene.core.Account;

/**
 * Drives the real MIDlet in MicroEmulator's headless mode, with a fresh in-memory record store per
 * test, as a user does: commands on the screen in front and values typed into the form.
 */
public class OTPMidletTest {
    private static final String RFC_SECRET = "12345678901234567890";

    private OTPMidlet midlet;

    @Before
    public void start() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "net.za.mene.otp.OTPMidlet"});
        midlet = (OTPMidlet) MIDletBridge.getCurrentMIDlet();
        screen(AccountList.class);
    }

    private Displayable screen(Class type) throws InterruptedException {
        // Polls every 20 ms for up to about 5 seconds, since screen changes may land after the
        // command returns; the assertion then names whatever is in front.
        for (int i = 0; i < 250 && !type.isInstance(Display.getDisplay(midlet).getCurrent()); i++) Thread.sleep(20);
        Displayable current = Display.getDisplay(midlet).getCurrent();
        assertTrue("in front: " + current, type.isInstance(current));
        return current;
    }

    /**
     * A bare command with an empty label; this relies on the listeners acting on a command's type,
     * not on the exact instances the screens added.
     */
    private void press(int commandType) {
        press(new Command("", commandType, 0));
    }

    private void press(Command command) {
        Displayable current = Display.getDisplay(midlet).getCurrent();
        ((CommandListener) current).commandAction(command, current);
    }

    // Menu > Add and fill the form; the caller presses Add.
    private AccountForm addForm(String name, int scheme, int format, String secret) throws Exception {
        // On the account list the SCREEN-type command opens the blank add form.
        press(Command.SCREEN);
        AccountForm form = (AccountForm) screen(AccountForm.class);
        form.nameField.setString(name);
        form.schemeChoice.setSelectedIndex(scheme, true);
        form.formatChoice.setSelectedIndex(format, true);
        form.secretField.setString(secret);
        return form;
    }

    private String code() throws Exception {
        // Item 1 of the code screen holds the displayed code as text.
        return ((StringItem) ((CodeForm) screen(CodeForm.class)).get(1)).getText();
    }

    // The alert in front has this title; its Done brings back the given screen.
    private void dismissAlert(String title, Class next) throws Exception {
        Alert alert = (Alert) screen(Alert.class);
        assertEquals(title, alert.getTitle());
        // lcdui offers no public getter for a displayable's listener, so the alert's own listener
        // is fetched by reflection to press Done as the device would.
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        ((CommandListener) listener.invoke(alert)).commandAction(Alert.DISMISS_COMMAND, alert);
        screen(next);
    }

    @Test
    public void startListsStoredAccounts() throws Exception {
        addForm("first", 1, 2, RFC_SECRET);
        press(Command.OK);
        screen(AccountList.class);
        addForm("second", 0, 2, RFC_SECRET);
        press(Command.OK);
        screen(AccountList.class);
        // A new MIDlet on its own thread gets its own context over the same record store.
        final OTPMidlet[] started = new OTPMidlet[1];
        Thread thread = new Thread() {
            public void run() {
                try {
                    started[0] = new OTPMidlet();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        thread.start();
        thread.join();
        // Swapping the field makes screen() watch the new MIDlet's display; startApp must be
        // called by hand since no emulator lifecycle runs it.
        midlet = started[0];
        midlet.startApp();
        List list = (List) screen(AccountList.class);
        assertEquals(2, list.size());
        assertTrue(list.getString(0) + list.getString(1), (list.getString(0) + list.getString(1)).matches("firstsecond|secondfirst"));
    }

    @Test
    public void counterCodeAdvancesStoredCounter() throws Exception {
        // Scheme 1 is counter-based and format 2 takes the typed text's bytes as the key, which is
        // why the first code equals the counter-0 vector 755224.
        addForm("rfc", 1, 2, RFC_SECRET);
        press(Command.OK);
        assertEquals("rfc", ((List) screen(AccountList.class)).getString(0));
        press(Command.OK);
        assertEquals("755224", code());
        press(Command.OK);
        assertEquals("287082", code());
        // Two codes were shown, for counters 0 and 1, so the stored next counter is 2.
        assertEquals(2, midlet.store.load(midlet.store.recordIds[0]).counter);
    }

    @Test
    public void timeCodeIsRefreshedByTimer() throws Exception {
        AccountForm form = addForm("time", 0, 0, "GEZDGNBV GY3TQOJQ GEZDGNBV GY3TQOJQ");
        // An interval of 1 second makes the time step equal to the seconds value, so the code
        // changes each second.
        form.intervalField.setString("1");
        press(Command.OK);
        screen(AccountList.class);
        long before = System.currentTimeMillis() / 1000;
        press(List.SELECT_COMMAND);
        String shown = code();
        long after = System.currentTimeMillis() / 1000;
        // The code may be made on either side of a second boundary, so the codes for both
        // bracketing seconds are accepted.
        assertTrue(shown, shown.equals(Account.generateCode(RFC_SECRET.getBytes(), before, 6))
                || shown.equals(Account.generateCode(RFC_SECRET.getBytes(), after, 6)));
        // Waits up to about 3 seconds for the timer to replace the code on its own.
        for (int i = 0; i < 150 && shown.equals(code()); i++) Thread.sleep(20);
        assertFalse(shown.equals(code()));
        press(Command.BACK);
        screen(AccountList.class);
    }

    @Test
    public void editKeepsSecretWhenLeftEmpty() throws Exception {
        addForm("rfc", 1, 2, RFC_SECRET);
        press(Command.OK);
        screen(AccountList.class);
        press(Command.ITEM);
        AccountForm form = (AccountForm) screen(AccountForm.class);
        assertEquals("rfc", form.nameField.getString());
        assertEquals(1, form.schemeChoice.getSelectedIndex());
        // The stored secret is not shown back; leaving it empty keeps the old one.
        assertEquals("", form.secretField.getString());
        form.nameField.setString("renamed");
        form.digitsField.setString("8");
        press(Command.OK);
        assertEquals("renamed", ((List) screen(AccountList.class)).getString(0));
        press(Command.OK);
        // No code was shown before editing, so the counter is still 0 and eight digits give
        // 84755224, whose last six are the six-digit value.
        assertEquals("84755224", code());
    }

    @Test
    public void cancelReturnsToListAndExitEnds() throws Exception {
        addForm("never", 1, 2, RFC_SECRET);
        press(Command.CANCEL);
        assertEquals(0, ((List) screen(AccountList.class)).size());
        press(Command.EXIT);
        // Exit may take effect after press returns; the emulator's current MIDlet changes once
        // this one has ended.
        for (int i = 0; i < 250 && MIDletBridge.getCurrentMIDlet() == midlet; i++) Thread.sleep(20);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void mistakesShowAlerts() throws Exception {
        // With no account stored, both OK and ITEM fail and come back to the list.
        press(Command.OK);
        dismissAlert("Getting account failed", AccountList.class);
        press(Command.ITEM);
        dismissAlert("Getting account failed", AccountList.class);
        AccountForm form = addForm("bad", 0, 0, "MZXW6YT8");
        press(Command.OK);
        dismissAlert("Decoding secret failed", AccountForm.class);
        form.formatChoice.setSelectedIndex(1, true);
        form.secretField.setString("31zz");
        press(Command.OK);
        dismissAlert("Decoding secret failed", AccountForm.class);
        // Valid hex with empty digits passes decoding and fails on storing, which returns to the
        // list rather than the form.
        form.digitsField.setString("");
        form.secretField.setString("3132");
        press(Command.OK);
        dismissAlert("Storing account failed", AccountList.class);
    }
}
