/*
 * Abstract contact model for sync: parseJson fills the name fields from a server JSON object and
 * passes each list section to an abstract vard* hook that subclasses implement, while formatJson,
 * formatVCard and getPeopleCV, also left to subclasses, turn the fields back into JSON, vCard text
 * or ContentValues. getContent caches the value formatJson returns, while getHash relies on
 * formatJson storing hash as a side effect. The createFieldId, loadFieldToMap and appendFieldId
 * helpers build maps from a field key to the row ids read from a cursor. The lists are live
 * objects that clear empties in place while nulling the scalar fields.
 */
package com.nd.sync.android.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.nd.sync.android.preferences.SettingPreferences;
import com.nd.sync.android.util.HashItem;
import com.nd.sync.android.util.StringUtil;
import com.nd.sync.android.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Contact implements HashItem {
	protected static final String NL="\r\n";
	protected static final String SP="@#";
	
	/**
	 * An organization part that was written from a null field reads "null"; it is read back as
	 * null, so the text "null" isn't written to the contact.
	 */
	protected static String nullIfNullText(String part) {
		return "null".equals(part) ? null : part;
	}
	/**
	 * Stays -1 until a setId overload runs; the server-side id is kept separately in momoId.
	 */
	protected long id = -1;
	protected JSONObject content;
	protected StringBuffer customersInfos = new StringBuffer("start");
	protected boolean isNulldata = false;
	
	protected boolean firsrOrgCompany;
	protected ContactPhotoInfo photoInfo = new ContactPhotoInfo();
	protected String familyName = "";
	protected String givenName = "";
	protected String name_prefix = "";
	protected String middlName = "";
	protected String name_uffix = "";
	protected String fullnameStyle = "";
	protected String phonetic_middle_name = "";
	protected String phonetic_last_name = "";
	protected String phonetic_first_name = "";
	protected String phoneticStyle = "";
	protected String nickName = "";
	/**
	 * This list and the others below are live: getters hand out the same objects and setters store
	 * the caller's reference, so clear empties whatever list a caller holds.
	 */
	protected List<OrganizationInfo> mOrganizationInfo = new ArrayList<OrganizationInfo>();
	protected OrganizationInfo mOrgtemInfo;
	protected List<ItemInfo> mPhone = new ArrayList<ItemInfo>();
	protected List<ItemInfo> mEmail = new ArrayList<ItemInfo>();
	protected List<ItemInfo> mUrl = new ArrayList<ItemInfo>();
	protected String mNote = "";
	protected List<ItemInfo> mRelative = new ArrayList<ItemInfo>();
	protected List<ItemInfo> mIm = new ArrayList<ItemInfo>();
	protected List<String> mGroup = new ArrayList<String>();
	protected List<ItemInfo> mEvent = new ArrayList<ItemInfo>();
	protected String mAccountName;
	protected String mAccountTyple;
	protected List<AddressInfo> mAddressInfo = new ArrayList<AddressInfo>(); 
	protected int momoId;
	public int modified_at;
	public Context mContext;
	
	/**
	 * Parameter text that marks a vCard value as UTF-8 and quoted-printable.
	 */
	protected final String ENCODING = "CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE";
	
	protected boolean callerIsSyncAdapter = true;
	
	/**
	 * When false, loadFieldToMap keeps only the first row id for each field key.
	 */
	protected boolean multipleFieldsSupported = true;
	
	protected boolean preferredFieldsSupported = true;
	 /**
	  * Zero means no hash yet; getHash treats it that way and calls formatJson.
	  */
	 protected long hash = 0;
	 
	public Contact()
	{
	}
	
	public void setId(String id)
	{
		// Long.parseLong throws NumberFormatException for null or non-numeric text, and the old id
		// is then kept.
		this.id = Long.parseLong(id);
	}
	
	public void setId(long id)
	{
		this.id = id;
	}
	
	public long getId()
	{
		return id;
	}
	
	public abstract JSONObject formatJson();
	
	public abstract String formatVCard(boolean hasPhoto);

	public abstract ContentValues getPeopleCV();
	
	/**
	 * The nine scalar keys read first must all be present, since getString and getInt throw
	 * JSONException on a missing key, which stops parsing before any list is filled; every later
	 * section is read only when has() finds its key.
	 */
	protected  void parseJson(JSONObject jsonObject,Context c) throws JSONException {
		boolean hasOranizationInfo = false;
        givenName = jsonObject.getString("given_name");
        familyName = jsonObject.getString("family_name");
        middlName = jsonObject.getString("middle_name");
        name_prefix =jsonObject.getString("prefix");
        name_uffix = jsonObject.getString("suffix");
        nickName = jsonObject.getString("nickname");
        mNote = jsonObject.getString("note");
        modified_at = jsonObject.getInt("modified_at");
        
        // The JSON "id" is the server-side id and goes to momoId; the local id field is left
        // untouched.
        momoId = jsonObject.getInt("id");
		
		// Each list that is present goes to its subclass hook in this fixed order; a key holding a
		// non-array value makes getJSONArray throw.
		if(jsonObject.has("tels"))
		{
			vardPhone(jsonObject.getJSONArray("tels"));
		}
		if(jsonObject.has("emails"))
		{
			vardEmail(jsonObject.getJSONArray("emails"));
		}
		if(jsonObject.has("urls"))
		{
			vardUrl(jsonObject.getJSONArray("urls"));
		}
		if(jsonObject.has("addresses"))
		{
			vardAddress(jsonObject.getJSONArray("addresses"));
		}
		if(jsonObject.has("events"))
		{
			vardEvent(jsonObject.getJSONArray("events"));
		}
		if(jsonObject.has("ims"))
		{
			vardIM(jsonObject.getJSONArray("ims"));
		}
		if(jsonObject.has("relations"))
		{
			vardRelative(jsonObject.getJSONArray("relations"));
		}
		if(jsonObject.has("birthday"))
		{
			vardBithday(jsonObject.getString("birthday"));
		}

		if(jsonObject.has("category"))
		{
			vardGroup(jsonObject.getString("category"));
		}
		
		if(jsonObject.has("customs"))
		{
			vardCustoms(jsonObject.getJSONArray("customs"));
		}
		
		// The three organization parts start null, so a missing one reaches vardOrganization as
		// null, and the hook runs once, only if at least one key exists; JSON with only "title":
		// "Engineer" calls vardOrganization(null, null, "Engineer").
		String oganization = null;
		String department = null;
		String title = null;
		if(jsonObject.has("organization"))
		{
			oganization = jsonObject.getString("organization");
			hasOranizationInfo = true;
		}
		if(jsonObject.has("department"))
		{
			department = jsonObject.getString("department");
			hasOranizationInfo = true;
		}
		if(jsonObject.has("title"))
		{
			title = jsonObject.getString("title");
			hasOranizationInfo = true;
		}
		if(hasOranizationInfo)
		{
			vardOrganization(oganization,department,title);
		}
		// The photo-backup setting is looked up with the mContext field, while the photo itself is
		// fetched with the c argument; when the setting is off or the avatar is empty, photoInfo
		// keeps whatever it held before.
		if(jsonObject.has("avatar") && SettingPreferences.getPhotoBackup(mContext))
		{
			if (!StringUtil.isNullOrEmpty(jsonObject.getString("avatar")))
			{
				// A fresh ContactPhotoInfo replaces the old one, so its URI and photo both come
				// from this avatar.
				this.photoInfo = new ContactPhotoInfo();
				String photoUri = jsonObject.getString("avatar");
				this.photoInfo.setPhotoUri(photoUri);
				this.photoInfo.setPhoto(Utils.getPhoto(photoUri, c));
			}
		}
	}
	
	protected abstract void vardPhone(JSONArray phones) throws JSONException;

	protected abstract void vardEmail(JSONArray emails) throws JSONException;

	protected abstract void vardAddress(JSONArray addresses) throws JSONException;

	protected abstract void vardEvent(JSONArray events) throws JSONException;
	
	protected abstract void vardUrl(JSONArray urls) throws JSONException;

	protected abstract void vardOrganization(String oganization,String department,String title) throws JSONException;
	
	protected abstract void vardIM(JSONArray ims) throws JSONException; 	
	
	protected abstract void vardBithday(String time) throws JSONException; 
	
	protected abstract void vardRelative(JSONArray relaions) throws JSONException;
	
	protected abstract void vardGroup(String groups) throws JSONException; 
	
	protected abstract void vardCustoms(JSONArray customs) throws JSONException; 
	
	/**
	 * Null or empty strings are left out of the JSON rather than written as empty keys.
	 */
	protected void appendField(JSONObject jsonObject, String name, String val) throws JSONException
	{
		if(val!=null && !"".equals(val))
		{
			jsonObject.put(name, val);
		}
	}
	
	/**
	 * Booleans are always written, false included.
	 */
	protected void appendField(JSONObject jsonObject, String name, boolean val) throws JSONException
	{
		jsonObject.put(name, val);
	}
	
	/**
	 * Empty arrays are left out; val must be non-null because length() is called on it.
	 */
	protected void appendField(JSONObject jsonObject, String name, JSONArray val) throws JSONException
	{
		if(val.length()>0)
		{
			jsonObject.put(name, val);
		}
	}

	/**
	 * Builds the JSON once with formatJson and returns that same object from then on; later field
	 * changes don't rebuild it.
	 */
	public JSONObject getContent() {
		if(this.content==null)
		{
			content = this.formatJson();
		}
		return content;
	}
	
	/**
	 * The formatJson result is dropped here and only the hash it leaves behind is returned; if
	 * hash is still 0 afterwards, every call formats again.
	 */
	public long getHash(){
		if(this.hash == 0){
			formatJson();
		}
		return hash;
	}

	
	/**
	 * Uses the type number as the label, so ("email", 1) gives "email-1".
	 */
	protected String createFieldId(String field, int fieldType) {
		return createFieldId(field, Integer.toString(fieldType));
	}

	protected String createFieldId(String field, String label) {
		return createFieldId(new String[] {field, label});
	}

	/**
	 * Joins the non-null values with "-": {"phone", 2, null} gives "phone-2", and a null first
	 * value leaves a leading dash, so {null, "home"} gives "-home"; a null or empty array gives
	 * "".
	 */
	protected String createFieldId(Object[] values) {
		if (values == null || values.length == 0) return "";
		StringBuffer res = new StringBuffer();
		Object value = values[0];
		if (value != null) res.append(value.toString());
		for (int i = 1; i < values.length; i++) {
			if (values[i] != null)
				res.append("-").append(values[i].toString());
		}
		return res.toString();
	}

	protected void loadFieldToMap(String field, Object fieldType, Cursor cur, 
			HashMap<String, List<Integer>> map) 
	{
		loadFieldToMap(field, fieldType, null /* no label */, cur, map);
	}

	/**
	 * Does nothing without a map. Reads the _ID column of the cursor's current row, so the cursor
	 * must already sit on a row, and getColumnIndexOrThrow throws IllegalArgumentException if that
	 * column is absent.
	 */
	protected void loadFieldToMap(String field, Object fieldType, String label, Cursor cur, 
			HashMap<String, List<Integer>> map) 
	{
		if (map == null) return;
		String key = createFieldId(new Object[] { field, fieldType, label });
		// With multiple fields supported every row id is added, otherwise only the first for each
		// key; rows 5 and 9 both keyed "phone-2" give [5, 9] in the first case and [5] in the
		// second.
		if (this.multipleFieldsSupported || map.get(key) == null) {
			int id = cur.getInt(cur.getColumnIndexOrThrow("_ID"));
			appendFieldId(map, key, id);
		}
	}
	
	/**
	 * Creates the key's list on first use; ids are appended in call order, duplicates included.
	 */
	protected void appendFieldId(HashMap<String, List<Integer>> map, String key, int id) {
		List<Integer> list = map.get(key);
		if (list == null) {
			list = new ArrayList<Integer>();
			map.put(key, list);
		}
		list.add(new Integer(id));
	}
	
	public ContactPhotoInfo getPhotoInfo() {
		return photoInfo;
	}

	public void setPhotoInfo(ContactPhotoInfo photoInfo) {
		this.photoInfo = photoInfo;
	}

	public String getFamilyName() {
		return familyName;
	}

	public void setFamilyName(String familyName) {
		this.familyName = familyName;
	}

	public String getGivenName() {
		return givenName;
	}

	public void setGivenName(String givenName) {
		this.givenName = givenName;
	}

	public String getName_prefix() {
		return name_prefix;
	}

	public void setName_prefix(String namePrefix) {
		name_prefix = namePrefix;
	}

	public String getMiddlName() {
		return middlName;
	}

	public void setMiddlName(String middlName) {
		this.middlName = middlName;
	}

	public String getName_uffix() {
		return name_uffix;
	}

	public void setName_uffix(String nameUffix) {
		name_uffix = nameUffix;
	}

	public String getFullnameStyle() {
		return fullnameStyle;
	}

	public void setFullnameStyle(String fullnameStyle) {
		this.fullnameStyle = fullnameStyle;
	}

	public String getPhonetic_middle_name() {
		return phonetic_middle_name;
	}

	public void setPhonetic_middle_name(String phoneticMiddleName) {
		phonetic_middle_name = phoneticMiddleName;
	}

	public String getPhonetic_last_name() {
		return phonetic_last_name;
	}

	public void setPhonetic_last_name(String phoneticLastName) {
		phonetic_last_name = phoneticLastName;
	}

	public String getPhonetic_first_name() {
		return phonetic_first_name;
	}

	public void setPhonetic_first_name(String phoneticFirstName) {
		phonetic_first_name = phoneticFirstName;
	}

	public String getPhoneticStyle() {
		return phoneticStyle;
	}

	public void setPhoneticStyle(String phoneticStyle) {
		this.phoneticStyle = phoneticStyle;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public List<OrganizationInfo> getMOrganizationInfo() {
		return mOrganizationInfo;
	}

	public void setMOrganizationInfo(List<OrganizationInfo> organizationInfo) {
		mOrganizationInfo = organizationInfo;
	}

	public List<ItemInfo> getMPhone() {
		return mPhone;
	}

	public void setMPhone(List<ItemInfo> phone) {
		mPhone = phone;
	}

	public List<ItemInfo> getMEmail() {
		return mEmail;
	}

	public void setMEmail(List<ItemInfo> email) {
		mEmail = email;
	}

	public List<ItemInfo> getMUrl() {
		return mUrl;
	}

	public void setMUrl(List<ItemInfo> url) {
		mUrl = url;
	}

	public String getMNote() {
		return mNote;
	}

	public void setMNote(String note) {
		mNote = note;
	}

	public List<ItemInfo> getMRelative() {
		return mRelative;
	}

	public void setMRelative(List<ItemInfo> relative) {
		mRelative = relative;
	}

	public List<ItemInfo> getMIm() {
		return mIm;
	}

	public void setMIm(List<ItemInfo> im) {
		mIm = im;
	}

	public List<String> getMGroup() {
		return mGroup;
	}

	public void setMGroup(List<String> group) {
		mGroup = group;
	}

	public List<ItemInfo> getMEvent() {
		return mEvent;
	}

	public void setMEvent(List<ItemInfo> event) {
		mEvent = event;
	}

	public String getMAccountName() {
		return mAccountName;
	}

	public void setMAccountName(String accountName) {
		mAccountName = accountName;
	}

	
	public String accountType() {
		return mAccountTyple;
	}
	
	public void setMAccountTyple(String accountTyple) {
		mAccountTyple = accountTyple;
	}

	public List<AddressInfo> getMAddressInfo() {
		return mAddressInfo;
	}

	public void setMAddressInfo(List<AddressInfo> addressInfo) {
		mAddressInfo = addressInfo;
	}

	public StringBuffer getCustomersInfos() {
		return customersInfos;
	}

	public void setCustomersInfos(StringBuffer customersInfos) {
		this.customersInfos = customersInfos;
	}

	/**
	 * Matches the account name exactly against SIM or UIM in all upper or all lower case; "Sim" or
	 * a null name gives false.
	 */
	public boolean isSimuim() {
		return (mAccountName != null && 
				(mAccountName.equals("SIM") || mAccountName.equals("UIM") || 
				mAccountName.equals("sim") || mAccountName.equals("uim")));
	}

	public boolean isNulldata() {
		return isNulldata;
	}

	public void setNulldata(boolean isNulldata) {
		this.isNulldata = isNulldata;
	}
		
	/**
	 * Scalar name fields become null, not "", so their getters return null afterwards, and
	 * getPhotoInfo returns null too. Lists are emptied in place rather than replaced. id, momoId,
	 * hash, content, customersInfos, modified_at and isNulldata keep their values.
	 */
	public void clear()
	{
		this.photoInfo = null;
		this.familyName = null;
		this.givenName = null;
		this.name_prefix = null;
		this.middlName = null;
		this.name_uffix = null;
		this.fullnameStyle = null;
		this.phonetic_middle_name = null;
		this.phonetic_last_name = null;
		this.phonetic_first_name = null;
		this.phoneticStyle = null;
		this.nickName = null;
		this.mOrganizationInfo.clear();
		this.mPhone.clear();
		this.mEmail.clear();
		this.mUrl.clear();
		this.mNote = null;
		this.mRelative.clear();
		this.mIm.clear();
		this.mGroup.clear();
		this.mEvent.clear();
		this.mAccountName = null;
		this.mAccountTyple = null;
		this.mAddressInfo.clear();
	}
}
