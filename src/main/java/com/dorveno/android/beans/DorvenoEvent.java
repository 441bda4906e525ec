/*
 * One row of the old reminders table, as read by DorvenoDBAdapter.getAllEntries: id, name and
 * time, with no setters.
 */
package com.dorveno.android.beans;

/**
 * One reminder of the old on-device database: its name is "item|excuse" and its time is in ms.
 */
public class DorvenoEvent {
	private long id;
	private String name;
	private long time;

	public DorvenoEvent(long id, String name, long time) {
		this.id = id;
		this.name = name;
		this.time = time;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public long getTime() {
		return time;
	}
}
