package com.quanetia.trainchinese.platform;

import android.content.Intent;

public class TCPlatformBroadcastUtils {

	/**
	 * Broadcast to interested parties after the card store changes.
	 * 
	 * @param c the platform context
	 * @param majorRootChange flag indicating a major change of the card store
	 * @param affectedType represents the value of the field type that was affected
	 * @param affectedSortedIds an integer array (sorted) of identifiers that indicate which cards were affected
	 */
	public static final void broadcastCardStoreChange(TCPlatformContext c, boolean majorRootChange, int affectedType, int[] affectedSortedIds) {
		// Receivers filter on this action string and read the extras by these exact keys. Renaming
		// either one silently stops delivery or leaves receivers with default values.
		c.getAndroidContext().sendBroadcast(new Intent()
			.setAction("com.quanetia.trainchinese.broadcasts.CardStore")
			.putExtra("major-root-change",majorRootChange)
			.putExtra("affected-type",affectedType)
			.putExtra("affected-sorted-ids",affectedSortedIds)
		);
	}

}
