/*
 * Converts one Android raw contact between its ContactsContract data rows and a JSON object used
 * for sync, keeping the values in name and list fields inherited from Contact. Loading starts at
 * loadAllFields, which queries every Data row of one raw contact and passes the open cursor to
 * loadFromCursor. That loop sends each row, by MIME type, to a load method that appends to mPhone,
 * mEmail and the other lists, clears isNulldata once it sees a non-empty value, and records the
 * row id in a field map. formatJson writes the lists out as type strings, and the vard methods map
 * those same strings back to ContactsContract type constants, so both directions share one
 * vocabulary.
 */
package com.nd.sync.android.contact20;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.nd.sync.android.model.AddressInfo;
import com.nd.sync.android.model.Contact;
import com.nd.sync.android.model.ContactPhotoInfo;
import com.nd.sync.android.model.ItemInfo;
import com.nd.sync.android.model.OrganizationInfo;
import com.nd.sync.android.preferences.SettingPreferences;
import com.nd.sync.android.util.Log;
import com.nd.sync.android.util.StringUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contact subclass backed by the ContactsContract provider; one instance holds one raw contact,
 * identified by the inherited id, either read from the device or parsed from JSON.
 */
public class Contact20 extends Contact {

	private final String TAG = "Contact20";
	/**
	 * Raw contact version read from a cursor; it is copied into hash on load and again at the end
	 * of a successful formatJson.
	 */
	private int version;

	private boolean contactIsnulldata;

	/**
	 * Loads every data row of raw contact pid during construction; mContext is stored for later
	 * use by formatJson and delete.
	 */
	public Contact20(long pid, ContentResolver resolver, Context mContext) {
		super();
		this.mContext = mContext;
		try {
			this.id = pid;
			// An IOException from loading is swallowed here. The object keeps whatever the load
			// methods appended before the failing row, and the caller sees no exception.
			loadAllFields(pid, resolver);
		} catch (IOException e) {
		}
	}

	public Contact20(Context mContext) {
		super();
		this.mContext = mContext;
	}

	/**
	 * Builds a lightweight instance from a RawContacts cursor row. Only id, version and hash are
	 * set and no data rows are read, so the lists stay empty. The cursor must already sit on a row
	 * that has the RawContacts.VERSION column; any failure is printed and leaves version at 0 and
	 * hash unassigned.
	 */
	public Contact20(Cursor cursor, long rawContactId, ContentResolver resolver, Context mContext, boolean state) {
		super();
		this.mContext = mContext;
		try {
			this.id = rawContactId;
			version = cursor.getInt(cursor.getColumnIndexOrThrow(RawContacts.VERSION));
			hash = version;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Contact20(String cardresult, Context mContext) {
		super();
		this.mContext = mContext;
	}

	/**
	 * 从Json解析
	 * 
	 * @param contactjson
	 * @param mContext
	 */
	public Contact20(JSONObject contactjson, Context mContext) {
		super();
		try {
			this.mContext = mContext;
			// parseJson comes from Contact. A JSONException is printed and swallowed, so a
			// malformed entry leaves the lists filled only up to the point where parsing stopped.
			parseJson(contactjson, mContext);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public String formatVCard(boolean isBusiness) {
		// Returns null whatever isBusiness is; this class exports contacts through formatJson.
		return null;
	}

	@Override
	protected void vardPhone(JSONArray phones) throws JSONException {

		int phoneslength = phones.length();
		for (int i = 0; i < phoneslength; i++) {
			ItemInfo item = new ItemInfo();
			JSONObject phone = phones.getJSONObject(i);
			// getString throws JSONException when an entry lacks type or value. That ends this
			// method at that entry, and the items added before it stay in mPhone.
			String type = phone.getString("type");

			// The checks use contains, so their order decides the result, and longer strings are
			// tested before the words they contain. For example, workcell must come before cell,
			// or a work mobile that formatJson wrote as workcell would read back as TYPE_MOBILE;
			// the same holds for workcallback before callback, workpager before pager, and
			// work,fax before work. Each string formatJson writes for a built-in phone type maps
			// back to that type here. A custom label such as home office is read back as
			// TYPE_HOME.
			if (type.contains("workcallback")) {
				item.setTyple(Phone.TYPE_COMPANY_MAIN);
			} else if (type.contains("workcell")) {
				item.setTyple(Phone.TYPE_WORK_MOBILE);
			} else if (type.contains("workpager")) {
				item.setTyple(Phone.TYPE_WORK_PAGER);
			} else if (type.contains("assistant")) {
				item.setTyple(Phone.TYPE_ASSISTANT);
			} else if (type.contains("callback")) {
				item.setTyple(Phone.TYPE_CALLBACK);
			} else if (type.contains("car")) {
				item.setTyple(Phone.TYPE_CAR);
			} else if (type.contains("cell")) {
				item.setTyple(Phone.TYPE_MOBILE);
			} else if (type.contains("home,fax")) {
				item.setTyple(Phone.TYPE_FAX_HOME);
			} else if (type.contains("other,fax")) {
				item.setTyple(Phone.TYPE_OTHER_FAX);
			} else if (type.contains("home,fax")) {
				item.setTyple(Phone.TYPE_FAX_HOME);
			} else if (type.contains("work,fax")) {
				item.setTyple(Phone.TYPE_FAX_WORK);
			} else if (type.contains("home")) {
				item.setTyple(Phone.TYPE_HOME);
			} else if (type.contains("isdn")) {
				item.setTyple(Phone.TYPE_ISDN);
			} else if (type.contains("mms")) {
				item.setTyple(Phone.TYPE_MMS);
			} else if (type.contains("other")) {
				item.setTyple(Phone.TYPE_OTHER);
			} else if (type.contains("pager")) {
				item.setTyple(Phone.TYPE_PAGER);
			} else if (type.contains("Yref")) {
				item.setTyple(Phone.TYPE_MAIN);
			} else if (type.contains("wireless")) {
				item.setTyple(Phone.TYPE_RADIO);
			} else if (type.contains("telex")) {
				item.setTyple(Phone.TYPE_TELEX);
			} else if (type.contains("ttytdd")) {
				item.setTyple(Phone.TYPE_TTY_TDD);
			} else if (type.contains("work")) {
				item.setTyple(Phone.TYPE_WORK);
			} else {
				// A string that matches none of the words keeps its text as the label with
				// TYPE_CUSTOM; formatJson writes the same label in its default branch.
				item.setTyple(Phone.TYPE_CUSTOM);
				item.setTable(type);
			}

			item.setData(phone.getString("value"));
			mPhone.add(item);
		}

	}

	@Override
	protected void vardEmail(JSONArray emails) throws JSONException {
		int emailslength = emails.length();

		for (int i = 0; i < emailslength; i++) {
			ItemInfo item = new ItemInfo();
			JSONObject email = emails.getJSONObject(i);
			String kind = email.getString("type");
			// Uses the same substring matching as vardPhone. internet,work and internet,home must
			// come before plain internet, which is what formatJson writes for TYPE_OTHER. Any
			// string containing cell becomes TYPE_MOBILE, even a custom label.
			if (kind.contains("cell")) {
				item.setTyple(Email.TYPE_MOBILE);
			} else if (kind.contains("internet,work")) {
				item.setTyple(Email.TYPE_WORK);
			} else if (kind.contains("internet,home")) {
				item.setTyple(Email.TYPE_HOME);
			} else if (kind.contains("internet")) {
				item.setTyple(Email.TYPE_OTHER);
			} else {
				item.setTyple(Email.TYPE_CUSTOM);
				item.setTable(kind);
			}
			item.setData(email.getString("value"));
			mEmail.add(item);
		}
	}

	@Override
	protected void vardCustoms(JSONArray customs) throws JSONException {
		int customslength = customs.length();
		for (int i = 0; i < customslength; i++) {
			// Each entry is a type/value pair. Types other than accountType, accountName and
			// organization are skipped without error.
			String type = customs.getJSONObject(i).getString("type");
			String value = customs.getJSONObject(i).getString("value");
			if (type.equals("accountType")) {
				mAccountTyple = value;
			} else if (type.equals("accountName")) {
				mAccountName = value;
			} else if (type.equals("organization")) {
				// This is the inverse of the customs entries formatJson writes for each non-null
				// organization after the first: company, department, title, type and label joined
				// by @#. formatJson builds that value by string concatenation, so a null part
				// arrives as the text null, and each text part passes through nullIfNullText. An
				// entry with fewer than four parts throws ArrayIndexOutOfBoundsException, and a
				// non-numeric fourth part throws NumberFormatException; neither is a
				// JSONException.
				String[] values = value.split("@#");
				OrganizationInfo organizationinfo = new OrganizationInfo();
				organizationinfo.setCompany(nullIfNullText(values[0]));
				organizationinfo.setDepartment(nullIfNullText(values[1]));
				organizationinfo.setTitle(nullIfNullText(values[2]));
				organizationinfo.setTyple(Integer.valueOf(values[3]));
				// String.split drops trailing empty strings. So Acme@#Sales@#Lead@#1@# splits into
				// four parts, and the label stays unset.
				if (values.length > 4) {
					organizationinfo.setTable(nullIfNullText(values[4]));
				}
				mOrganizationInfo.add(organizationinfo);
			}

		}
	}

	@Override
	protected void vardOrganization(String company, String department, String title) throws JSONException {
		// Builds an organization from the plain organization, department and title keys, which
		// formatJson writes only for the first organization. Those keys carry no type, so
		// TYPE_WORK is assumed.
		OrganizationInfo organizationinfo = new OrganizationInfo();
		organizationinfo.setCompany(company);
		organizationinfo.setDepartment(department);
		organizationinfo.setTitle(title);
		organizationinfo.setTyple(Organization.TYPE_WORK);
		mOrganizationInfo.add(organizationinfo);
	}

	@Override
	protected void vardGroup(String group) throws JSONException {
		// A null or empty string adds nothing. Otherwise the comma-separated names that formatJson
		// writes as category are appended in order, so a group name that contains a comma is split
		// into two entries.
		if (StringUtil.isNullOrEmpty(group) == false) {
			String[] groups = group.split(",");
			for (String string : groups) {
				mGroup.add(string);
			}
		}
	}

	@Override
	protected void vardUrl(JSONArray urls) throws JSONException {
		int urlslength = urls.length();

		for (int i = 0; i < urlslength; i++) {
			ItemInfo item = new ItemInfo();
			JSONObject url = urls.getJSONObject(i);
			String urltype = url.getString("type");

			// homepage is checked before home because it contains it. With that order, each string
			// formatJson writes for a built-in website type maps back to the same constant.
			if (urltype.contains("homepage")) {
				item.setTyple(Website.TYPE_HOMEPAGE);
			} else if (urltype.contains("blog")) {
				item.setTyple(Website.TYPE_BLOG);
			} else if (urltype.contains("other")) {
				item.setTyple(Website.TYPE_OTHER);
			} else if (urltype.contains("work")) {
				item.setTyple(Website.TYPE_WORK);
			} else if (urltype.contains("ftp")) {
				item.setTyple(Website.TYPE_FTP);
			} else if (urltype.contains("home")) {
				item.setTyple(Website.TYPE_HOME);
			} else if (urltype.contains("profile")) {
				item.setTyple(Website.TYPE_PROFILE);
			} else {
				item.setTyple(Website.TYPE_CUSTOM);
				item.setTable(urltype);
			}

			item.setData(url.getString("value"));
			mUrl.add(item);
		}
	}

	@Override
	protected void vardAddress(JSONArray addresss) throws JSONException {
		int addressslength = addresss.length();
		for (int i = 0; i < addressslength; i++) {
			JSONObject addressjson = addresss.getJSONObject(i);
			String address = addressjson.getString("type");
			AddressInfo addressinfo = new AddressInfo();
			// Only home, work and other are built in here. Any string containing none of them,
			// including a custom label, becomes TYPE_CUSTOM with that label.
			if (address.contains("home")) {
				addressinfo.setTyple(StructuredPostal.TYPE_HOME);
			} else if (address.contains("work")) {
				addressinfo.setTyple(StructuredPostal.TYPE_WORK);
			} else if (address.contains("other")) {
				addressinfo.setTyple(StructuredPostal.TYPE_OTHER);
			} else {
				addressinfo.setTyple(StructuredPostal.TYPE_CUSTOM);
				addressinfo.setTable(address);
			}
			// All five keys must be present, because getString throws JSONException for a missing
			// one. The pobox and neighborhood values read from the device are not carried in the
			// JSON.
			addressinfo.setStreet(addressjson.getString("street"));
			addressinfo.setCity(addressjson.getString("city"));
			addressinfo.setRegion(addressjson.getString("region"));
			addressinfo.setPostcode(addressjson.getString("postal"));
			addressinfo.setCountry(addressjson.getString("country"));
			mAddressInfo.add(addressinfo);
		}

	}

	@Override
	protected void vardEvent(JSONArray events) throws JSONException {
		int eventslength = events.length();
		for (int i = 0; i < eventslength; i++) {
			ItemInfo org = new ItemInfo();
			JSONObject event = events.getJSONObject(i);
			String eventdate = event.getString("type");

			// Birthdays do not arrive here: formatJson writes them as the separate birthday field,
			// which vardBithday handles.
			if (eventdate.contains("anniversary")) {
				org.setTyple(Event.TYPE_ANNIVERSARY);
			} else if (eventdate.contains("work")) {
				org.setTyple(Event.TYPE_OTHER);
			} else {
				org.setTyple(Event.TYPE_CUSTOM);
				org.setTable(eventdate);
			}
			org.setData(event.getString("value"));
			mEvent.add(org);
		}

	}

	@Override
	protected void vardBithday(String birth) throws JSONException {
		// The birthday string goes into mEvent as a TYPE_BIRTHDAY item, the same form
		// loadEventField produces, so formatJson moves it back out to the birthday key.
		ItemInfo org = new ItemInfo();
		org.setTyple(Event.TYPE_BIRTHDAY);
		org.setData(birth);
		mEvent.add(org);
	}

	@Override
	protected void vardIM(JSONArray ims) throws JSONException {
		int imslength = ims.length();

		for (int i = 0; i < imslength; i++) {
			ItemInfo item = new ItemInfo();
			JSONObject im = ims.getJSONObject(i);
			// protocol selects the IM service and is stored through setTyple. type (home, work or
			// other) is stored through setKind, matching the two switches in formatJson.
			String imdate = im.getString("protocol");

			String kind = im.getString("type");

			if (imdate.contains("aim")) {
				item.setTyple(Im.PROTOCOL_AIM);
			} else if (imdate.contains("gtalk")) {
				item.setTyple(Im.PROTOCOL_GOOGLE_TALK);
			} else if (imdate.contains("icq")) {
				item.setTyple(Im.PROTOCOL_ICQ);
			} else if (imdate.contains("jabber")) {
				item.setTyple(Im.PROTOCOL_JABBER);
			} else if (imdate.contains("msn")) {
				item.setTyple(Im.PROTOCOL_MSN);
			} else if (imdate.contains("netmeeting")) {
				item.setTyple(Im.PROTOCOL_NETMEETING);
			} else if (imdate.contains("qq")) {
				item.setTyple(Im.PROTOCOL_QQ);
			} else if (imdate.contains("skype")) {
				item.setTyple(Im.PROTOCOL_SKYPE);
			} else if (imdate.contains("yahoo")) {
				item.setTyple(Im.PROTOCOL_YAHOO);
			} else {
				// An unknown protocol name is kept as the label, the same slot that loadImField
				// fills from Im.CUSTOM_PROTOCOL.
				item.setTyple(Im.PROTOCOL_CUSTOM);
				item.setTable(imdate);
			}

			if (kind.contains("home")) {
				item.setKind(Im.TYPE_HOME);
			} else if (kind.contains("other")) {
				item.setKind(Im.TYPE_OTHER);
			} else if (kind.contains("work")) {
				item.setKind(Im.TYPE_WORK);
			} else {
				// No label is stored for a custom kind, and formatJson writes any unknown kind as
				// other. So a custom kind read here comes back as other on the next export.
				item.setKind(Im.TYPE_CUSTOM);
			}

			item.setData(im.getString("value"));

			mIm.add(item);
		}

	}

	@Override
	protected void vardRelative(JSONArray relartives) throws JSONException {
		int organizationslength = relartives.length();
		for (int i = 0; i < organizationslength; i++) {
			ItemInfo org = new ItemInfo();
			JSONObject or = relartives.getJSONObject(i);
			String orstatus = or.getString("type");
			// domestic_partner is tested before partner because it contains it, so both read back
			// as the constants formatJson wrote. Unmatched strings become TYPE_CUSTOM with the
			// string as label.
			if (orstatus.contains("assistant")) {
				org.setTyple(Relation.TYPE_ASSISTANT);
			} else if (orstatus.contains("manager")) {
				org.setTyple(Relation.TYPE_MANAGER);
			} else if (orstatus.contains("brother")) {
				org.setTyple(Relation.TYPE_BROTHER);
			} else if (orstatus.contains("child")) {
				org.setTyple(Relation.TYPE_CHILD);
			} else if (orstatus.contains("domestic_partner")) {
				org.setTyple(Relation.TYPE_DOMESTIC_PARTNER);
			} else if (orstatus.contains("father")) {
				org.setTyple(Relation.TYPE_FATHER);
			} else if (orstatus.contains("friend")) {
				org.setTyple(Relation.TYPE_FRIEND);
			} else if (orstatus.contains("mother")) {
				org.setTyple(Relation.TYPE_MOTHER);
			} else if (orstatus.contains("parent")) {
				org.setTyple(Relation.TYPE_PARENT);
			} else if (orstatus.contains("partner")) {
				org.setTyple(Relation.TYPE_PARTNER);
			} else if (orstatus.contains("referred_by")) {
				org.setTyple(Relation.TYPE_REFERRED_BY);
			} else if (orstatus.contains("relative")) {
				org.setTyple(Relation.TYPE_RELATIVE);
			} else if (orstatus.contains("sister")) {
				org.setTyple(Relation.TYPE_SISTER);
			} else if (orstatus.contains("spouse")) {
				org.setTyple(Relation.TYPE_SPOUSE);
			} else {
				org.setTyple(Relation.TYPE_CUSTOM);
				org.setTable(orstatus);
			}
			org.setData(or.getString("value"));
			mRelative.add(org);
		}
	}

	/**
	 * Fills this object from the device. It reads all Data rows of rawContactId, takes the account
	 * name and type from the RawContacts row, stores the version, and hands the cursor to
	 * loadFromCursor, which closes it. The field map is local, so the row ids it collects are
	 * dropped when the method returns.
	 */
	public void loadAllFields(long rawContactId, ContentResolver resolver) throws IOException {
		/* list of related field ids */
		HashMap<String, List<Integer>> fieldsMap = new HashMap<String, List<Integer>>();
		// Returns one row per data item of this raw contact (name, phone, email and so on), with
		// all columns.
		final Cursor cur = resolver.query(Data.CONTENT_URI, null, "raw_contact_id=" + rawContactId, null, null);
		// With no data rows, the object is marked empty and nothing else is filled. The exists
		// check only decides whether a missing raw contact gets logged; both paths return without
		// throwing.
		if (cur.moveToFirst() == false) {
			isNulldata = true;
			cur.close();
			if (exists("" + rawContactId, resolver)) {
				return;
			}
			Log.e("Cannot find person " + rawContactId);
			return;
		}

		// Account name and type stay unset when the RawContacts row is missing.
		Cursor people = resolver.query(RawContacts.CONTENT_URI, null, "_id=" + rawContactId, null, null);
		if (people.moveToFirst()) {
			mAccountName = people.getString(people.getColumnIndexOrThrow(RawContacts.ACCOUNT_NAME));
			mAccountTyple = people.getString(people.getColumnIndexOrThrow(RawContacts.ACCOUNT_TYPE));
		}
		people.close();
		// The data cursor is still on its first row here, so version comes from that row.
		// loadFromCursor relies on the same position to process the first row.
		version = cur.getInt(cur.getColumnIndexOrThrow(RawContacts.VERSION));
		hash = version;
		loadFromCursor(cur, fieldsMap);

	}

	/**
	 * Walks the cursor from its current row to the end, sending each row to the load method for
	 * its MIME type. The caller must leave the cursor on a valid row, because the do-while reads
	 * before it moves. The cursor is closed in every case, and any exception from a load method,
	 * including a missing column, is rethrown as IOException.
	 */
	protected void loadFromCursor(Cursor cur, HashMap<String, List<Integer>> fieldsMap) throws IOException {
		if (cur.getCount() == 0) {
			isNulldata = true;
		}
		try {

			// isNulldata starts true for every load, and the load methods clear it only on a
			// non-empty value. For example, a contact whose only rows are an empty phone number
			// and a group membership stays marked empty.
			isNulldata = true;

			do {
				String currentType = cur.getString(cur.getColumnIndexOrThrow(Data.MIMETYPE));

				if (StructuredName.CONTENT_ITEM_TYPE.equals(currentType)) {
					loadNameField(cur, fieldsMap);
				} else if (Nickname.CONTENT_ITEM_TYPE.equals(currentType)) {
					loadNickNameField(cur, fieldsMap);
				} else if (Phone.CONTENT_ITEM_TYPE.equals(currentType)) {
					loadPhoneField(cur, fieldsMap);
				} else if (Email.CONTENT_ITEM_TYPE.equals(currentType)) {
					loadEmailField(cur, fieldsMap);
				} else if (Photo.CONTENT_ITEM_TYPE.equals(currentType)) {
					loadPhotoField(cur, fieldsMap);
				} else if (Organization.CONTENT_ITEM_TYPE.equals(currentType)) {
					loadOrganizationField(cur, fieldsMap);
				} else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(currentType)) {
					loadPostalAddressField(cur, fieldsMap);
				} else if (Event.CONTENT_ITEM_TYPE.equals(currentType)) {
					loadEventField(cur, fieldsMap);
				} else if (Im.CONTENT_ITEM_TYPE.equals(currentType)) {
					loadImField(cur, fieldsMap);
				} else if (Note.CONTENT_ITEM_TYPE.equals(currentType)) {
					loadNoteField(cur, fieldsMap);
				} else if (Website.CONTENT_ITEM_TYPE.equals(currentType)) {
					loadWebsiteField(cur, fieldsMap);
				} else if (Relation.CONTENT_ITEM_TYPE.equals(currentType)) {
					loadRelationField(cur, fieldsMap);
				} else if (GroupMembership.CONTENT_ITEM_TYPE.equals(currentType)) {
					loadGroupField(cur, fieldsMap);
				} else {
					// Rows of any other MIME type go to loadCustomField, which does nothing here.
					// Such rows are neither kept nor recorded in the field map.
					loadCustomField(currentType, cur, fieldsMap);
				}

			}

			while (cur.moveToNext());
		} catch (Exception e) {
			throw new IOException("Cannot load contact" + e);

		} finally {
			cur.close();
		}

	}

	/**
	 * Copies the structured name parts into the inherited name fields; a later StructuredName row
	 * overwrites an earlier one.
	 */
	protected void loadNameField(Cursor cur, HashMap<String, List<Integer>> fieldsMap) {

		getId();

		this.givenName = cur.getString(cur.getColumnIndexOrThrow(StructuredName.GIVEN_NAME));
		this.middlName = cur.getString(cur.getColumnIndexOrThrow(StructuredName.MIDDLE_NAME));
		this.familyName = cur.getString(cur.getColumnIndexOrThrow(StructuredName.FAMILY_NAME));
		this.name_prefix = cur.getString(cur.getColumnIndexOrThrow(StructuredName.PREFIX));
		this.name_uffix = cur.getString(cur.getColumnIndexOrThrow(StructuredName.SUFFIX));

		// Phonetic names are not read from this row, so they count only if they were already set
		// on the object. A row that holds only a prefix or suffix leaves isNulldata unchanged.
		if (StringUtil.isNullOrEmpty(phonetic_first_name) == false
				|| StringUtil.isNullOrEmpty(phonetic_last_name) == false
				|| StringUtil.isNullOrEmpty(phonetic_middle_name) == false
				|| StringUtil.isNullOrEmpty(familyName) == false || StringUtil.isNullOrEmpty(givenName) == false
				|| StringUtil.isNullOrEmpty(middlName) == false) {
			isNulldata = false;
		}
		// Passing 0 gives every name row the same key, the StructuredName MIME type joined with 0.
		// Without multipleFieldsSupported, only the first row id is kept.
		loadFieldToMap(StructuredName.CONTENT_ITEM_TYPE, 0, cur, fieldsMap);
	}

	protected void loadNickNameField(Cursor cur, HashMap<String, List<Integer>> fieldsMap) {
		this.nickName = cur.getString(cur.getColumnIndexOrThrow(Nickname.NAME));
		if (StringUtil.isNullOrEmpty(nickName) == false) {
			isNulldata = false;
		}
		loadFieldToMap(Nickname.CONTENT_ITEM_TYPE, 0, cur, fieldsMap);
	}

	protected void loadPhoneField(Cursor cur, HashMap<String, List<Integer>> fieldsMap) {
		// Every phone row is kept, even one with an empty number, but only a non-empty number
		// clears isNulldata.
		String phone = cur.getString(cur.getColumnIndexOrThrow(Phone.NUMBER));

		String label = null;
		int type = cur.getInt(cur.getColumnIndexOrThrow(Phone.TYPE));
		ItemInfo item = new ItemInfo();
		item.setTyple(type);
		item.setData(phone);
		if (StringUtil.isNullOrEmpty(phone) == false) {
			isNulldata = false;
		}
		String labelname = cur.getString(cur.getColumnIndexOrThrow(Phone.LABEL));
		item.setTable(labelname);
		boolean isPrimary = (cur.getInt(cur.getColumnIndexOrThrow(Phone.IS_PRIMARY)) != 0);
		item.setPrimary(isPrimary);
		mPhone.add(item);
		// label is null here, so the map key is the MIME type joined with the phone type, for
		// example vnd.android.cursor.item/phone_v2-2 for a mobile number. Two mobile numbers
		// therefore share that key.
		loadFieldToMap(Phone.CONTENT_ITEM_TYPE, type, label, cur, fieldsMap);

	}

	protected void loadEmailField(Cursor cur, HashMap<String, List<Integer>> fieldsMap) {

		// Rows with an empty address are skipped entirely: they produce no item and no field-map
		// entry.
		String email = cur.getString(cur.getColumnIndexOrThrow(Email.DATA));
		if (StringUtil.isNullOrEmpty(email) == false) {
			int emailType = cur.getInt(cur.getColumnIndexOrThrow(Email.TYPE));
			boolean primary = cur.getInt(cur.getColumnIndexOrThrow(Email.IS_PRIMARY)) != 0;
			ItemInfo item = new ItemInfo();
			item.setTyple(emailType);
			item.setData(email);
			if (StringUtil.isNullOrEmpty(email) == false) {
				isNulldata = false;
			}
			item.setPrimary(primary);
			String labelname = cur.getString(cur.getColumnIndexOrThrow(Email.LABEL));
			item.setTable(labelname);
			mEmail.add(item);
			loadFieldToMap(Email.CONTENT_ITEM_TYPE, emailType, cur, fieldsMap);
		}
	}

	protected void loadPhotoField(Cursor cur, HashMap<String, List<Integer>> fieldsMap) {
		// Each photo row replaces photoInfo, so the last row wins. A row with a null blob still
		// replaces an earlier photo, but it is not recorded in the field map.
		photoInfo = new ContactPhotoInfo();
		photoInfo.setPhoto(cur.getBlob(cur.getColumnIndexOrThrow(Photo.PHOTO)));
		if (photoInfo.getPhoto() != null) {
			isNulldata = false;
			loadFieldToMap(Photo.CONTENT_ITEM_TYPE, 0, cur, fieldsMap);
		}
	}

	protected void loadOrganizationField(Cursor cur, HashMap<String, List<Integer>> fieldsMap) throws IOException {

		getId();
		int type = cur.getInt(cur.getColumnIndexOrThrow(Organization.TYPE));
		OrganizationInfo item = new OrganizationInfo();
		int colId = cur.getColumnIndexOrThrow(Organization.COMPANY);
		String tmp = cur.getString(colId);
		// Every organization column follows one pattern: a non-null value is stored even when it
		// is empty, but only a non-empty value clears isNulldata.
		if (tmp != null) {
			item.setCompany(tmp);
			if (StringUtil.isNullOrEmpty(tmp) == false) {
				isNulldata = false;
			}
		}
		colId = cur.getColumnIndexOrThrow(Organization.TITLE);
		tmp = cur.getString(colId);

		if (tmp != null) {
			item.setTitle(tmp);
			if (StringUtil.isNullOrEmpty(tmp) == false) {
				isNulldata = false;
			}
		}
		colId = cur.getColumnIndexOrThrow(Organization.DEPARTMENT);
		tmp = cur.getString(colId);
		if (tmp != null) {
			item.setDepartment(tmp);
			if (StringUtil.isNullOrEmpty(tmp) == false) {
				isNulldata = false;
			}
		}
		colId = cur.getColumnIndexOrThrow(Organization.OFFICE_LOCATION);
		tmp = cur.getString(colId);
		if (tmp != null) {
			item.setOffice_location(tmp);
			if (StringUtil.isNullOrEmpty(tmp) == false) {
				isNulldata = false;
			}
		}

		colId = cur.getColumnIndexOrThrow(Organization.JOB_DESCRIPTION);
		tmp = cur.getString(colId);
		if (tmp != null) {
			item.setJob_description(tmp);
			if (StringUtil.isNullOrEmpty(tmp) == false) {
				isNulldata = false;
			}
		}
		colId = cur.getColumnIndexOrThrow(Organization.PHONETIC_NAME);
		tmp = cur.getString(colId);
		if (tmp != null) {
			item.setPhonetic_name(tmp);
			if (StringUtil.isNullOrEmpty(tmp) == false) {
				isNulldata = false;
			}
		}
		colId = cur.getColumnIndexOrThrow(Organization.SYMBOL);
		tmp = cur.getString(colId);
		if (tmp != null) {
			item.setSymbol(tmp);
			if (StringUtil.isNullOrEmpty(tmp) == false) {
				isNulldata = false;
			}
		}

		// Type and label are set after the text columns. formatJson writes them only for
		// organizations after the first, which go into customs.
		item.setTyple(type);
		colId = cur.getColumnIndexOrThrow(Organization.LABEL);
		String labelname = cur.getString(cur.getColumnIndexOrThrow(Organization.LABEL));

		item.setTable(labelname);
		mOrganizationInfo.add(item);
		// Passing 0 gives all organization rows one shared key, so without multipleFieldsSupported
		// only the first row id is recorded.
		loadFieldToMap(Organization.CONTENT_ITEM_TYPE, 0, cur, fieldsMap);
	}

	protected void loadPostalAddressField(Cursor cur, HashMap<String, List<Integer>> fieldsMap) {
		getId();
		// Address columns follow the organization pattern: non-null values are stored, and
		// non-empty ones clear isNulldata. isPrimary is read here, but formatJson does not write
		// it.
		boolean isPrimary = (cur.getInt(cur.getColumnIndexOrThrow(StructuredPostal.IS_PRIMARY)) != 0);

		String tmp = null;
		AddressInfo item = new AddressInfo();
		item.setPrimary(isPrimary);
		tmp = cur.getString(cur.getColumnIndexOrThrow(StructuredPostal.CITY));
		if (tmp != null) {
			item.setCity(tmp);
			if (StringUtil.isNullOrEmpty(tmp) == false) {
				isNulldata = false;
			}
		}
		tmp = cur.getString(cur.getColumnIndexOrThrow(StructuredPostal.COUNTRY));
		if (tmp != null) {
			item.setCountry(tmp);
			if (StringUtil.isNullOrEmpty(tmp) == false) {
				isNulldata = false;
			}
		}
		tmp = cur.getString(cur.getColumnIndexOrThrow(StructuredPostal.POBOX));

		if (tmp != null) {
			item.setPobox(tmp);
			if (StringUtil.isNullOrEmpty(tmp) == false) {
				isNulldata = false;
			}
		}
		tmp = cur.getString(cur.getColumnIndexOrThrow(StructuredPostal.POSTCODE));

		if (tmp != null) {
			item.setPostcode(tmp);
			if (StringUtil.isNullOrEmpty(tmp) == false) {
				isNulldata = false;

			}
		}

		tmp = cur.getString(cur.getColumnIndexOrThrow(StructuredPostal.REGION));

		if (tmp != null) {
			item.setRegion(tmp);
			if (StringUtil.isNullOrEmpty(tmp) == false) {
				isNulldata = false;
			}
		}

		tmp = cur.getString(cur.getColumnIndexOrThrow(StructuredPostal.STREET));

		if (tmp != null) {
			item.setStreet(tmp);
			if (StringUtil.isNullOrEmpty(tmp) == false) {
				isNulldata = false;
			}
		}

		tmp = cur.getString(cur.getColumnIndexOrThrow(StructuredPostal.NEIGHBORHOOD));

		if (tmp != null) {
			item.setNeighborhood(tmp);

			if (StringUtil.isNullOrEmpty(tmp) == false) {
				isNulldata = false;
			}
		}

		int type = cur.getInt(cur.getColumnIndexOrThrow(StructuredPostal.TYPE));
		item.setTyple(type);
		String labelname = cur.getString(cur.getColumnIndexOrThrow(StructuredPostal.LABEL));

		item.setTable(labelname);
		mAddressInfo.add(item);
		// The key joins the MIME type with the postal type, so a home address and a work address
		// get separate keys.
		loadFieldToMap(StructuredPostal.CONTENT_ITEM_TYPE, type, cur, fieldsMap);

	}

	protected void loadEventField(Cursor cur, HashMap<String, List<Integer>> fieldsMap) {

		getId();
		// The start date string is kept as it is. A birthday row ends up in the JSON birthday key,
		// and rows of other types go into events.
		String eventDate = cur.getString(cur.getColumnIndexOrThrow(Event.START_DATE));
		int eventType = cur.getInt(cur.getColumnIndexOrThrow(Event.TYPE));
		ItemInfo item = new ItemInfo();

		item.setTyple(eventType);
		item.setData(eventDate);

		if (StringUtil.isNullOrEmpty(eventDate) == false) {
			isNulldata = false;
		}

		String labelname = cur.getString(cur.getColumnIndexOrThrow(Event.LABEL));
		item.setTable(labelname);
		mEvent.add(item);
		loadFieldToMap(Event.CONTENT_ITEM_TYPE, eventType, cur, fieldsMap);
	}

	protected void loadImField(Cursor cur, HashMap<String, List<Integer>> fieldsMap) {

		getId();
		// The protocol, not the home/work type, is stored as the main type and used in the
		// field-map key, so two IM entries with the same protocol share a key.
		String imData = cur.getString(cur.getColumnIndexOrThrow(Im.DATA));
		int kind = cur.getInt(cur.getColumnIndexOrThrow(Im.TYPE));
		int protocol = cur.getInt(cur.getColumnIndexOrThrow(Im.PROTOCOL));
		ItemInfo item = new ItemInfo();
		item.setTyple(protocol);
		item.setKind(kind);
		item.setData(imData);
		if (StringUtil.isNullOrEmpty(imData) == false) {
			isNulldata = false;
		}
		// Im.CUSTOM_PROTOCOL fills the label. formatJson writes that label as the protocol name
		// when the protocol is not one of its nine known values.
		String labelname = cur.getString(cur.getColumnIndexOrThrow(Im.CUSTOM_PROTOCOL));
		item.setTable(labelname);
		mIm.add(item);

		loadFieldToMap(Im.CONTENT_ITEM_TYPE, protocol, cur, fieldsMap);

	}

	protected void loadNoteField(Cursor cur, HashMap<String, List<Integer>> fieldsMap) {

		getId();
		String note = cur.getString(cur.getColumnIndexOrThrow(Note.NOTE));

		if (note != null) {
			// Each newline becomes a space, so the note that formatJson writes contains no newline
			// characters. A later note row overwrites an earlier one.
			note = StringUtil.replaceAll(note, "\n", " ");
		}

		mNote = note;
		if (StringUtil.isNullOrEmpty(note) == false) {
			isNulldata = false;
		}
		loadFieldToMap(Note.CONTENT_ITEM_TYPE, 0, cur, fieldsMap);
	}

	protected void loadCustomField(String mimetype, Cursor cur, HashMap<String, List<Integer>> fieldsMap) {
	}

	/**
	 * Adds no operations to ops, and neither does prepareCustomFields below.
	 */
	protected void prepareIm(HashMap<String, List<Integer>> fieldsMap, List<ContentProviderOperation> ops) {
	}

	protected void prepareCustomFields(HashMap<String, List<Integer>> fieldsMap, List<ContentProviderOperation> ops) {
	}

	@Override
	protected String createFieldId(String mimeType, int fieldId) {
		return createFieldId(mimeType, Integer.toString(fieldId));
	}

	@Override
	protected String createFieldId(String mimeType, String value) {
		return createFieldId(new String[] { mimeType, value });
	}

	@Override
	protected String createFieldId(Object[] fields) {
		// Null or empty input yields an empty key.
		if ((fields == null) || (fields.length == 0)) {
			return "";
		}
		StringBuffer res = new StringBuffer();
		// Joins the non-null elements with a dash and skips nulls without leaving a separator, so
		// {phone MIME type, 2, null} gives phone MIME type-2. A null first element is skipped as
		// well, but the next element still gets a leading dash, so {null, 5} gives -5.
		Object field = fields[0];
		if (field != null) {
			res.append(field.toString());
		}
		for (int i = 1; i < fields.length; i++) {
			if (fields[i] != null) {
				res.append("-").append(fields[i].toString());
			}
		}
		return res.toString();
	}

	/***
	 * Queues a delete operation for each of the given data rows.
	 */
	protected void prepareRowDeletion(List<Integer> rows, List<ContentProviderOperation> ops) {
		// A null list queues nothing. Otherwise one delete per data row id is added to ops in list
		// order, each on Data.CONTENT_URI with the id appended.
		if (rows != null) {
			for (int row : rows) {
				Uri uri = ContentUris.withAppendedId(Data.CONTENT_URI, row);
				ContentProviderOperation.Builder builder = ContentProviderOperation
						.newDelete(addCallerIsSyncAdapterFlag(uri));
				ops.add(builder.build());
			}
		}
	}

	/** marks the uri as coming from a sync adapter when callerIsSyncAdapter is set */
	protected Uri addCallerIsSyncAdapterFlag(Uri uri) {
		// When callerIsSyncAdapter is set, the URI gets caller_is_syncadapter=true, which
		// ContactsContract treats as a change made by a sync adapter. Otherwise the URI is
		// returned unchanged.
		if (callerIsSyncAdapter) {
			Uri.Builder b = uri.buildUpon();
			b.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true");
			return b.build();
		} else {
			return uri;
		}
	}

	// return true if the item with given key exists in the device database
	// and it's not marked as deleted
	public boolean exists(String key, ContentResolver resolver) {
		// A key that does not parse as a long is logged and reported as not existing, without any
		// query.
		long lKey = 0;
		try {
			lKey = Long.parseLong(key);
		} catch (Exception e) {
			Log.e(TAG, "Invalid item key " + key + e);
			return false;
		}
		// get item cursor
		String[] projection = new String[] { RawContacts.CONTACT_ID, RawContacts.DELETED };

		final Uri rawURI = ContentUris.withAppendedId(RawContacts.CONTENT_URI, lKey);

		final Cursor cur = resolver.query(rawURI, projection, null, null, null);
		boolean doesExist = false;
		// No row means the raw contact is absent, and a row whose DELETED flag is non-zero counts
		// as absent too.
		if (!cur.moveToFirst()) {
			doesExist = false;
		} else {
			int isDeleted = cur.getInt(1);
			if (isDeleted == 0) {
				doesExist = true;
			} else {
				doesExist = false;
			}

		}
		cur.close();
		return doesExist;
	}

	/**
	 * The item is kept even when the URL is empty; only a non-empty URL clears isNulldata.
	 */
	protected void loadWebsiteField(Cursor cur, HashMap<String, List<Integer>> fieldsMap) {
		getId();
		String url = cur.getString(cur.getColumnIndexOrThrow(Website.URL));
		int type = cur.getInt(cur.getColumnIndexOrThrow(Website.TYPE));
		ItemInfo item = new ItemInfo();
		item.setTyple(type);
		item.setData(url);
		if (StringUtil.isNullOrEmpty(url) == false) {
			isNulldata = false;
		}
		String labelname = cur.getString(cur.getColumnIndexOrThrow(Website.LABEL));
		item.setTable(labelname);
		mUrl.add(item);

		loadFieldToMap(Website.CONTENT_ITEM_TYPE, type, cur, fieldsMap);

	}

	/**
	 * The name is checked for emptiness before the item is built, but the item is added either
	 * way.
	 */
	protected void loadRelationField(Cursor cur, HashMap<String, List<Integer>> fieldsMap) {

		getId();
		String relation = cur.getString(cur.getColumnIndexOrThrow(Relation.NAME));
		if (StringUtil.isNullOrEmpty(relation) == false) {
			isNulldata = false;
		}
		int relationType = cur.getInt(cur.getColumnIndexOrThrow(Relation.TYPE));
		ItemInfo item = new ItemInfo();
		item.setTyple(relationType);
		item.setData(relation);
		String labelname = cur.getString(cur.getColumnIndexOrThrow(Relation.LABEL));
		item.setTable(labelname);
		mRelative.add(item);
		loadFieldToMap(Relation.CONTENT_ITEM_TYPE, relationType, cur, fieldsMap);

	}

	protected void loadGroupField(Cursor cur, HashMap<String, List<Integer>> fieldsMap) {
		getId();
		// The row's GROUP_ROW_ID is looked up in the id list of GroupManager20, and the name at
		// the same index is added to mGroup. An id missing from that list adds nothing. Group rows
		// neither clear isNulldata nor enter the field map.
		String groupId = cur.getString(cur.getColumnIndexOrThrow(GroupMembership.GROUP_ROW_ID));
		for (String string : GroupManager20.getInstants().getmGroupID()) {
			if (string.equals(groupId)) {
				mGroup.add(GroupManager20.getInstants().getmGroupName()
						.get(GroupManager20.getInstants().getmGroupID().indexOf(string)));
				break;
			}
		}
	}

	@Override
	protected void loadFieldToMap(String mimetype, Object colIdx, Cursor cur, HashMap<String, List<Integer>> fieldsMap) {
		// The short form passes a null subIdx, which createFieldId skips, so its key is the MIME
		// type joined with colIdx.
		loadFieldToMap(mimetype, colIdx, null, cur, fieldsMap);
	}

	@Override
	protected void loadFieldToMap(String mimetype, Object colIdx, String subIdx, Cursor cur,
			HashMap<String, List<Integer>> fieldsMap) {
		// A null map turns off recording, so a caller that only wants the values can pass null.
		if (fieldsMap == null) {
			return;
		}
		String key = createFieldId(new Object[] { mimetype, colIdx, subIdx });

		// When multipleFieldsSupported is false, only the first row per key is recorded; with two
		// mobile numbers, only the first row id is kept.
		if ((!multipleFieldsSupported) && (fieldsMap.get(key) != null)) {
			return;
		}

		// Reads the id of the current data row, so the cursor must still be on that row, as it is
		// while the load loop calls in.
		final int rowId = cur.getInt(cur.getColumnIndexOrThrow("_ID"));
		appendFieldId(fieldsMap, key, rowId);
	}

	@Override
	public ContentValues getPeopleCV() {
		ContentValues pCV = new ContentValues();
		if (StringUtil.isNullOrEmpty(familyName) == false) {
			pCV.put(StructuredName.FAMILY_NAME, familyName);
		}
		if (StringUtil.isNullOrEmpty(givenName) == false) {
			pCV.put(StructuredName.GIVEN_NAME, givenName);
		}
		if (StringUtil.isNullOrEmpty(middlName) == false) {
			pCV.put(StructuredName.MIDDLE_NAME, middlName);
		}
		if (StringUtil.isNullOrEmpty(phonetic_last_name) == false) {
			pCV.put(StructuredName.PHONETIC_FAMILY_NAME, phonetic_last_name);
		}
		if (StringUtil.isNullOrEmpty(phonetic_first_name) == false) {
			pCV.put(StructuredName.PHONETIC_GIVEN_NAME, phonetic_first_name);
		}
		if (StringUtil.isNullOrEmpty(phonetic_middle_name) == false) {
			pCV.put(StructuredName.PHONETIC_MIDDLE_NAME, phonetic_middle_name);
		}
		if (StringUtil.isNullOrEmpty(name_prefix) == false) {
			pCV.put(StructuredName.PREFIX, name_prefix);
		}
		if (StringUtil.isNullOrEmpty(name_uffix) == false) {
			pCV.put(StructuredName.SUFFIX, name_uffix);
		}
		return pCV;
	}

	/**
	 * 转成JSON
	 * 
	 * @return
	 */
	@Override
	public JSONObject formatJson() {
		// Builds {id: product}. product holds the contact fields under fixed keys, and the lists
		// as arrays of type/value objects whose type strings the vard methods read back.
		JSONObject jobject = new JSONObject();
		JSONObject product = new JSONObject();

		JSONArray customs = new JSONArray();
		try {
			// Spaces are stripped from the family, given and middle names, so a given name Mary
			// Ann is written as MaryAnn. A null family or given name becomes an empty string.
			product.put("family_name", familyName != null ? familyName.replace(" ", "") : "");
			product.put("given_name", givenName != null ? givenName.replace(" ", "") : "");
			appendField(product, "prefix", name_prefix);

			// The avatar key is written only when the photo backup setting is on, and it is an
			// empty string when no photo was loaded.
			if (SettingPreferences.getPhotoBackup(mContext)) {
				if (photoInfo == null || photoInfo.getPhoto() == null) {
					product.put("avatar", "");
				} else {
					appendField(product, "avatar", photoInfo.getPhotoUri());
				}
			}
			appendField(product, "nickname", nickName);
			appendField(product, "prefix", name_prefix);
			appendField(product, "suffix", name_uffix);
			appendField(product, "middle_name", middlName != null ? middlName.replace(" ", "") : "");
			int companyid = 0;
			for (OrganizationInfo organizationinfo : mOrganizationInfo) {
				if ((organizationinfo != null)) {
					// Only the first non-null organization fills the top-level organization,
					// department and title keys; its type, label and other columns are not
					// written. Each later organization becomes a customs entry whose value is
					// company@#department@#title@#type@#label, which vardCustoms reads back.
					if (companyid == 0) {
						appendField(product, "organization", organizationinfo.getCompany());
						appendField(product, "department", organizationinfo.getDepartment());
						appendField(product, "title", organizationinfo.getTitle());
					} else {
						JSONObject corporation = new JSONObject();
						corporation.put("type", "organization");
						// Concatenation turns a null part into the text null. For example, a work
						// organization with no department or label gives
						// Acme@#null@#Lead@#1@#null.
						corporation.put(
								"value",
								organizationinfo.getCompany() + "@#" + organizationinfo.getDepartment() + "@#"
										+ organizationinfo.getTitle() + "@#" + organizationinfo.getTyple() + "@#"
										+ organizationinfo.getTable());
						customs.put(corporation);
					}
					companyid++;
				}
			}

			appendField(product, "note", mNote);

			JSONArray emails = new JSONArray();
			for (ItemInfo emailinfo : mEmail) {
				JSONObject email = new JSONObject();
				// Unknown types, TYPE_CUSTOM included, fall to the default branch and write the
				// label as the type string. vardEmail turns an unrecognised string back into
				// TYPE_CUSTOM with that label.
				switch (emailinfo.getTyple()) {
				case Email.TYPE_HOME:
					appendField(email, "type", "internet,home");
					break;
				case Email.TYPE_WORK:
					appendField(email, "type", "internet,work");
					break;
				case Email.TYPE_OTHER:
					appendField(email, "type", "internet");
					break;
				case Email.TYPE_MOBILE:
					appendField(email, "type", "cell");
					break;
				default:
					appendField(email, "type", emailinfo.getTable());
					break;
				}
				appendField(email, "value", emailinfo.getData());
				emails.put(email);
			}
			appendField(product, "emails", emails);

			JSONArray tels = new JSONArray();
			for (ItemInfo telephoneinfo : mPhone) {
				JSONObject tel = new JSONObject();

				// Each built-in phone type has its own string, which is the inverse of the
				// vardPhone checks; any other value writes the label.
				switch (telephoneinfo.getTyple()) {
				case Phone.TYPE_HOME:
					appendField(tel, "type", "home");
					break;
				case Phone.TYPE_MOBILE:
					appendField(tel, "type", "cell");
					break;
				case Phone.TYPE_WORK:
					appendField(tel, "type", "work");
					break;
				case Phone.TYPE_FAX_WORK:
					appendField(tel, "type", "work,fax");
					break;
				case Phone.TYPE_FAX_HOME:
					appendField(tel, "type", "home,fax");
					break;
				case Phone.TYPE_PAGER:
					appendField(tel, "type", "pager");
					break;
				case Phone.TYPE_OTHER:
					appendField(tel, "type", "other");
					break;
				case Phone.TYPE_CALLBACK:
					appendField(tel, "type", "callback");
					break;
				case Phone.TYPE_CAR:
					appendField(tel, "type", "car");
					break;
				case Phone.TYPE_COMPANY_MAIN:
					appendField(tel, "type", "workcallback");
					break;
				case Phone.TYPE_ISDN:
					appendField(tel, "type", "isdn");
					break;
				case Phone.TYPE_MAIN:
					appendField(tel, "type", "Yref");
					break;
				case Phone.TYPE_OTHER_FAX:
					appendField(tel, "type", "other,fax");
					break;
				case Phone.TYPE_RADIO:
					appendField(tel, "type", "wireless");
					break;
				case Phone.TYPE_TELEX:
					appendField(tel, "type", "telex");
					break;
				case Phone.TYPE_TTY_TDD:
					appendField(tel, "type", "ttytdd");
					break;
				case Phone.TYPE_WORK_MOBILE:
					appendField(tel, "type", "workcell");
					break;
				case Phone.TYPE_WORK_PAGER:
					appendField(tel, "type", "workpager");
					break;
				case Phone.TYPE_ASSISTANT:
					appendField(tel, "type", "assistant");
					break;
				case Phone.TYPE_MMS:
					appendField(tel, "type", "mms");
					break;
				default:
					appendField(tel, "type", telephoneinfo.getTable());
					break;
				}

				appendField(tel, "value", telephoneinfo.getData());
				// pref carries the primary flag only for phones; emails and addresses do not write
				// it.
				appendField(tel, "pref", telephoneinfo.isPrimary());
				tels.put(tel);
			}
			appendField(product, "tels", tels);

			JSONArray addresss = new JSONArray();
			for (AddressInfo addressinfo : mAddressInfo) {
				JSONObject adrs = new JSONObject();
				switch (addressinfo.getTyple()) {
				case StructuredPostal.TYPE_HOME:
					appendField(adrs, "type", "home");
					break;
				case StructuredPostal.TYPE_WORK:
					appendField(adrs, "type", "work");
					break;
				case StructuredPostal.TYPE_OTHER:
					appendField(adrs, "type", "other");
					break;
				default:
					appendField(adrs, "type", addressinfo.getTable());
					break;
				}

				appendField(adrs, "country", addressinfo.getCountry());
				appendField(adrs, "region", addressinfo.getRegion());
				appendField(adrs, "city", addressinfo.getCity());
				appendField(adrs, "street", addressinfo.getStreet());
				appendField(adrs, "postal", addressinfo.getPostcode());
				addresss.put(adrs);
			}
			appendField(product, "addresses", addresss);

			JSONArray urls = new JSONArray();
			for (ItemInfo urlinfo : mUrl) {
				JSONObject url = new JSONObject();

				switch (urlinfo.getTyple()) {
				case Website.TYPE_HOMEPAGE:
					appendField(url, "type", "homepage");
					break;
				case Website.TYPE_BLOG:
					appendField(url, "type", "blog");
					break;
				case Website.TYPE_PROFILE:
					appendField(url, "type", "profile");
					break;
				case Website.TYPE_HOME:
					appendField(url, "type", "home");
					break;
				case Website.TYPE_WORK:
					appendField(url, "type", "work");
					break;
				case Website.TYPE_FTP:
					appendField(url, "type", "ftp");
					break;
				case Website.TYPE_OTHER:
					appendField(url, "type", "other");
					break;
				default:
					appendField(url, "type", urlinfo.getTable());
					break;
				}
				appendField(url, "value", urlinfo.getData());
				urls.put(url);
			}
			appendField(product, "urls", urls);

			JSONArray ims = new JSONArray();
			for (ItemInfo iminfo : mIm) {
				JSONObject imjson = new JSONObject();
				// The protocol switch mirrors vardIM. A custom protocol writes its label, which is
				// null when the cursor held none.
				switch (iminfo.getTyple()) {
				case Im.PROTOCOL_AIM:
					appendField(imjson, "protocol", "aim");
					break;
				case Im.PROTOCOL_MSN:
					appendField(imjson, "protocol", "msn");
					break;
				case Im.PROTOCOL_YAHOO:
					appendField(imjson, "protocol", "yahoo");
					break;
				case Im.PROTOCOL_SKYPE:
					appendField(imjson, "protocol", "skype");
					break;
				case Im.PROTOCOL_QQ:
					appendField(imjson, "protocol", "qq");
					break;
				case Im.PROTOCOL_GOOGLE_TALK:
					appendField(imjson, "protocol", "gtalk");
					break;
				case Im.PROTOCOL_ICQ:
					appendField(imjson, "protocol", "icq");
					break;
				case Im.PROTOCOL_JABBER:
					appendField(imjson, "protocol", "jabber");
					break;
				case Im.PROTOCOL_NETMEETING:
					appendField(imjson, "protocol", "netmeeting");
					break;
				default:
					appendField(imjson, "protocol", iminfo.getTable());
					break;
				}

				// Any kind other than home or work, custom included, is written as other.
				switch (iminfo.getKind()) {
				case Im.TYPE_HOME:
					appendField(imjson, "type", "home");
					break;
				case Im.TYPE_WORK:
					appendField(imjson, "type", "work");
					break;
				case Im.TYPE_OTHER:
					appendField(imjson, "type", "other");
					break;
				default:
					appendField(imjson, "type", "other");
					break;
				}
				appendField(imjson, "value", iminfo.getData());

				ims.put(imjson);
			}
			appendField(product, "ims", ims);

			JSONArray enventjsonarray = new JSONArray();
			for (ItemInfo eventtinfo : mEvent) {
				// Events with no date are left out, birthdays included.
				if (StringUtil.isNullOrEmpty(eventtinfo.getData())) {
					continue;
				}
				JSONObject event = new JSONObject();
				switch (eventtinfo.getTyple()) {
				case Event.TYPE_ANNIVERSARY:
					appendField(event, "type", "anniversary");
					break;
				case Event.TYPE_OTHER:
					appendField(event, "type", "work");
					break;
				case Event.TYPE_BIRTHDAY:
					appendField(product, "birthday", eventtinfo.getData());
					// A birthday goes to the top-level birthday key, and continue skips the rest
					// of this iteration, so the birthday never enters the events array.
					continue;
				default:
					appendField(event, "type", eventtinfo.getTable());
					break;
				}
				appendField(event, "value", eventtinfo.getData());
				enventjsonarray.put(event);
			}
			appendField(product, "events", enventjsonarray);
			JSONArray relativearray = new JSONArray();
			// Relations write their label for custom types, mirroring vardRelative.
			for (ItemInfo orgjson : mRelative) {
				JSONObject orga = new JSONObject();
				switch (orgjson.getTyple()) {
				case Relation.TYPE_ASSISTANT:
					appendField(orga, "type", "assistant");
					break;
				case Relation.TYPE_BROTHER:
					appendField(orga, "type", "brother");
					break;
				case Relation.TYPE_CHILD:
					appendField(orga, "type", "child");
					break;
				case Relation.TYPE_DOMESTIC_PARTNER:
					appendField(orga, "type", "domestic_partner");
					break;
				case Relation.TYPE_FATHER:
					appendField(orga, "type", "father");
					break;
				case Relation.TYPE_FRIEND:
					appendField(orga, "type", "friend");
					break;
				case Relation.TYPE_MANAGER:
					appendField(orga, "type", "manager");
					break;
				case Relation.TYPE_MOTHER:
					appendField(orga, "type", "mother");
					break;
				case Relation.TYPE_PARENT:
					appendField(orga, "type", "parent");
					break;
				case Relation.TYPE_PARTNER:
					appendField(orga, "type", "partner");
					break;
				case Relation.TYPE_REFERRED_BY:
					appendField(orga, "type", "referred_by");
					break;
				case Relation.TYPE_RELATIVE:
					appendField(orga, "type", "relative");
					break;
				case Relation.TYPE_SISTER:
					appendField(orga, "type", "sister");
					break;
				case Relation.TYPE_SPOUSE:
					appendField(orga, "type", "spouse");
					break;
				default:
					appendField(orga, "type", orgjson.getTable());
					break;
				}

				appendField(orga, "value", orgjson.getData());
				relativearray.put(orga);
			}
			appendField(product, "relations", relativearray);

			// Group names are joined with commas in list order, matching the split in vardGroup;
			// an empty list passes an empty string as category.
			if (mGroup != null) {
				StringBuffer buffer = new StringBuffer();
				for (int i = 0; i < mGroup.size(); i++) {
					if (i == 0) {
						buffer.append(mGroup.get(i));
					} else {
						buffer.append(",").append(mGroup.get(i));
					}
				}
				appendField(product, "category", buffer.toString());
			}

			// Account type and name go into customs only when both are known, as two entries that
			// vardCustoms reads back.
			if (mAccountName != null && mAccountTyple != null) {
				JSONObject json = new JSONObject();
				json.put("type", "accountType");
				json.put("value", mAccountTyple);
				customs.put(json);
				JSONObject customjson = new JSONObject();
				customjson.put("type", "accountName");
				customjson.put("value", mAccountName);
				customs.put(customjson);
			}
			// customs is left out when it is empty, which happens with at most one organization
			// and no complete account pair.
			if (customs.length() > 0) {
				product.put("customs", customs);
			}

			// The outer key is the raw contact id as a string.
			jobject.put(id + "", product);
			// hash is reset to version only when building finished without a JSONException.
			hash = version;
			Log.i(product.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jobject;
	}

	public void delete() {
		// Deletes the raw contact row whose _ID equals id through the content resolver of
		// mContext, without the sync adapter flag that addCallerIsSyncAdapterFlag would add.
		mContext.getContentResolver().delete(RawContacts.CONTENT_URI, RawContacts._ID + "=" + id, null);
	}

	public int getMomoID() {
		// Returns the inherited momoId; nothing in this class assigns it.
		return momoId;
	}

}
