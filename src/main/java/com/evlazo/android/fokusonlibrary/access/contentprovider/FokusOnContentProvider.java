/*
 * Exposes the app's SQLite tables through a content provider. A static UriMatcher maps paths under
 * one authority to integer codes, and query, insert, update and delete each switch on that code to
 * pick a table. Only the notifications paths may carry a row id, which two helpers turn into an
 * extra "_id=?" condition and argument. Every write notifies observers of its URI, and query
 * registers its cursor for those notifications.
 */
package com.evlazo.android.fokusonlibrary.access.contentprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import java.lang.reflect.Field;

import com.evlazo.android.fokusonlibrary.access.database.FokusOnDatabase;
import com.evlazo.android.fokusonlibrary.service.AppCreationService;

/**
 * FokusOn keeps all the data in a SQLite database, which is
 * wrapped in this content provider.
 */
public class FokusOnContentProvider extends ContentProvider {

	private static final String TAG = FokusOnContentProvider.class.getSimpleName();

	/**
	 * Codes returned by sURIMatcher for each registered path; they only need to be distinct from
	 * each other and from NO_MATCH.
	 */
	private static final int USER = 20;
	private static final int USER_ID = 21;
	private static final int SETTING = 10;
	private static final int PROPERTIES = 80;
	private static final int DOWNLOADS = 120;
	private static final int NOTIFICATIONS = 130;

	/**
	 * With NO_MATCH as root code an unregistered path matches as -1, which falls to each switch's
	 * default and throws.
	 */
	private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	/**
	 * Static fields and blocks initialise in textual order, so this value is resolved before the
	 * addURI calls below use it.
	 */
	public static final String AUTHORITY = initAuthority();

	/**
	 * Created in onCreate; each operation asks it for a readable or writable database on every
	 * call.
	 */
	private FokusOnDatabase mFokusOnDatabase;

	/**
	 * Lets establish matches
	 */
	static {
		// Each pattern matches only its exact path; "#" matches one numeric segment.
		sURIMatcher.addURI(AUTHORITY, "user", USER);
		sURIMatcher.addURI(AUTHORITY, "user/#", USER_ID);
		sURIMatcher.addURI(AUTHORITY, "setting", SETTING);
		sURIMatcher.addURI(AUTHORITY, "properties", PROPERTIES);
		sURIMatcher.addURI(AUTHORITY, "downloads", DOWNLOADS);
		sURIMatcher.addURI(AUTHORITY, "notifications", NOTIFICATIONS);
		// Both "notifications" and "notifications/<id>" resolve to the same code; an id path is
		// limited to that one row.
		sURIMatcher.addURI(AUTHORITY, "notifications/#", NOTIFICATIONS);
	}

	/**
	 * Loads a class by name and reads its CONTENT_AUTHORITY field by reflection; get(null) only
	 * works for a static field. Any of the caught failures is logged and the fixed authority below
	 * is returned.
	 */
	public static String initAuthority() {
		try {
			Class<?> contentProviderClient = FokusOnContentProvider.class.getClassLoader()
					.loadClass("client.provider.FokusOnContentProvider");
			Field field = contentProviderClient.getDeclaredField("CONTENT_AUTHORITY");
			return field.get(null).toString();
		} catch (ClassNotFoundException | NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
			Log.e(TAG, "Exception", e);
		}
		// fall back to the default authority.
		return "com.evlazo.tablet.fokusonlibrary.contentprovider.FokusOnContentProvider";
	}

	/**
	 * Restricts the selection to the row id carried by the URI, if there is one.
	 */
	private static String withRowId(Uri pUri, String pSelection) {
		// Example: .../notifications/7 has segments [notifications, 7], so the selection becomes
		// "(sel) AND (_id=?)"; with an empty selection concatenateWhere yields just "_id=?".
		return pUri.getPathSegments().size() < 2 ? pSelection : DatabaseUtils.concatenateWhere(pSelection, "_id=?");
	}

	/**
	 * Appends the row id carried by the URI, if there is one, to the selection arguments.
	 */
	private static String[] withRowIdArgs(Uri pUri, String[] pSelectionArgs) {
		// Must be applied together with withRowId: parseId reads the last segment, 7, and it is
		// appended after the caller's arguments, matching "_id=?" being the last placeholder.
		return pUri.getPathSegments().size() < 2 ? pSelectionArgs
				: DatabaseUtils.appendSelectionArgs(pSelectionArgs, new String[] { String.valueOf(ContentUris.parseId(pUri)) });
	}

	@Override
	public boolean onCreate() {
		mFokusOnDatabase = new FokusOnDatabase(getContext());
		// Creates the app settings at provider start, which opens or creates the database
		// immediately.
		new AppCreationService().createAppSettings(mFokusOnDatabase.getWritableDatabase());
		return false;
	}

	@Override
	public String getType(Uri pUri) {
		sURIMatcher.match(pUri);
		throw new IllegalArgumentException("Unknown URI " + pUri);
	}

	@Override
	public Cursor query(Uri pUri, String[] pProjection, String pSelection, String[] pSelectionArgs, String pSortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

		int uri = sURIMatcher.match(pUri);
		switch (uri) {
		case USER:
			// Left join keeps users with no setting row whose active_userid equals their _id;
			// their setting columns come back null.
			queryBuilder.setTables("user LEFT JOIN setting ON (user._id=setting.active_userid)");
			break;
		case SETTING:
			queryBuilder.setTables("setting");
			break;
		case PROPERTIES:
			queryBuilder.setTables("systemproperties");
			break;
		case DOWNLOADS:
			queryBuilder.setTables("downloads");
			break;
		case NOTIFICATIONS:
			// Only notifications honour an id path; the other tables use the caller's selection
			// unchanged.
			pSelection = withRowId(pUri, pSelection);
			pSelectionArgs = withRowIdArgs(pUri, pSelectionArgs);
			queryBuilder.setTables("notifications");
			break;
		default:
			throw new IllegalArgumentException("Unknown URI (Did you remember the switch case break? " + pUri);
		}

		// No grouping or having clause is applied.
		Cursor cursor = queryBuilder.query(mFokusOnDatabase.getReadableDatabase(), pProjection, pSelection,
				pSelectionArgs, null, null, pSortOrder);

		// Registers the cursor on the request URI so a later notifyChange on that URI reaches it.
		cursor.setNotificationUri(this.getContext().getContentResolver(), pUri);
		return cursor;
	}

	@Override
	public Uri insert(Uri pUri, ContentValues pValues) {
		SQLiteDatabase db = mFokusOnDatabase.getWritableDatabase();
		long id = 0;
		int uri = sURIMatcher.match(pUri);
		switch (uri) {
		case USER:
			// insertOrThrow throws SQLException on failure rather than returning -1, so id holds a
			// real row id once the switch completes.
			id = db.insertOrThrow("user", null, pValues);
			break;
		case SETTING:
			id = db.insertOrThrow("setting", null, pValues);
			break;
		case PROPERTIES:
			id = db.insertOrThrow("systemproperties", null, pValues);
			break;
		case DOWNLOADS:
			id = db.insertOrThrow("downloads", null, pValues);
			break;
		case NOTIFICATIONS:
			id = db.insertOrThrow("notifications", null, pValues);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI (Did you remember the switch case break? " + pUri);
		}
		// Example: inserting on .../downloads with new row id 5 returns and notifies
		// .../downloads/5.
		Uri notifyUri = ContentUris.withAppendedId(pUri, id);

		getContext().getContentResolver().notifyChange(notifyUri, null);

		return notifyUri;
	}

	@Override
	public int update(Uri pUri, ContentValues pValues, String pSelection, String[] pSelectionArgs) {
		SQLiteDatabase db = mFokusOnDatabase.getWritableDatabase();
		int count = 0;

		int uri = sURIMatcher.match(pUri);
		switch (uri) {
		case USER:
			count = db.update("user", pValues, pSelection, pSelectionArgs);
			break;
		case SETTING:
			count = db.update("setting", pValues, pSelection, pSelectionArgs);
			break;
		case PROPERTIES:
			count = db.update("systemproperties", pValues, pSelection, pSelectionArgs);
			break;
		case DOWNLOADS:
			count = db.update("downloads", pValues, pSelection, pSelectionArgs);
			break;
		case NOTIFICATIONS:
			pSelection = withRowId(pUri, pSelection);
			pSelectionArgs = withRowIdArgs(pUri, pSelectionArgs);
			count = db.update("notifications", pValues, pSelection, pSelectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI (Did you remember the switch case break? " + pUri);
		}
		// Observers are notified with the URI as given, even when count is zero.
		getContext().getContentResolver().notifyChange(pUri, null);

		return count;
	}

	@Override
	public int delete(Uri pUri, String pSelection, String[] pSelectionArgs) {
		SQLiteDatabase db = mFokusOnDatabase.getWritableDatabase();
		int count = 0;

		int uri = sURIMatcher.match(pUri);
		switch (uri) {
		case USER:
			count = db.delete("user", pSelection, pSelectionArgs);
			break;
		case SETTING:
			count = db.delete("setting", pSelection, pSelectionArgs);
			break;
		case PROPERTIES:
			count = db.delete("systemproperties", pSelection, pSelectionArgs);
			break;
		case DOWNLOADS:
			count = db.delete("downloads", pSelection, pSelectionArgs);
			break;
		case NOTIFICATIONS:
			pSelection = withRowId(pUri, pSelection);
			pSelectionArgs = withRowIdArgs(pUri, pSelectionArgs);
			count = db.delete("notifications", pSelection, pSelectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI (Did you remember the switch case break? " + pUri);
		}
		getContext().getContentResolver().notifyChange(pUri, null);

		return count;
	}

}
