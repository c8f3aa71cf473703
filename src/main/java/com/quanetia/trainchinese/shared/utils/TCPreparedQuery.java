/*
 * Wraps an ORMLite prepared select whose where clause tests each given column for equality with a
 * placeholder argument, and keeps those placeholders in a map so callers can fill them by name.
 * The constructor builds and prepares the statement once; withValue sets placeholder values, then
 * query or queryForFirst run that same statement through the stored DAO. Values stay set between
 * runs until overwritten, so one instance can be reused with new arguments.
 */
package com.quanetia.trainchinese.shared.utils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

/**
 * Utility class that houses a {@link PreparedQuery} and a hashmap to programmatically set its changing field's values.
 */
public class TCPreparedQuery<T> {

	private Dao<T, ?> dao;
	private PreparedQuery<T> preparedQuery;
	/**
	 * Maps each placeholder key to the SelectArg object inside the prepared statement, so a value
	 * set here is what the next query binds.
	 */
	private HashMap<String, SelectArg> fieldValues;

	/** Exclusive upper bound on how many times each key can be repeated when using selection arguments */
	private static final int MAX_IDENTICAL_KEY_NAMES = 10;
	/**
	 * Chain decides how the second and later equality clauses join the first: CHAIN_AND needs
	 * every column to match, CHAIN_OR any one.
	 */
	public static final int CHAIN_AND = 0;
	public static final int CHAIN_OR = 1;
	
	/** Prepares the select statement to select a single value for this field name, passed as argument. */
	public TCPreparedQuery(Dao<T, ?> d, String singleField) throws SQLException {
		this(d, null, false, CHAIN_AND, singleField);
	}
	
	/** Prepares the select statement to select a single value for this field name, ordered by the given field. */
	public TCPreparedQuery(Dao<T, ?> d, String orderBy, boolean ascending, String singleField) throws SQLException {
		this(d, orderBy, ascending, CHAIN_AND, singleField);
	}

	/** Prepares the select statement to select multiple items, given an array of field names. */
	public TCPreparedQuery(Dao<T, ?> d, int chain, String... fields) throws SQLException {
		this(d, null, false, chain, fields);
	}

	/**
	 * A field name may repeat: its first use is keyed by the plain name and later uses get the
	 * repetition number appended, so fields ("a", "b", "a") give keys "a", "b" and "a2". Only
	 * repetitions 1 to 9 get a key, so a tenth use of one name still adds a clause but cannot be
	 * set through withValue.
	 */
	public TCPreparedQuery(Dao<T, ?> d, String orderBy, boolean ascending, int chain, String... fields) throws
			SQLException {
		QueryBuilder<T, ?> qb = d.queryBuilder();
		Where<T, ?> qbw = qb.where();
		this.fieldValues = new HashMap<>();
		boolean isFirstField = true;
		for (String field : fields) {
			SelectArg sa = new SelectArg();
			// The first clause stands alone, since and() or or() needs a clause on its left.
			if (isFirstField)
				qbw.eq(field, sa);
			else {
				// Select their chaining and/or relation
				if (chain == CHAIN_AND) {
					qbw.and().eq(field, sa);
				} else if (chain == CHAIN_OR) {
					qbw.or().eq(field, sa);
				}
			}
			String fieldKey;
			// Assign their repeatable field key name
			for (int nameRepetition = 1; nameRepetition < MAX_IDENTICAL_KEY_NAMES; nameRepetition++) {
				if (nameRepetition == 1)
					fieldKey = field;
				else
					fieldKey = field + nameRepetition;
				// The first free key wins, so if a column literally named "a2" was listed earlier,
				// a second "a" moves on to "a3".
				if (!this.fieldValues.containsKey(fieldKey)) {
					this.fieldValues.put(fieldKey, sa);
					break;
				}
			}
			isFirstField = false;
		}
		if (orderBy != null)
			qb.orderBy(orderBy, ascending);

		this.preparedQuery = qb.prepare();
		this.dao = d;
	}

	/** Sets the value for a field that has been declared. This builder pattern allows chained calls. */
	public TCPreparedQuery<T> withValue(String fieldName, Object fieldValue) {
		return this.withValue(fieldName, fieldValue, 1);
	}
	
	/** Sets the value for a field that has been declared. This builder pattern allows chained calls.
	 * @param nameRepetition The index denoting the nth time that argument was set for this field */
	public TCPreparedQuery<T> withValue(String fieldName, Object fieldValue, int nameRepetition) {
		String fieldKey;
		if (nameRepetition == 1)
			fieldKey = fieldName;
		else
			fieldKey = fieldName + nameRepetition;
		// Unknown keys, including a wrong repetition number, are ignored silently and the call
		// still returns this.
		SelectArg sa = this.fieldValues.get(fieldKey);
		if (sa != null)
			sa.setValue(fieldValue);
		return this;
	}
	
	/** Returns the {@link PreparedQuery} managed by this wrapper. */
	public PreparedQuery<T> preparedQuery() {
		return this.preparedQuery; 
	}

	/** Queries for a list. */
	public List<T> query() throws SQLException {
		return this.dao.query(this.preparedQuery);
	}

	/** Queries for the first result. */
	public T queryForFirst() throws SQLException {
		return this.dao.queryForFirst(this.preparedQuery);
	}

}
