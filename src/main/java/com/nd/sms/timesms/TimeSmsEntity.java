/*
 * Value holder for one row of the TimeSms provider, built in TimeSmsActivity.initData and read by
 * the adapter, the list row and the click handler.
 */
package com.nd.sms.timesms;

public class TimeSmsEntity {

	private long last_time = 0;
	private long action_time;
	private int thread_id;
	private String address;
	private String body;
	private int state;
	private long id;
	private int time_resend;
	private int circle;
	private int slot;
	private String simId;

	/**
	 * id is a boxed Long that is unboxed on assignment, so passing null throws
	 * NullPointerException. slot and simId are not constructor parameters and stay 0 and null
	 * until their setters are called.
	 */
	public TimeSmsEntity(Long id, long action_time, long last, int thread_id,
			String address, String body, int state, int tr, int circle) {
		this.id = id;
		this.action_time = action_time;
		this.last_time = last;
		this.thread_id = thread_id;
		this.address = address;
		this.body = body;
		this.state = state;
		this.time_resend = tr;
		this.circle = circle;
	}

	public long getId() {
		return id;
	}

	public long getActionTime() {
		return action_time;
	}

	public void setActionTime(long actionTime) {
		this.action_time = actionTime;
	}

	public long getLastTime() {
		return last_time;
	}

	public void setLastTime(long lastTime) {
		this.last_time = lastTime;
	}

	public int getThreadId() {
		return thread_id;
	}

	public String getAddress() {
		return address;
	}

	public String getBody() {
		return body;
	}

	public int getState() {
		return state;
	}

	public int getResend() {
		return time_resend;
	}

	public int getCircle() {
		return circle;
	}

	public void setSlot(int slot) {
		this.slot = slot;
	}

	public int getSlot() {
		return slot;
	}

	public void setSimId(String simId) {
		this.simId = simId;
	}

	public String getSimId() {
		return simId;
	}
}
