package com.quanetia.trainchinese.platform;

import android.text.format.DateFormat;

import java.util.Date;

public class TCPlatformDateUtils {
	

	/**
	 * Formats a date using the device's date format
	 */
	public static final String formatDate(TCPlatformContext c, Date date) {
		// Uses the device locale's short date format, so the output differs between users.
		return DateFormat.getDateFormat(c.getAndroidContext()).format(date);
	}
	

}
