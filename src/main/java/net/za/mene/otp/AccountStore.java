/*
 * Saves and loads accounts in a record store named "accounts", which is created if absent.
 * listNames walks every record, deserializes each one to get its name, and fills recordIds in the
 * same order, so list positions map back to record ids. recordIds is only valid after listNames
 * has run.
 */
package net.za.mene.otp;

import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import net.za.mene.core.Account;

public final class AccountStore {
    private RecordStore recordStore;

    public int[] recordIds;

    public AccountStore() throws RecordStoreException {
        recordStore = RecordStore.openRecordStore("accounts", true);
    }

    // save account in RecordStore
    public final void save(Account account) throws RecordStoreException, IOException {
        final byte[] data = account.serialize();
        // A non-negative id overwrites that record; otherwise a new record is added and its id is
        // stored on the account, so later saves update it.
        if (account.recordId >= 0) {
            recordStore.setRecord(account.recordId, data, 0, data.length);
        } else {
            account.recordId = recordStore.addRecord(data, 0, data.length);
        }
    }

    // load account from RecordStore
    public final Account load(int recordId) throws RecordStoreException, IOException {
        // The record's size sets the buffer length exactly before the record is read.
        byte[] data = new byte[recordStore.getRecordSize(recordId)];
        recordStore.getRecord(recordId, data, 0);
        return new Account(recordId, data);
    }

    // create array of strings of account names
    // (needs to deserialize all RecordStore entries!)
    public final String[] listNames() throws RecordStoreException, IOException {
        String[] names = new String[recordStore.getNumRecords()];
        recordIds = new int[recordStore.getNumRecords()];
        // The enumeration has no filter or ordering, but a single pass fills both arrays, so they
        // stay aligned.
        RecordEnumeration records = recordStore.enumerateRecords(null, null, false);
        for (int i = 0; i < names.length; i++) {
            recordIds[i] = records.nextRecordId();
            Account account = load(recordIds[i]);
            names[i] = account.name;
        }
        // Releases the enumeration once every record has been visited.
        records.destroy();
        return names;
    }
}
