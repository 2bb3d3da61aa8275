/*
 * Reads the display name and a phone number of one contact from the contacts provider, given the
 * URI a contact picker returns: one query gets the contact's id and name, and a second query on
 * the phone table by that id gets the number.
 */
package com.pelmelio.huicat.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * 通讯录：读取选中的联系人
 */
public class ContactsUtils {

	/** 联系人的名字和电话 */
	public static class PersonContacts {
		public String name;
		public String number;
	}

	/**
	 * 读取联系人选择器返回的联系人（uri 是 Contacts 表的一条），取名字和第一个电话号码
	 *
	 * @return 没有这个联系人时返回 null
	 */
	public static PersonContacts getContacts(Context context, Uri uri) {
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(uri, new String[] {
				ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME }, null, null, null);
		if (cursor == null) {
			return null;
		}
		PersonContacts person = null;
		try {
			// Only the first row is used; a contact with no phone still yields a person whose
			// number stays null.
			if (cursor.moveToFirst()) {
				person = new PersonContacts();
				String id = cursor.getString(0);
				person.name = cursor.getString(1);

				Cursor phones = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER },
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
						new String[] { id }, null);
				if (phones != null) {
					if (phones.moveToFirst()) {
						person.number = phones.getString(0);
					}
					phones.close();
				}
			}
		} finally {
			cursor.close();
		}
		return person;
	}

}
