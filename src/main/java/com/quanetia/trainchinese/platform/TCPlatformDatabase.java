/*
 * Opens the SQLite file through ORMLite, creating the cards table from TCCard on first use. When
 * DATABASE_VERSION rises above the stored version, it adds columns for new fields. The constructor
 * builds the card DAO and two prepared queries on top of it. onUpgrade, which Android invokes when
 * the database is first opened, then uses that same DAO to run raw ALTER and UPDATE statements. It
 * also records the old version, so callers can check databaseUpgradedFromVersion afterwards to see
 * whether a migration happened.
 */
package com.quanetia.trainchinese.platform;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.quanetia.trainchinese.shared.model.TCAbstractContent;
import com.quanetia.trainchinese.shared.model.TCCard;
import com.quanetia.trainchinese.shared.model.VersionField;
import com.quanetia.trainchinese.shared.utils.TCPreparedQuery;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class TCPlatformDatabase extends OrmLiteSqliteOpenHelper {
	private static final String LOG_TAG = "TCPlatformDatabase";

	private static final String DATABASE_NAME = "trainchinese.db";
	/**
	 * Raising this number makes the helper call onUpgrade with the stored version as oldVersion on
	 * the next open.
	 */
	private static final int DATABASE_VERSION = 5;


	public Dao<TCCard, Integer> daoCard;

	/**
	 * Stays -1 unless onUpgrade ran during this helper's lifetime.
	 */
	public int    databaseUpgradedFromVersion = -1;

	public TCPreparedQuery<TCCard> queryCardStatusOrderedByDate;
	public TCPreparedQuery<TCCard> queryCardTwoStatusesOrderedByDate;



	/**
	 * Uses the application context so the helper does not hold an activity. If DAO creation fails,
	 * the error is only logged, daoCard stays null and the queries are never built.
	 */
	public TCPlatformDatabase(TCPlatformContext c) {
		super(c.getAndroidContext().getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);

		try {

			// Generate DAO objects for models
			daoCard = DaoManager.createDao(getConnectionSource(), TCCard.class);

			// Both queries are built from daoCard, so they must follow its creation.
			queryCardStatusOrderedByDate = new TCPreparedQuery<>(daoCard, "lastTestedDate",true, "status");
			queryCardTwoStatusesOrderedByDate = new TCPreparedQuery<>(daoCard, "lastTestedDate",true, 1, new String[]{ "status","status" });

		} catch(SQLException e) {
			TCPlatformLog.e(LOG_TAG, "<< ERROR CREATING DAO OBJECTS! CARDSTORE UNUSABLE! >>");
			e.printStackTrace();
		}

	}



	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		TCPlatformLog.w(LOG_TAG, "[[ CREATING DATABASE: " + DATABASE_NAME + " ]]");
		try {
			// Only the TCCard table is created here. A failure is rethrown so the open fails
			// instead of leaving a database without its table.
			TableUtils.createTable(connectionSource, TCCard.class);

		} catch(SQLException e) {
			TCPlatformLog.e(LOG_TAG, "<< ERROR CREATING DATABASE!!! >>", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		// Runs the migration before recording oldVersion, so the field is set only after upgrade
		// returns.
		upgrade(oldVersion, newVersion);
		databaseUpgradedFromVersion = oldVersion;
	}



	@Override
	public void close() {
		super.close();
		// Drops the DAO reference, so the helper must not be used for card access after close.
		daoCard = null;
	}





	/**
	 * Maps a Java field type to an SQLite column type for ALTER TABLE. Any other type, including
	 * boxed Integer, yields null.
	 */
	private String sqlLiteDataTypeFromField(Field f) {
		Class c = f.getType();
		if (c.equals(Integer.TYPE) || c.equals(Short.TYPE) || c.equals(Byte.TYPE) || c.equals(Long.TYPE)) return "INTEGER";
		if (c.equals(Boolean.TYPE)) return "BOOLEAN";
		if (c.equals(java.lang.String.class)) return "TEXT";
		if (c.equals(Date.class)) return "LONG";
		return null;
	}

	/**
	 * Reads only fields declared directly on TCCard and TCAbstractContent, not on other
	 * superclasses. Each field carrying VersionField may add one column.
	 */
	private void upgrade(int oldVersion, int newVersion) {
		ArrayList<Field> fields = new ArrayList<>();
		fields.addAll(Arrays.asList(TCCard.class.getDeclaredFields()));
		fields.addAll(Arrays.asList(TCAbstractContent.class.getDeclaredFields()));

		StringBuilder query = new StringBuilder();
		TCPlatformLog.w(LOG_TAG, "[[ UPGRADING DATABASE FROM VERSION " + oldVersion + " TO "+ newVersion + " ]]");

		for (Field field : fields) {
			VersionField versionInfo = field.getAnnotation(VersionField.class);
			if (versionInfo == null) continue;
			int minVersion = versionInfo.minVersion();
			int maxVersion = versionInfo.maxVersion();
			String fieldName = field.getName();
			// A column is added only when oldVersion < minVersion and newVersion <= maxVersion.
			// With minVersion 4 and maxVersion 5, an upgrade from 3 to 5 adds it, while 4 to 5
			// skips it because the column already exists.
			if (oldVersion >= minVersion || newVersion > maxVersion) continue;
			TCPlatformLog.w(LOG_TAG, "[[ ADD " + fieldName + " ]]");

			query.append("ALTER TABLE `cards` ADD COLUMN `").append(fieldName).append("` ").append(sqlLiteDataTypeFromField(field)).append(";");
			try {
				// A failed ALTER is only printed, and the loop carries on with the remaining
				// fields.
				daoCard.executeRaw(query.toString());
			} catch (SQLException e) {
				e.printStackTrace();
			}
			// Clears the shared builder so the next statement does not carry this one's text.
			query.setLength(0);


			if (fieldName.startsWith("_")) { // Copy values from the column named without the leading underscore
				// Copies into "_x" the values of column "x" in every row; WHERE 1 matches all
				// rows.
				query.append("UPDATE `cards` SET `").append(fieldName).append("` = ").append("`").append(fieldName.substring(1)).append("` WHERE 1;");
				try {
					daoCard.executeRaw(query.toString());
				} catch (SQLException e) {
					e.printStackTrace();
				}
				query.setLength(0);
			}

		}
	}
}
