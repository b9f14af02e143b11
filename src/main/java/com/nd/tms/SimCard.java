/*
 * Plain state holder for one SIM card: its slot, subscriber id, display name, type, state,
 * preference value, icon with icon index, and a changed flag. The getters return the stored fields
 * as they are, except the icon accessors. Those encode the icon bitmap as PNG, either to hand out
 * the bytes or to build a new drawable from them.
 */
package com.nd.tms;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class SimCard {
	private int card_slot;
	private String card_subscriberId;
	private String card_name;
	private int card_type;
	private Bitmap card_icon;
	private int card_icon_index;
	private int card_state;
	/**
	 * Starts at 0 in the constructor and changes only through setCardPrefer.
	 */
	private int card_pref;
	/**
	 * Set and read only through setChanged and isChange; nothing else in the class updates it.
	 */
	private boolean changed;
	
	public SimCard(int slot, String subscriberId, String card_name, int card_type, int card_state) {
		this.card_slot = slot;
		this.card_subscriberId = subscriberId;
		this.card_name = card_name;
		this.card_type = card_type;
		this.card_state = card_state;
		this.card_pref = 0;
	}
	
	public void setCardSlot(int slot) {
		this.card_slot = slot;
	}
	
	public void setCardName(String card_name) {
		this.card_name = card_name;
	}
	
	public void setCardType(int card_type) {
		this.card_type = card_type;
	}
	
	public void setCardIcon(Bitmap bitmap) {
		this.card_icon = bitmap;
	}

	public void setCardIconIndex(int index) {
		this.card_icon_index = index;
	}
	
	public int getCardIconIndex() {
		return this.card_icon_index;
	}
	
	/**
	 * BitmapFactory returns null for bytes it cannot decode, so invalid input leaves the card with
	 * no icon; a null array throws.
	 */
	public void setCardIcon(byte[] bytes) {
		Bitmap photo = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		this.card_icon = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}
	
	public void setCardState(int card_state) {
		this.card_state = card_state;
	}
	
	public void setCardPrefer(int pref) {
		this.card_pref = pref;
	}
	
	public int getCardSlot() {
		return card_slot;
	}
	
	public String getCardSubscriberId() {
		return card_subscriberId;
	}
	
	public String getCardName() {
		return card_name;
	}
	
	public int getCardType() {
		return card_type;
	}
	
	public Bitmap getCardIconBitmap() {
		return card_icon;
	}
	
	/**
	 * Needs an icon to be set first, since card_icon is compressed without a null check. PNG is
	 * lossless, so the quality value 100 has no effect on the output.
	 */
	public byte[] getCardIconByte(){
		ByteArrayOutputStream os = null;
		byte[] bytes = null;
		os = new ByteArrayOutputStream();
		card_icon.compress(Bitmap.CompressFormat.PNG,100,os);
		bytes = os.toByteArray();
		if(os != null){
			try { 
			os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bytes;
	}
	
	/**
	 * Round-trips the icon through PNG bytes, so the returned drawable wraps a newly decoded
	 * bitmap rather than card_icon itself; like getCardIconByte it needs an icon to be set.
	 */
	public Drawable getCardIconDrawable(){
		byte[] bytes = null;
		Drawable d = null;
		ByteArrayOutputStream os = null;
		os = new ByteArrayOutputStream();
		card_icon.compress(Bitmap.CompressFormat.PNG,100,os);
		bytes = os.toByteArray();
		d = new BitmapDrawable(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
		if(os != null){
			try {
			os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		bytes = null;
		return d;
	}
	
	public int getCardState() {
		return this.card_state;
	}
	
	public int getCardPrefer() {
		return this.card_pref;
	}
	
	public void setChanged(boolean changed){
		this.changed = changed;
	}
	
	public boolean isChange(){
		return this.changed;
	}
}
