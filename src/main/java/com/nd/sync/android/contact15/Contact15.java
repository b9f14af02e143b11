/*
 * Converts a contact between the Android 1.5 Contacts provider tables, a JSON sync form and
 * ContentValues rows for writing back. populate reads a People cursor row, then the organization,
 * phone, contact-method and photo rows for that person id, into typed lists. The vard* overrides
 * fill the same lists from JSON arrays, choosing integer type codes by substring tests, and
 * formatJson maps those codes back to the same strings. Extra fields such as birthday, events,
 * relations and urls travel through customersInfos as "@#"-separated key and value pairs. The
 * get*CV methods build provider rows keyed by the current id, so id must be set before they are
 * called.
 */
package com.nd.sync.android.contact15;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;

import com.nd.sync.android.model.AddressInfo;
import com.nd.sync.android.model.Contact;
import com.nd.sync.android.model.ContactPhotoInfo;
import com.nd.sync.android.model.ItemInfo;
import com.nd.sync.android.model.OrganizationInfo;
import com.nd.sync.android.preferences.SettingPreferences;
import com.nd.sync.android.util.StringUtil;
import com.nd.sync.android.util.Utils;

import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Contact15 extends Contact {

	public Contact15(Context context) {
		mContext = context;
	}

	public Contact15(String vcard,Context context) {
		mContext = context;
	}
	
	/**
	 * populate replaces this id with the row's _id column through setPeopleFields, so the cursor
	 * must already sit on the person's row.
	 */
	public Contact15(Cursor peopleCur, long id,
			ContentResolver cResolver,Context context) {
		this.id=id;
		mContext = context;
		populate(peopleCur, cResolver);
	}

	/**
	 * The cursor must already be positioned on a row, because setPeopleFields reads from it
	 * without moving it.
	 */
	public Contact15(Cursor peopleCur,
			ContentResolver cResolver,Context context) {
		mContext = context;
		populate(peopleCur, cResolver);
	}
	
	 public Contact15(JSONObject jsonObject,
             Context context) {
		 mContext = context;
		 // A JSONException from parseJson is printed and swallowed, so the contact keeps whatever
		 // parseJson had set before the failure.
		 try {
				parseJson(jsonObject,mContext);
			} catch (JSONException e) {
				e.printStackTrace();
			}
	 }

	@Override
	protected void vardPhone(JSONArray jsonArray) throws JSONException {
		int count = jsonArray.length();
		for (int i = 0; i < count; i++) {
			ItemInfo itemInfo = new ItemInfo();
			JSONObject item = jsonArray.getJSONObject(i);
			String data = item.getString("type");
			if (data.contains("cell")) {
				itemInfo.setTyple(2);
			} else if (data.contains("home,fax")) {
				itemInfo.setTyple(5);
			} else if (data.contains("home,fax")) {
				itemInfo.setTyple(5);
			} else if (data.contains("work,fax")) {
				itemInfo.setTyple(4);
			} else if (data.contains("home")) {
				itemInfo.setTyple(1);
			} else if (data.contains("other")) {
				itemInfo.setTyple(7);
			} else if (data.contains("pager")) {
				itemInfo.setTyple(6);
			} else if (data.contains("work")) {
				itemInfo.setTyple(3);
			} else {
				itemInfo.setTyple(0);
				itemInfo.setTable(data);
			}
			itemInfo.setData(item.getString("value"));
			mPhone.add(itemInfo);
		}
	}

	@Override
	protected void vardEmail(JSONArray jsonArray) throws JSONException {
		int count = jsonArray.length();
		for (int i = 0; i < count; i++) {
			ItemInfo itemInfo = new ItemInfo();
			JSONObject item = jsonArray.getJSONObject(i);
			String data = item.getString("type");
			// the more specific types must be checked before plain "internet"
			if (data.contains("internet,work")) {
				itemInfo.setTyple(2);
			} else if (data.contains("internet,home")) {
				itemInfo.setTyple(1);
			} else if (data.contains("internet")) {
				itemInfo.setTyple(3);
			} else {
				itemInfo.setTyple(0);
				itemInfo.setTable(data);
			}
			itemInfo.setData(item.getString("value"));
			mEmail.add(itemInfo);
		}
	}

	@Override
	protected void vardCustoms(JSONArray jsonArray) throws JSONException {
		int count = jsonArray.length();
		for (int i = 0; i < count; i++) {
			String type = jsonArray.getJSONObject(i).getString("type");
			String data = jsonArray.getJSONObject(i).getString("value");
			if (type.equals("accountType")) {
				mAccountTyple = data;
			} else if (type.equals("accountName")) {
				mAccountName = data;
			} else if (type.equals("organization")) {
				String[] orgItems = data.split("@#");
				OrganizationInfo organizationinfo = new OrganizationInfo();
				organizationinfo.setCompany(nullIfNullText(orgItems[0]));
				organizationinfo.setDepartment(nullIfNullText(orgItems[1]));
				organizationinfo.setTitle(nullIfNullText(orgItems[2]));
				organizationinfo.setTyple(Integer.valueOf(orgItems[3]));
				if(orgItems.length>4){
					organizationinfo.setTable(nullIfNullText(orgItems[4]));
				}
				mOrganizationInfo.add(organizationinfo);
			}
		}
	}

	@Override
	protected void vardOrganization(String organization, String department,String title) throws JSONException {
		OrganizationInfo organizationinfo = new OrganizationInfo();
		organizationinfo.setCompany(organization);
		organizationinfo.setDepartment(department);
		organizationinfo.setTitle(title);
		organizationinfo.setTyple(1);
		mOrganizationInfo.add(organizationinfo);
	}

	@Override
	protected void vardGroup(String group) throws JSONException {
		if (!StringUtil.isNullOrEmpty(group)) {
			String[] groups = group.split(",");
			for (String groupItem : groups) {
				mGroup.add(groupItem);
			}
		}
	}

	@Override
	protected void vardAddress(JSONArray jsonArray) throws JSONException {
		int count = jsonArray.length();
		for (int i = 0; i < count; i++) {
			JSONObject item = jsonArray.getJSONObject(i);
			String type = item.getString("type");
			
			AddressInfo addressInfo=new AddressInfo(); 
			int atype;
			if (type.contains("home")) {
				atype = 1;
			} else if (type.contains("work")) {
				atype = 2;
			} else if (type.contains("other")) {
				atype = 3;
			} else {
				atype = 0;
				addressInfo.setTable(type);
			}
			addressInfo.setStreet(item.getString("street"));
			addressInfo.setCity(item.getString("city"));
			addressInfo.setRegion(item.getString("region"));
			addressInfo.setPostcode(item.getString("postal"));
			addressInfo.setCountry(item.getString("country"));
			addressInfo.setTyple(atype);
			mAddressInfo.add(addressInfo);
		}
	}
	@Override
	protected void vardBithday(String birthday) throws JSONException {
		// Birthday is not kept as a typed field; it is appended as an "@#birthday@#value" pair
		// that formatJson later splits out and writes back as a plain string.
		customersInfos.append("@#").append("birthday").append("@#")
				.append(birthday);
	}
	@Override
	protected void vardEvent(JSONArray jsonArray) throws JSONException {
		// Events, and the relations and urls below, are stored as the array's JSON text and parsed
		// back into a JSONArray in formatJson. The pairing there holds only while no key or value
		// contains "@#".
		customersInfos.append("@#").append("events").append("@#").append(jsonArray.toString());
	}

	@Override
	protected void vardIM(JSONArray jsonArray) throws JSONException {
		int count = jsonArray.length();
		for (int i = 0; i < count; i++) {
			ItemInfo itemInfo = new ItemInfo();
			JSONObject item = jsonArray.getJSONObject(i);
			String type = item.getString("protocol");
			String ptype = item.getString("type");
			// Protocol and kind are read from separate strings. An unknown protocol stores code -1
			// with the raw protocol as the label, and an unknown type gets kind 0.
			if (type.contains("aim")) {
				itemInfo.setTyple(0);
			} else if (type.contains("gtalk")) {
				itemInfo.setTyple(5);
			} else if (type.contains("icq")) {
				itemInfo.setTyple(6);
			} else if (type.contains("jabber")) {
				itemInfo.setTyple(7);
			} else if (type.contains("msn")) {
				itemInfo.setTyple(1);
			} else if (type.contains("qq")) {
				itemInfo.setTyple(4);
			} else if (type.contains("skype")) {
				itemInfo.setTyple(3);
			} else if (type.contains("yahoo")) {
				itemInfo.setTyple(2);
			} else {
				itemInfo.setTyple(-1);
				itemInfo.setTable(type);
			}
			if (ptype.contains("home")){
				itemInfo.setKind(1);
			} else if (ptype.contains("other")) {
				itemInfo.setKind(3);
			} else if (ptype.contains("work")) {
				itemInfo.setKind(2);
			}else{
				itemInfo.setKind(0);
			}
			itemInfo.setData(item.getString("value"));
			mIm.add(itemInfo);
		}
	}
	@Override
	protected void vardRelative(JSONArray jsonArray) throws JSONException {
	    customersInfos.append("@#").append("relations").append("@#").append(jsonArray.toString());
	}
	@Override
	protected void vardUrl(JSONArray jsonArray) throws JSONException {
		customersInfos.append("@#").append("urls").append("@#").append(jsonArray.toString());
	}
	@Override
	public String formatVCard(boolean isAllInfo) {
		return "";
	}

	/**
	 * Writes one "name value CRLF" line; a null value writes the name followed by nothing.
	 */
	protected void appendField(StringBuffer out, String name, String val) {
		if (val != null) {
			out.append(name).append(val).append("\r\n");
		} else {
			out.append(name).append("").append("\r\n");
		}
	}

	protected void populate(Cursor peopleCur, ContentResolver cResolver) {
		// Must run first: it sets id, which every following query filters on.
		setPeopleFields(peopleCur);

		String personID = String.valueOf(id);

		// organizations
		Cursor organization = cResolver.query(Contacts.Organizations.CONTENT_URI, null,
				"person=" + personID, null,
				null);
		// moveToFirst returns false on an empty result, so the do/while never reads a row from an
		// empty cursor.
		if (organization.moveToFirst()) {
			do {
				setOrganizationFields(organization);
			} while (organization.moveToNext());
		}
		organization.close();
		// Phones
		Cursor phones = cResolver.query(Contacts.Phones.CONTENT_URI, null,
				"person=" + personID, null, null);
		if (phones.moveToFirst()) {
			do {
				setPhoneFields(phones);
			} while (phones.moveToNext());
		}
		phones.close();
		// Emails
		Cursor emails = cResolver.query(Contacts.ContactMethods.CONTENT_URI, null,
				"person=" + personID,
				null, null);
		if (emails.moveToFirst()) {
			do {
				setEmailFields(emails);
			} while (emails.moveToNext());
		}
		emails.close();
		// addresses
		Cursor addresses = cResolver.query(Contacts.ContactMethods.CONTENT_URI, null,
				"person=" + personID,
				null, null);
		if (addresses.moveToFirst()) {
			do {
				setAddressFields(addresses);
			} while (addresses.moveToNext());
		}
		addresses.close();
		// im
		Cursor ims = cResolver.query(Contacts.ContactMethods.CONTENT_URI, null,
				"person=" + personID,
				null, null);
		if (ims.moveToFirst()) {
			do {
				setIMsFields(ims);
			} while (ims.moveToNext());
		}
		ims.close();

		// photo
		if (Utils.isOMS()) {
			photoInfo = new ContactPhotoInfo();
			photoInfo
					.setPhoto(peopleCur.getBlob(peopleCur
							.getColumnIndexOrThrow("photo_data")));
			
			ItemInfo eventInfo = new ItemInfo();
			eventInfo
					.setData(peopleCur.getString(peopleCur
							.getColumnIndexOrThrow("birthday")));
			mEvent.add(eventInfo);
		} else {
			// Only the first Photos row is used; with no row, photoInfo is left as it was.
			Cursor photo = cResolver.query(Contacts.Photos.CONTENT_URI, null,
					"person=" + personID, null,
					null);
			if (photo.moveToFirst()) {
				photoInfo = new ContactPhotoInfo();
				photoInfo.setPhoto(photo.getBlob(photo
						.getColumnIndexOrThrow("data")));
			}
			photo.close();

		}
	}

	protected void setPeopleFields(Cursor cur) {
		int columnIndex;

		// ID
		columnIndex = cur.getColumnIndex("_id");
		id = cur.getLong(columnIndex);

		// Name
		columnIndex = cur.getColumnIndex("name");
		// The stored name is "family,given": "Smith,Ann" gives familyName "Smith" and givenName
		// "Ann". Without a comma only familyName is set and givenName keeps its previous value.
		String[] name = StringUtil.split(cur.getString(columnIndex), ",");
		familyName = name[0];
		if (name.length > 1)
			givenName = name[1];
		// notes
		columnIndex = cur.getColumnIndex("notes");
		mNote = cur.getString(columnIndex);
	}

	/**
	 * Department is not read from this table; the label is stored whatever the type.
	 */
	protected void setOrganizationFields(Cursor cur) {
		int columnIndex;

		// 组织
		columnIndex = cur.getColumnIndex("company");
		String company = cur.getString(columnIndex);

		// 职位
		columnIndex = cur.getColumnIndex("title");
		String title = cur.getString(columnIndex);

		// 工作类型
		columnIndex = cur.getColumnIndex("type");
		int typle = cur.getInt(columnIndex);

		columnIndex = cur.getColumnIndex("label");
		String label = cur.getString(columnIndex);

		OrganizationInfo organizationInfo = new OrganizationInfo();
		organizationInfo.setCompany(company);
		organizationInfo.setTitle(title);
		organizationInfo.setTyple(typle);
		organizationInfo.setTable(label);
		mOrganizationInfo.add(organizationInfo);
	}

	/**
	 * The provider's type integer is stored as is, and formatJson maps it through the same code
	 * table vardPhone produces; code 0 falls back to the label.
	 */
	protected void setPhoneFields(Cursor cur) {
		int columnIndex;
		int phoneType;
		// number
		columnIndex = cur.getColumnIndex("number");

		// type
		int typeIndex = cur.getColumnIndex("type");
		phoneType = cur.getInt(typeIndex);

		ItemInfo info = new ItemInfo();
		info.setTyple(phoneType);
		info.setData(cur.getString(columnIndex));
		info.setTable(cur.getString(cur
				.getColumnIndex("label")));
		mPhone.add(info);
	}

	/**
	 * In this table type holds home/work/other and aux_data holds the protocol, so they go into
	 * kind and typle respectively; getImCV writes them back to the same columns. Rows of any other
	 * kind are skipped.
	 */
	private void setIMsFields(Cursor cur) {
		int columnIndex;
		int protocol;

		// data
		columnIndex = cur.getColumnIndex("data");
		String data = cur.getString(columnIndex);

		// type
		columnIndex = cur.getColumnIndex("type");
		int type = cur.getInt(columnIndex);

		// kind
		columnIndex = cur.getColumnIndex("kind");
		int kind = cur.getInt(columnIndex);

		// Isprimary
		columnIndex = cur.getColumnIndex("isprimary");
		// Im Protocol
		columnIndex = cur
				.getColumnIndex("aux_data");
		protocol = cur.getInt(columnIndex);

		if (kind == Contacts.KIND_IM) {
			ItemInfo itemInfo = new ItemInfo();
			itemInfo.setTyple(protocol);
			itemInfo.setData(data);
			itemInfo.setKind(type);
			itemInfo.setTable(cur.getString(cur
					.getColumnIndex("label")));
			mIm.add(itemInfo);
		}
	}

	protected void setEmailFields(Cursor cur) {
		int columnIndex;
		// data
		columnIndex = cur.getColumnIndex("data");
		String data = cur.getString(columnIndex);

		// type
		columnIndex = cur.getColumnIndex("type");
		int type = cur.getInt(columnIndex);

		columnIndex = cur.getColumnIndex("kind");
		int kind = cur.getInt(columnIndex);

		columnIndex = cur.getColumnIndex("isprimary");

		// 对邮箱主信息存储
		if (kind == Contacts.KIND_EMAIL) {
			ItemInfo itemInfo = new ItemInfo();
			itemInfo.setTyple(type);
			itemInfo.setData(data);
			itemInfo.setTable(cur.getString(cur
					.getColumnIndex("label")));
			mEmail.add(itemInfo);
		}
	}

	/**
	 * The whole postal text goes into street; only street, type and label are filled here, not
	 * city, region, postcode or country.
	 */
	protected void setAddressFields(Cursor cur) {
		int columnIndex;
		// 地址
		int dataIndex = cur.getColumnIndex("data");

		// 类型
		columnIndex = cur.getColumnIndex("type");
		int addressType = cur.getInt(columnIndex);

		// Kind
		columnIndex = cur.getColumnIndex("kind");
		int kind = cur.getInt(columnIndex);

		if (kind == Contacts.KIND_POSTAL) {
			AddressInfo addressInfo = new AddressInfo();
			addressInfo.setStreet(cur.getString(dataIndex));
			addressInfo.setTyple(addressType);
			addressInfo.setTable(cur.getString(cur
					.getColumnIndex("label")));
			mAddressInfo.add(addressInfo);
		}
	}

	@Override
	public ContentValues getPeopleCV() {
		ContentValues cv = new ContentValues();
		if (StringUtil.isNullOrEmpty(givenName)
				&& StringUtil.isNullOrEmpty(familyName))
			cv.put("name", "Unnamed");
		else if (!StringUtil.isNullOrEmpty(givenName)
				&& !StringUtil.isNullOrEmpty(familyName))
			cv.put("name", familyName + givenName);
		else {
			if (StringUtil.isNullOrEmpty(familyName))
				cv.put("name", givenName);
			else if (StringUtil.isNullOrEmpty(givenName))
				cv.put("name", familyName);
		}
		// Ids 0 and -1 are treated as "no id", and _id is then left out of the row.
		if (id != 0 && id != -1)
			cv.put("_id", id);
		cv.put("notes", mNote);
		return cv;
	}

	public ContentValues getOrganizationCV(OrganizationInfo organizationInfo) {
		ContentValues cv = new ContentValues();
		cv.put("company", organizationInfo.getCompany());
		cv.put("title", organizationInfo.getTitle());
		cv.put("type", organizationInfo.getTyple());
		// The label is written only for the custom type 0. The phone, email and address values
		// below follow the same rule; an IM's label is its custom protocol, code -1.
		if (organizationInfo.getTyple() == 0)
			cv.put("label", organizationInfo.getTable());
		cv.put("person", id);
		return cv;
	}

	public ContentValues getPhoneCV(ItemInfo info) {
		ContentValues cv;
		// A null item yields null rather than an empty row; the email, IM, address and birthday
		// builders below do the same.
		if (info == null) {
			return null;
		} else {
			cv = new ContentValues();
			cv.put("number", info.getData());
			cv.put("type", info.getTyple());
			if (info.getTyple() == 0)
				cv.put("label", info.getTable());
			cv.put("person", id);
		}
		return cv;
	}

	public ContentValues getImCV(ItemInfo info) {
		ContentValues cv;
		if (info == null) {
			return null;
		} else {
			cv = new ContentValues();
			cv.put("data", info.getData());
			// The IM kind goes into type and the protocol code into aux_data, the reverse of how
			// setIMsFields reads them.
			cv.put("type", info.getKind());
			cv.put("kind", Contacts.KIND_IM);
			cv.put("aux_data", info.getTyple());
			if (info.getTyple() == -1)
				cv.put("label", info.getTable());
			cv.put("person", id);
		}
		return cv;
	}

	public ContentValues getEmailCV(ItemInfo info) {
		ContentValues cv;
		if (info == null) {
			return null;
		} else {
			cv = new ContentValues();
			cv.put("data", info.getData());
			cv.put("type", info.getTyple());
			cv.put("kind", Contacts.KIND_EMAIL);
			if (info.getTyple() == 0)
				cv.put("label", info.getTable());
			cv.put("person", id);
		}
		return cv;
	}

	public ContentValues getAddressCV(AddressInfo addressInfo) {
		ContentValues cv;
		if (addressInfo == null) {
			return null;
		} else {
			cv = new ContentValues();
			cv.put("data", addressInfo.getStreet());
			cv.put("type", addressInfo.getTyple());
			cv.put("kind", Contacts.KIND_POSTAL);
			if (addressInfo.getTyple() == 0)
				cv.put("label", addressInfo.getTable());
			cv.put("person", id);
		}
		return cv;
	}
	
	public ContentValues getBithCV(ItemInfo itemInfo){
		ContentValues cv;
		if (itemInfo == null) {
			return null;
		} else {
			cv = new ContentValues();
			cv.put("birthday", itemInfo.getData());
			cv.put("person", id);
		}
		return cv;
	}

	/**
	 * GroupManager15 keeps two index-aligned lists: the name at position k has its id at position
	 * k. A name not found is inserted into the Groups table and both lists are appended together,
	 * which keeps them aligned and lets later calls for the same name reuse the id instead of
	 * inserting again. A null group returns null.
	 */
	public ContentValues getGroupCV(ContentResolver contentResolver, String group) {
		if (group != null) {
			boolean groupExit = false;
			String id_group = null;
			for (String name : GroupManager15.getInstants().getmGroupName()) {
				if (name.equals(group)) {
					String mId = GroupManager15
							.getInstants()
							.getmGroupID()
							.get(GroupManager15.getInstants().getmGroupName()
									.indexOf(name));
					groupExit = true;
					id_group = mId;
					break;
				}
			}
			if (!groupExit) {
				ContentValues values = new ContentValues();
				values.put("name", group);
				Uri groupUri = contentResolver.insert(Contacts.Groups.CONTENT_URI,
						values);
				id_group = String.valueOf(ContentUris.parseId(groupUri));
				GroupManager15.getInstants().getmGroupID().add(id_group);
				GroupManager15.getInstants().getmGroupName().add(group);
			}
			ContentValues cv = new ContentValues();
			cv.put("group_id", id_group);
			cv.put("person", id);
			cv.put("name", group);
			return cv;
		}else {
			return null;
		}
	}

	public ContentValues getPhotoCV() {
		ContentValues values = new ContentValues();
		// Puts the raw photo bytes from getPhotoInfo() into the data column for this person.
		values.put("data", getPhotoInfo().getPhoto());
		values.put("person", id);
		return values;
	}

	@Override
	public JSONObject formatJson() {
		// The result has a single key, the contact id as text, whose value is the info object
		// built below; the CRC32 of the whole result is stored in hash.
		JSONObject json=new JSONObject();
		JSONObject inforjson=new JSONObject();
		JSONArray customArray=new JSONArray();
		try {
			//name
			inforjson.put("family_name", familyName != null ? familyName : "");
			inforjson.put("given_name", givenName != null ? givenName : "");
			
			appendField(inforjson, "prefix", this.name_prefix);
			appendField(inforjson, "suffix", this.name_uffix);
			appendField(inforjson, "middle_name", this.name_uffix);
			
			// photo 没有设置照片备份的时候，就不备份照片
			boolean isSetBackupPhoto = SettingPreferences.getPhotoBackup(mContext);
			if (isSetBackupPhoto && this.photoInfo != null && photoInfo.getPhoto() != null) {
				// Only the photo's URI is written, not the image bytes.
				appendField(inforjson, "avatar", photoInfo.getPhotoUri());
			}
			
			appendField(inforjson, "nickname", nickName);
			appendField(inforjson, "prefix", this.name_prefix);
			appendField(inforjson, "suffix", this.name_uffix);
			appendField(inforjson, "middle_name", this.middlName);
			
			// The first non-null organization goes out as flat organization, department and title
			// fields, without its type or label. Each later one becomes a customs entry
			// "company@#department@#title@#type@#label", the form vardCustoms parses back. i
			// counts only non-null entries.
			int i=0;
			for(OrganizationInfo organizationinfo:mOrganizationInfo ){
				if(organizationinfo!=null){
					if (i==0) {
						appendField(inforjson, "organization", organizationinfo.getCompany());
						appendField(inforjson, "department", organizationinfo.getDepartment());
						appendField(inforjson, "title", organizationinfo.getTitle());
					}
					else {
						JSONObject organJson=new JSONObject();
						organJson.put("type","organization");
						organJson.put("value",organizationinfo.getCompany()+"@#"+organizationinfo.getDepartment()+"@#"+organizationinfo.getTitle()+"@#"+organizationinfo.getTyple()+"@#"+organizationinfo.getTable());
						customArray.put(organJson);
					}
					i++;
				}
			}
			appendField(inforjson, "note", mNote);
			//email
			JSONArray emailArray=new JSONArray();
			for(ItemInfo emailInfo:mEmail){
				JSONObject emailJson=new JSONObject();
				// Codes 1 to 3 mirror vardEmail; code 0 or any other value writes the stored label
				// text as the type.
				switch (emailInfo.getTyple()) {
				case 1:
					appendField(emailJson, "type", "internet,home");
					break;
				case 2:
					appendField(emailJson, "type", "internet,work");
					break;
				case 3:
					appendField(emailJson, "type", "internet");
					break;
				default:
					appendField(emailJson, "type", emailInfo.getTable());
					break;
				}
				appendField(emailJson, "value", emailInfo.getData());
				emailArray.put(emailJson);
			}
			appendField(inforjson, "emails", emailArray);
			//tels
			JSONArray phoneArray=new JSONArray();
			for(ItemInfo telephoneInfo:mPhone){
				JSONObject phoneJson=new JSONObject();
				// Codes mirror vardPhone, so a phone read as "work,fax" (4) is written back as
				// "work,fax"; pref comes from isPrimary.
				switch (telephoneInfo.getTyple()) {
				case 1:
					appendField(phoneJson, "type", "home");
					break;
				case 3:
					appendField(phoneJson, "type", "work");
					break;
				case 2:
					appendField(phoneJson, "type", "cell");
					break;
				case 6:
					appendField(phoneJson, "type", "pager");
					break;
				case 4:
					appendField(phoneJson, "type", "work,fax");
					break;
				case 5:
					appendField(phoneJson, "type", "home,fax");
					break;
				case 7:
					appendField(phoneJson, "type", "other");
					break;
				default:
					appendField(phoneJson, "type", telephoneInfo.getTable());
					break;
				}
				appendField(phoneJson, "value", telephoneInfo.getData());
				appendField(phoneJson, "pref", telephoneInfo.isPrimary());
				phoneArray.put(phoneJson);
			}
			appendField(inforjson, "tels", phoneArray);

			//adresses
			JSONArray addressArray=new JSONArray();
			for(AddressInfo addressInfo:mAddressInfo){
				JSONObject addressJson=new JSONObject();
				switch (addressInfo.getTyple()) {
				case 1:
					appendField(addressJson, "type", "home");
					break;
				case 2:
					appendField(addressJson, "type", "work");
					break;
				case 3:
					appendField(addressJson, "type", "other");
					break;
				default:
					appendField(addressJson, "type", addressInfo.getTable());
					break;
				}
				appendField(addressJson, "country", addressInfo.getCountry());
				appendField(addressJson, "region", addressInfo.getRegion());
				appendField(addressJson, "city", addressInfo.getCity());
				appendField(addressJson, "street", addressInfo.getStreet());
				appendField(addressJson, "postal", addressInfo.getPostcode());
				addressArray.put(addressJson);
			}
			
			appendField(inforjson, "addresses", addressArray);
			
			// Each event entry writes under the same "birthday" key.
			for(ItemInfo info:mEvent){
				appendField(inforjson, "birthday", info.getData());
			}
			
			JSONArray imArray=new JSONArray();
			for(ItemInfo imInfo:mIm){
				JSONObject imJson=new JSONObject();
				switch (imInfo.getTyple()) {
				case 0:
					appendField(imJson, "protocol", "aim");
					break;
				case 5:
					appendField(imJson, "protocol", "gtalk");
					break;
				case 6:
					appendField(imJson, "protocol", "icq");
					break;
				case 7:
					appendField(imJson, "protocol", "jabber");
					break;
				case 1:
					appendField(imJson, "protocol", "msn");
					break;
				case 4:
					appendField(imJson, "protocol", "qq");
					break;
				case 3:
					appendField(imJson, "protocol", "skype");
					break;
				case 2:
					appendField(imJson, "protocol", "yahoo");
					break;
				default:
					appendField(imJson, "protocol", imInfo.getTable());
					break;
				}
				// Kind 3 and every unmatched kind, including the 0 vardIM gives unknown types, are
				// written as "other".
				switch (imInfo.getKind()) {
				case 1:
					appendField(imJson, "type", "home");
					break;
				case 2:
					appendField(imJson, "type", "work");
					break;

				case 3:
					appendField(imJson, "type", "other");
					break;
				default:
					appendField(imJson, "type", "other");
					break;
				}
				
				appendField(imJson, "value", imInfo.getData());
				imArray.put(imJson);
			}
			appendField(inforjson, "ims", imArray);
			
			// Groups are joined with commas, the form vardGroup splits again: ["Family","Work"]
			// becomes "Family,Work".
			if(mGroup!=null){
				StringBuffer groupBuffer=new StringBuffer();
				for(i=0;i<mGroup.size();i++){
					if(i==0){
						groupBuffer.append(mGroup.get(i));
					}else{
						groupBuffer.append(",").append(mGroup.get(i));
					}
				}
				appendField(inforjson, "category", groupBuffer.toString());
			}
			//customs
			if (customArray.length() > 0) {
				inforjson.put("customs", customArray);
			}
			
			// inforjson is stored by reference, so fields added to it below still appear in json
			// and in the hash.
			json.put(""+id, inforjson);
			
			String custInfo = customersInfos.toString();
			// Limit -1 keeps trailing empty strings, so an empty last value still fills its slot.
			// infos[0] is the empty text before the leading "@#", hence i starts at 1 and steps by
			// two. Example: "@#urls@#[]" gives ["", "urls", "[]"]; i=1 writes urls as an empty
			// array, then i becomes 3 and the loop ends. An empty customersInfos gives [""] and
			// the loop does not run.
			String[] infos = custInfo.split("@#", -1);
			int count = infos.length;
			for (i = 1; i < count; i++) {
				if (!"birthday".equals(infos[i]))
					appendField(inforjson, infos[i], new JSONArray(infos[i + 1]));
				else 
                    appendField(inforjson, infos[i], infos[i + 1]);
				i++;
			}

			// The hash covers the whole serialized json, so any change to an emitted field changes
			// it; getBytes uses the platform default charset.
			CRC32 crc=new CRC32();
			crc.update(json.toString().getBytes());
			hash=crc.getValue();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
