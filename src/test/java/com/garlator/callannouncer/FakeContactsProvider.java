/*
 * A content provider registered under the contacts authority that serves every query from a static
 * list of rows. Each row is a String array of id, number, name, starred flag, organisation, title
 * and nickname. query tells requests apart by uri path: an email lookup, a phone lookup, the
 * contacts table, or otherwise a data query for a nickname or an organisation. install must come
 * before add, since it clears the list. Inserts, updates and deletes change nothing.
 */
package com.garlator.callannouncer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the phone's contacts provider: answers the phone lookup, email, contact, nickname and
 * organisation queries that ContactBean makes, from the contacts that a test adds.
 */
public class FakeContactsProvider extends ContentProvider {
    /**
     * Static, so rows outlive a test until the next install. The position of each field is fixed
     * by add and read by index in query.
     */
    private static final List<String[]> contacts = new ArrayList<>();

    /** Registers the provider with no contacts. */
    public static void install() {
        contacts.clear();
        Robolectric.buildContentProvider(FakeContactsProvider.class).create(ContactsContract.AUTHORITY);
    }

    /** A mobile number's or an email address's contact; org and nickname may be null. */
    public static void add(String number, String name, boolean starred, String org, String title, String nickname) {
        // Ids are 1-based positions as text: the first contact added gets "1".
        contacts.add(new String[]{String.valueOf(contacts.size() + 1), number, name, starred ? "1" : "0", org, title, nickname});
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        if (uri.getPath().equals("/data/emails")) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] c : contacts) {
                // An email lookup matches the stored number field against the address and returns
                // only the contact id.
                if (c[1].equals(args[0])) {
                    cursor.addRow(new Object[]{c[0]});
                }
            }
            return cursor;
        }
        boolean lookup = uri.getPath().startsWith("/phone_lookup/");
        if (lookup || uri.getPath().equals("/contacts")) {
            // all of a contact's columns, when none are asked for, begin with its id
            if (projection == null) {
                projection = new String[]{Contacts._ID, Contacts.LOOKUP_KEY, Contacts.DISPLAY_NAME, Contacts.STARRED, Contacts.CUSTOM_RINGTONE};
            }
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] c : contacts) {
                // A phone lookup carries the number as the last path segment; a contacts query
                // carries the id in the first selection argument.
                if (lookup ? c[1].equals(uri.getLastPathSegment()) : c[0].equals(args[0])) {
                    Object[] row = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        String column = projection[i];
                        // PhoneLookup and Contacts share these column names, so one mapping serves
                        // both. Every phone is reported as mobile, which the tests hear as
                        // "Mobile", and any other column is null.
                        row[i] = column.equals(PhoneLookup.DISPLAY_NAME) ? c[2] : column.equals(PhoneLookup._ID) ? c[0]
                                : column.equals(PhoneLookup.STARRED) ? c[3] : column.equals(PhoneLookup.TYPE) ? (Object) Phone.TYPE_MOBILE : null;
                    }
                    cursor.addRow(row);
                }
            }
            return cursor;
        }
        // Data rows of one contact: its nickname or its organisation
        boolean nickname = selection.contains(Nickname.CONTENT_ITEM_TYPE);
        MatrixCursor cursor = new MatrixCursor(nickname ? new String[]{Nickname._ID, Nickname.NAME} : new String[]{Organization.DATA, Organization.TITLE});
        for (String[] c : contacts) {
            // A contact added with a null value for that data adds no row, so the cursor comes
            // back empty.
            if (c[0].equals(args[0]) && c[nickname ? 6 : 4] != null) {
                cursor.addRow(nickname ? new Object[]{c[0], c[6]} : new Object[]{c[4], c[5]});
            }
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
