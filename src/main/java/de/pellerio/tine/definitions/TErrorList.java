/*
 * Defines the numeric completion codes and a fixed table of their texts; the lookup methods first
 * mask a code to its low 12 bits, so modifier bits set above them do not change the text or the
 * decision whether data came.
 */
package de.pellerio.tine.definitions;

import java.util.HashMap;
import java.util.Map;

/**
 * Completion codes of links and servers and their texts.
 */
public final class TErrorList
{
	public static final int NOERROR = 0;
	public static final int illegal_format = 2;
	public static final int out_of_range = 3;
	public static final int illegal_read_write = 8;
	public static final int illegal_mode = 11;
	public static final int format_mismatch = 14;
	public static final int illegal_data_size = 25;
	public static final int link_not_open = 35;
	public static final int illegal_property = 36;
	public static final int data_size_mismatch = 38;
	public static final int link_timeout = 45;
	public static final int non_existent_elem = 62;
	public static final int illegal_equipment_number = 64;
	public static final int access_denied = 72;
	public static final int server_error = 86;
	public static final int semaphore_busy = 97;
	public static final int connection_timeout = 98;
	public static final int unresolved_address = 103;
	public static final int connection_refused = 110;
	public static final int not_posted = 113;
	public static final int link_error = 120;
	public static final int not_running = 145;

	/**
	 * Filled once by the static block and only read afterwards.
	 */
	private static final Map<Integer, String> text = new HashMap<Integer, String>();

	static
	{
		text.put(NOERROR, "success");
		text.put(illegal_format, "illegal format");
		text.put(out_of_range, "value out of range");
		text.put(illegal_read_write, "illegal read/write access");
		text.put(illegal_mode, "illegal transfer mode");
		text.put(format_mismatch, "format mismatch");
		text.put(illegal_data_size, "illegal data size");
		text.put(link_not_open, "link not open");
		text.put(illegal_property, "illegal property");
		text.put(data_size_mismatch, "partial data");
		text.put(link_timeout, "link timeout");
		text.put(non_existent_elem, "non existent element");
		text.put(illegal_equipment_number, "illegal location");
		text.put(access_denied, "access denied");
		text.put(server_error, "server error");
		text.put(semaphore_busy, "name server busy");
		text.put(connection_timeout, "connection timeout");
		text.put(unresolved_address, "address unresolved");
		text.put(connection_refused, "connection refused");
		text.put(not_posted, "unavailable: blacklisted");
		text.put(link_error, "link error");
		text.put(not_running, "not running");
	}

	/** The text of a completion code; modifier bits above 0x1000 are ignored. */
	public static String getErrorString(int code)
	{
		// Example: 0x1000 plus 45 masks to 45 and gives "link timeout"; code 5 has no entry and
		// gives "error 5".
		String s = text.get(getErrorCode(code));
		return s != null ? s : "error " + getErrorCode(code);
	}

	public static String toString(int code) { return getErrorString(code); }

	/** The plain code without modifier bits. */
	public static int getErrorCode(int code) { return code & 0x0fff; }

	/** Whether data still came with this completion code. */
	public static boolean hasData(int code)
	{
		int c = getErrorCode(code);
		// Besides success, partial data and "not running" still deliver data.
		return c == NOERROR || c == data_size_mismatch || c == not_running;
	}
}
