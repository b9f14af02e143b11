package com.nd.sms.data;

import android.text.TextUtils;

import java.util.ArrayList;

/**
 * The recipients of a thread or message, in order, as cached Contacts.
 */
public class ContactList extends ArrayList<Contact> {
    private static final long serialVersionUID = 1L;

    /**
     * The contacts of the non-empty numbers in a ';'-separated list. With replaceNumber each
     * contact shows its number as written here rather than as first cached.
     */
    public static ContactList getByNumbers(String semiSepNumbers, boolean canBlock,
            boolean replaceNumber) {
        ContactList list = new ContactList();
        if (semiSepNumbers == null) {
            return list;
        }
        for (String number : semiSepNumbers.split(";")) {
            if (!TextUtils.isEmpty(number)) {
                Contact contact = Contact.get(number, canBlock);
                if (replaceNumber) {
                    contact.setNumber(number);
                }
                list.add(contact);
            }
        }
        return list;
    }

    public static ContactList getByNumbers(Iterable<String> numbers, boolean canBlock) {
        ContactList list = new ContactList();
        for (String number : numbers) {
            if (!TextUtils.isEmpty(number)) {
                list.add(Contact.get(number, canBlock));
            }
        }
        return list;
    }

    /** The names joined by separator, e.g. "Ann, 13800138000". */
    public String formatNames(String separator) {
        String[] names = new String[size()];
        int i = 0;
        for (Contact c : this) {
            names[i++] = c.getName();
        }
        return TextUtils.join(separator, names);
    }

    public String[] getNumbers() {
        String[] numbers = new String[size()];
        int i = 0;
        for (Contact c : this) {
            numbers[i++] = c.getNumber();
        }
        return numbers;
    }

    /** The home region of a single recipient; a group or an empty list has none (""). */
    public String getLocation() {
        if (size() == 1) {
            return get(0).getLocation();
        }
        return "";
    }

    public int getPresenceResId() {
        if (size() == 1) {
            return get(0).getPresenceResId();
        }
        return 0;
    }
}
