package com.quanetia.trainchinese.shared.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A group of content such as a user's Favorites, or built-in HSK.
 *
 */
public class TCContentGroup implements Comparable<Object>
{
	// Content types

	public static final int TYPE_PUBLIC = 0;

	/**
	 * Type of the group: one of the TYPE_ values, checked by equals().
	 */
	public static final int TYPE_PRIVATE = 1;
	
	public static final int TYPE_SHARED = 2;
	
	public static final int TYPE_TEMPORARY = 3;

	// Behaviours

	public static final int BEHAVIOUR_FOLDER = 0;

	/**
	 * Behaviour of the group, read back through getBehaviour().
	 */
	public static final int BEHAVIOUR_LIST = 1;
	
	public static final int BEHAVIOUR_DEFAULT_LIST = 2;

	/** Type of the group (one of the TYPE_ constants) */
	@JsonProperty
	public int type;

	/** Behaviour of the group (one of the BEHAVIOUR_ constants) */
	@JsonProperty
	public int behaviour;

	/** ID of the group (HSK1, Favorites, etc.) */
	@JsonProperty
	public int groupID;

	/** Name of the group */
	@JsonProperty
	public String name;

	/** Icon index */
	@JsonProperty
	int iconIndex;

	/** Size of the group */
	@JsonProperty
	int summaryCount;

	/** Premium flag */
	@JsonProperty
	public boolean premium;

	/**
	 * Default constructor for JSON deserialization.
	 */
	public TCContentGroup()
	{
		
	}

	/**
	 * Configure a new group.
	 */
	public TCContentGroup(int type, int groupID, int behaviour, int iconIndex, int summaryCount, String name, boolean premium)
	{
		this.type = type;
		this.groupID = groupID;
		this.behaviour = behaviour;
		this.iconIndex = iconIndex;
		this.summaryCount = summaryCount;
		this.name = name;
		this.premium= premium;
	}

	/**
	 * @return the groupID
	 */
	public int getGroupID()
	{
		return groupID;
	}

	/**
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * @return the size
	 */
	public int getSummaryCount()
	{
		return summaryCount;
	}

	/**
	 * @param size the size to set
	 */
	public void setSummaryCount(int size)
	{
		summaryCount = size;
	}
	
	/**
	 * @return the icon index
	 */
	public int getIconIndex()
	{
		return iconIndex;
	}

	/**
	 * @return the behaviour
	 */
	public int getBehaviour()
	{
		return behaviour;
	}

	/**
	 * @return the premium
	 */
	public boolean isPremium()
	{
		return premium;
	}
	
	/**
	 * Hash uses groupID alone, so groups that are equal (same type and groupID) always share a
	 * hash.
	 */
	@Override
	public int hashCode()
	{
		return groupID;
	}

	/**
	 * Equality needs both the same type and the same groupID. Name, size, icon and premium flag
	 * are ignored.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (o != null && o instanceof TCContentGroup)
		{
			TCContentGroup gp = (TCContentGroup)o;
			if (! (gp.type  == type && gp.hashCode() == groupID) )
				return false;
			return true;
		}
		else
			return false;
	}

	@Override
	public String toString()
	{
		return super.toString() +  " { type: " + type + "; groupID: " + groupID + "; name: \"" + name + "\"; size: " + summaryCount + " }";
	}

	/**
	 * Ordering is by groupID only. A non-group argument compares as 0, and so do two groups with
	 * the same groupID but different types.
	 */
	@Override
	public int compareTo(Object another)
	{
		if (another instanceof TCContentGroup)
		{
			TCContentGroup gp = (TCContentGroup)another;
			if (gp.groupID < groupID)
				return 1;
			if (gp.groupID > groupID)
				return -1;
		}
		return 0;
	}

}
