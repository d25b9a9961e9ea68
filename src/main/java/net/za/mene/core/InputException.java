/*
 * Checked exception whose message says why form input could not be decoded.
 */
package net.za.mene.core;

public final class InputException extends Exception {

    InputException() {
        super();
    }

    InputException(String msg) {
        super(msg);
    }
}
