/*
 * Holds one injection record with a short year and single bytes for month through second, dosage
 * and type, through plain getters and setters that do no checks.
 */
package com.solbevio.bletransfer;

/**
 * 注入记录: one injection as the pen reports it, from 06 (history) or 07 (live).
 */
public class Injection {
	private short year;
	/**
	 * Month is 1-based as the pen sends it: the tests read 3 for March, while Calendar would use
	 * 2.
	 */
	private byte month;
	private byte day;
	private byte hour;
	private byte minute;
	private byte second;
	/**
	 * Java bytes are signed, so values sent as 128 to 255 read back as -128 to -1.
	 */
	private byte dosage;  //注射剂量
	private byte type;  //药品类型

	public short getYear() {
		return year;
	}

	public void setYear(short year) {
		this.year = year;
	}

	public byte getMonth() {
		return month;
	}

	public void setMonth(byte month) {
		this.month = month;
	}

	public byte getDay() {
		return day;
	}

	public void setDay(byte day) {
		this.day = day;
	}

	public byte getHour() {
		return hour;
	}

	public void setHour(byte hour) {
		this.hour = hour;
	}

	public byte getMinute() {
		return minute;
	}

	public void setMinute(byte minute) {
		this.minute = minute;
	}

	public byte getSecond() {
		return second;
	}

	public void setSecond(byte second) {
		this.second = second;
	}

	public byte getDosage() {
		return dosage;
	}

	public void setDosage(byte dosage) {
		this.dosage = dosage;
	}

	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}
}
