/*
 * Wraps the platform clipboard service, fetched once at construction, and replaces its primary
 * clip with plain text labelled trainchinese. The platform class is written fully qualified
 * because this class shares its simple name.
 */
package com.quanetia.trainchinese.library.android;

import android.content.ClipData;
import android.content.Context;

/**
 * Puts plain text on the system clipboard.
 */
public class ClipboardManager {
	private final android.content.ClipboardManager clipboard;

	private ClipboardManager(Context context) {
		clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
	}

	public static ClipboardManager newInstance(Context context) {
		return new ClipboardManager(context);
	}

	public void setText(CharSequence text) {
		clipboard.setPrimaryClip(ClipData.newPlainText("trainchinese", text));
	}
}
