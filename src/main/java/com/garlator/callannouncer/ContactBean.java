/*
 * Looks up a caller in the device contacts by phone number or email address and fills the public
 * fields with the result. get runs up to three content-resolver queries in order. First comes the
 * main lookup, where an email is resolved to a contact id and otherwise a phone-lookup filter is
 * used. Then the nickname is read if the preference asks for it, then the organization. Each query
 * has its own exception handler, so a failure in one does not stop the rest. The return value only
 * tells whether the main lookup matched a row, and reset clears most fields to empty strings.
 */
package com.garlator.callannouncer;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactBean {
    private static final String TAG = "ContactBean";
    public String PhoneNumber;
    public String Name=null;
    public String PhoneType=null;
    public String CustomRingtone=null;
    public boolean isFound=false;
    public String Organization=null;
    public String OrgTitle=null;
    public boolean isStarred=false;
    /**
     * These keep the unchanged values read from the contact, or null when none was read; reset
     * does not touch them.
     */
    public  String rawDisplayName;
    public String rawNickname;

    public void reset(){
        PhoneNumber="";
        Name="";
        PhoneType="";
        CustomRingtone="";
        isFound=false;
        Organization="";
        OrgTitle="";
        isStarred=false;
    }

    public boolean get(Context context, String number){
        this.isFound=false;
        // A 10-character number is shown in 3-3-4 groups, so 5551234567 becomes "555 123 4567".
        // Any other length is kept as given, and an email address leaves PhoneNumber empty.
        if (number.contains("@"))this.PhoneNumber="";
        else if (number.length() == 10)this.PhoneNumber = number.substring(0,3)+" "+number.substring(3,6)+" "+number.substring(6);
        else this.PhoneNumber = number;
        this.Name="";
        PhoneType="";
        this.CustomRingtone="";
        rawDisplayName = null;
        rawNickname = null;
        Cursor c = null;
        String contactId="";
        boolean isEmail=false;

        ContentResolver cr = context.getContentResolver();
        try {
            // First check if it is an email address (in the off chance we missed one)
            if (number.contains("@")) {
                MyLog.d(TAG, "Thinking it is an email address: " + number);
                isEmail = true;
                Cursor emailCur = cr.query(
                        ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.Email.CONTACT_ID},
                        ContactsContract.CommonDataKinds.Email.DATA + " = ?",
                        new String[]{number},
                        null);

                if (emailCur.moveToNext()) {
                    // found it
                    MyLog.d(TAG, "Found it as an email address");
                     contactId = emailCur.getString(0);
                }
                emailCur.close();
            }

            String[] projection;
            // Email lookups leave out the phone type and label columns
            if (isEmail) projection = new String[]{
                    ContactsContract.PhoneLookup.DISPLAY_NAME,
                    ContactsContract.PhoneLookup.CUSTOM_RINGTONE,
                    ContactsContract.PhoneLookup._ID,
                    ContactsContract.PhoneLookup.STARRED
            };
            else projection = new String[]{
                    ContactsContract.PhoneLookup.DISPLAY_NAME,
                    ContactsContract.PhoneLookup.CUSTOM_RINGTONE,
                    ContactsContract.PhoneLookup._ID,
                    ContactsContract.PhoneLookup.STARRED,
                    ContactsContract.PhoneLookup.TYPE,
                    ContactsContract.PhoneLookup.LABEL};
            if (contactId.length() == 0) {
                // if it is not an email, or contact lookup failed for email, let's try as if a phone number
                Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
                c = cr.query(contactUri, projection,null,null,null);
            } else {
                c = cr.query(ContactsContract.Contacts.CONTENT_URI, projection, ContactsContract.Contacts._ID + " = ?", new String[]{contactId}, null);
            }

            if (c != null && c.moveToFirst()) {
                isFound=true;

                if (!c.isNull(0)) {
                    Name = c.getString(0);
                    rawDisplayName = Name;
                    // An empty display name falls back to the raw number or address, while a null
                    // column leaves Name as the empty string set above.
                    if ((Name == null) || (Name.length() == 0)) Name = number;
                }
                if (!c.isNull(1)) {
                    CustomRingtone = c.getString(1);
                    MyLog.d(TAG, "The Custom Ringtone is: " + CustomRingtone);
                }
                // For phone lookups the contact id comes from the _ID column, so the nickname and
                // organization queries can use it.
                if (!isEmail) contactId=c.getString(2);
                if (!c.isNull(3)){
                    String starred = c.getString(3);
                    // STARRED holds 0 or 1, so only "1" counts as starred.
                    isStarred = starred.equals("1");
                    MyLog.d(TAG, "isStarred is: " + isStarred);
                }
                if (!isEmail) {
                    int iPhoneType = -1;
                    String label = "";
                    PhoneType = "";
                    if (!c.isNull(4)) {
                        iPhoneType = c.getInt(4);
                        MyLog.d(TAG, "The Phone Type is: " + iPhoneType);
                    }
                    if (!c.isNull(5)) {
                        label = c.getString(5);
                        MyLog.d(TAG, "The Phone Label is: " + label);
                    }
                    if (iPhoneType != -1) {
                        // getTypeLabel turns the type code into a localized label and uses label
                        // for a custom type.
                        PhoneType = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), iPhoneType, label);
                        MyLog.d(TAG, "The Phone Type is: " + PhoneType);
                    }
                }
            }
            c.close();
        } catch (Exception ex) {
            // A failure here reports not found, but contactId may already hold an email match, so
            // the later queries still run with it.
            isFound=false;
            MyLog.d(TAG, "Caught Exception reading Contact information: " +ex.getMessage());
            if (c!=null)c.close();
        }
        c=null;
        if ((PreferenceBean.getUseNickname(context)) && (contactId !=null) && (contactId.length()>0)) {
            try {
                MyLog.d(TAG, "Going for Nickname: " + contactId);
                c = cr.query(ContactsContract.Data.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.Nickname._ID, ContactsContract.CommonDataKinds.Nickname.NAME},
                        ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE + "'",
                        new String[]{String.valueOf(contactId)}, null);

                // Only the first nickname row is read. rawNickname keeps it even when blank, but
                // Name is replaced only by a nickname with visible text.
                if (c.moveToNext() && !c.isNull(1)) {
                    String Nickname = c.getString(1);
                    rawNickname = Nickname;
                    if ((Nickname != null) && (Nickname.trim().length()>0)) {
                        Name= Nickname;
                    }
                    MyLog.d(TAG, "Nickname: " + Nickname);
                }
                c.close();
            } catch (Exception exNick) {
                MyLog.d(TAG, "Caught Exception reading Nickname: " + exNick.getMessage());
                if (c!=null)c.close();
            }
        }

        try {

            // Runs even when no contact was found. contactId is then empty, no row matches, and
            // both organization fields end up empty.
            String orgWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
            String[] orgWhereParams = {contactId, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};
            c =  cr.query(ContactsContract.Data.CONTENT_URI,
                    null,
                    orgWhere,
                    orgWhereParams,
                    null);
            if (c.moveToFirst()) {
                // Only the first organization row is used when the contact has several.
                Organization = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA));
                OrgTitle = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
            } else {
                OrgTitle = "";
                Organization = "";
            }
            c.close();
        } catch (Exception exOrg) {
            MyLog.d(TAG, "Caught Exception reading Organization: " +exOrg.getMessage());
            if (c!=null)c.close();
        }

        return isFound;
    }
}
