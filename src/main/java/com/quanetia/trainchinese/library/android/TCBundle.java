/*
 * Serializes content groups to JSON strings for intent extras and parses them back through
 * TCJSONUtils. A null group or collection becomes a null extra, and a null Bundle reads back as
 * null.
 */
package com.quanetia.trainchinese.library.android;

import android.os.Bundle;

import com.fasterxml.jackson.core.type.TypeReference;
import com.quanetia.trainchinese.shared.model.TCContentGroup;
import com.quanetia.trainchinese.shared.utils.TCJSONUtils;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Carries content groups in intent extras as JSON strings, through TCContentGroup's Jackson
 * fields. A group read back is a copy: it equals the store's group (same type and ID) but is
 * not the same object.
 */
public class TCBundle {

	public static String contentGroupAsExtra(TCContentGroup group) {
		return group == null ? null : TCJSONUtils.toJSONString(group);
	}

	public static String contentGroupsAsExtra(Collection<TCContentGroup> groups) {
		// The collection is copied into an ArrayList so it is written as a JSON array that
		// getContentGroups can read back as an ArrayList.
		return groups == null ? null : TCJSONUtils.toJSONString(new ArrayList<TCContentGroup>(groups));
	}

	public static TCContentGroup getContentGroup(Bundle extras, String key) {
		return extras == null ? null : TCJSONUtils.fromJSONString(extras.getString(key), TCContentGroup.class);
	}

	public static ArrayList<TCContentGroup> getContentGroups(Bundle extras, String key) {
		// The anonymous TypeReference keeps the element type through erasure, so Jackson builds
		// TCContentGroup objects rather than plain maps.
		return extras == null ? null : TCJSONUtils.fromJSONString(extras.getString(key), new TypeReference<ArrayList<TCContentGroup>>() {});
	}
}
