package com.zendavel.qnapauthenticator.OTP.Data;

import java.util.ArrayList;

/**
 * The full, unfiltered entry list of the OTP page. Entries are matched by identity, so two
 * accounts with the same text are still two rows.
 */
public class OTPEntryList {
    private final ArrayList<OTPEntry> mEntries = new ArrayList<>();

    /**
     * A new list on every call; changing it does not change this list.
     */
    public ArrayList<OTPEntry> getEntries() {
        return new ArrayList<>(mEntries);
    }

    /**
     * Appends the entry. Returns false for null or an entry already in the list.
     */
    public boolean addEntry(OTPEntry entry) {
        if (entry == null || mEntries.contains(entry)) {
            return false;
        }
        mEntries.add(entry);
        return true;
    }

    /**
     * Puts the entry at index in place of the one there. Returns false for null or an index out of
     * range.
     */
    public boolean updateEntry(OTPEntry entry, int index) {
        if (entry == null || index < 0 || index >= mEntries.size()) {
            return false;
        }
        mEntries.set(index, entry);
        return true;
    }

    public void removeEntry(OTPEntry entry) {
        mEntries.remove(entry);
    }

    /**
     * With replace the list becomes a copy of entries; otherwise entries not yet in the list are
     * appended.
     */
    public void updateEntries(ArrayList<OTPEntry> entries, boolean replace) {
        if (replace) {
            mEntries.clear();
        }
        if (entries == null) {
            return;
        }
        for (OTPEntry entry : entries) {
            addEntry(entry);
        }
    }
}
