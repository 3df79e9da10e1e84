/*
 * Stores analytics in an SQLite database that SQLiteOpenHelper creates on first open. Sessions are
 * rows keyed by an autoincrement _id and looked up by their unique session_id; session variables
 * and events refer to that _id as session_key. Every save first makes sure the session row exists,
 * so callers never need to save a session before its events or variables.
 */
package com.dorvilor.analytics.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorvilor.analytics.AnalyticsEvent;
import com.dorvilor.analytics.AnalyticsVariable;
import com.dorvilor.analytics.VariableScope;
import com.dorvilor.jackson.JacksonUtils;
import com.dorvilor.trackevent.Session;
import com.dorvilor.utils.ArtisanDebug;
import com.dorvilor.utils.guava.Optional;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLite storage: sessions, each session's variables (one row a name, the latest value kept) and
 * events, each linked to its session's key and holding its event-scoped variables as JSON.
 */
public class AnalyticsDao extends SQLiteOpenHelper implements IAnalyticsDao {

	/**
	 * The file name in the app's databases directory; changing it starts a fresh, empty database.
	 */
	public static final String DATABASE_NAME = "artisan_analytics.db";

	public AnalyticsDao(Context context) {
		// Schema version 1; onCreate runs only when the database file does not exist yet.
		super(context, DATABASE_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// session_id is UNIQUE, which is what lets sessionKey insert with CONFLICT_IGNORE and then
		// look the row up.
		db.execSQL("CREATE TABLE sessions (_id INTEGER PRIMARY KEY AUTOINCREMENT, session_id TEXT UNIQUE, created INTEGER)");
		// The table-level REPLACE means a second insert with the same session_key and name deletes
		// the old row and adds the new one. For example, saving score=1 and then score=2 for
		// session 7 leaves one row, score=2, with a new _id.
		db.execSQL("CREATE TABLE session_variables (_id INTEGER PRIMARY KEY AUTOINCREMENT, session_key INTEGER, name TEXT, value TEXT,"
				+ " type TEXT, source TEXT, UNIQUE (session_key, name) ON CONFLICT REPLACE)");
		// variables holds the event-scoped variables as a JSON array; the other columns mirror
		// AnalyticsEvent's fields.
		db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, session_key INTEGER, type TEXT, category TEXT,"
				+ " action TEXT, label TEXT, control TEXT, control_event TEXT, location TEXT, timestamp INTEGER,"
				+ " experiment_type TEXT, experiment_id TEXT, variables TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	@Override
	public Optional<Integer> getSessionPrimaryKey(String sessionId) {
		Cursor cursor = getReadableDatabase().query("sessions", new String[] { "_id" }, "session_id = ?",
				new String[] { sessionId }, null, null, null);
		try {
			// session_id is unique, so at most one row matches; the cursor is closed in finally
			// even if reading fails.
			return cursor.moveToFirst() ? Optional.of(cursor.getInt(0)) : Optional.<Integer> absent();
		} finally {
			cursor.close();
		}
	}

	@Override
	public boolean saveSession(Session session) {
		// True when the session row exists afterwards, whether this call added it or it was
		// already there.
		return sessionKey(session).isPresent();
	}

	/**
	 * Records the session unless it is already there, and gives its key.
	 */
	private Optional<Integer> sessionKey(Session session) {
		ContentValues values = new ContentValues();
		values.put("session_id", session.getSessionId());
		values.put("created", session.getCreatedDate());
		// CONFLICT_IGNORE turns a duplicate session_id into a no-op and keeps the first created
		// value, so repeated calls are harmless and the lookup below finds the existing key.
		getWritableDatabase().insertWithOnConflict("sessions", null, values, SQLiteDatabase.CONFLICT_IGNORE);
		return getSessionPrimaryKey(session.getSessionId());
	}

	@Override
	public boolean saveSessionVariables(Session session, List<AnalyticsVariable> variables) {
		// Makes sure the session exists first, because every row needs its key.
		int sessionKey = sessionKey(session).get();
		SQLiteDatabase db = getWritableDatabase();
		boolean saved = true;
		// Each variable is inserted on its own. A failed insert clears saved, but the loop goes on
		// with the rest, and an empty list returns true.
		for (AnalyticsVariable variable : variables) {
			ContentValues values = new ContentValues();
			values.put("session_key", sessionKey);
			values.put("name", variable.getName());
			values.put("value", variable.getValue());
			// String.valueOf writes the enum name, or the text null when the type or source is
			// null.
			values.put("type", String.valueOf(variable.getType()));
			values.put("source", String.valueOf(variable.getSource()));
			saved &= db.insert("session_variables", null, values) != -1;
		}
		return saved;
	}

	@Override
	public boolean saveEvent(AnalyticsEvent event) {
		// Only EVENT-scope variables go into the row, since saveSessionVariables stores the
		// SESSION ones. A null list gives an empty JSON array.
		List<AnalyticsVariable> eventVariables = new ArrayList<AnalyticsVariable>();
		if (event.getAnalyticsVariables() != null) {
			for (AnalyticsVariable variable : event.getAnalyticsVariables()) {
				if (variable.getScope() == VariableScope.EVENT) {
					eventVariables.add(variable);
				}
			}
		}
		ContentValues values = new ContentValues();
		try {
			// Serialised before anything is written, so a JSON failure returns false without
			// creating the session or the event.
			values.put("variables", JacksonUtils.getDefaultMapper().writeValueAsString(eventVariables));
		} catch (JsonProcessingException e) {
			ArtisanDebug.e("Event variables could not be written", e);
			return false;
		}
		// Records the event's session if needed and links the row to its key; the session must be
		// non-null.
		values.put("session_key", sessionKey(event.getSession()).get());
		values.put("type", event.getType());
		values.put("category", event.getCategory());
		values.put("action", event.getAction());
		values.put("label", event.getLabel());
		values.put("control", event.getControl());
		values.put("control_event", event.getControlEvent());
		values.put("location", event.getLocation());
		values.put("timestamp", event.getTimeStamp());
		// Stores the enum's name, or SQL NULL when no experiment is set.
		values.put("experiment_type", event.getExperimentType() == null ? null : event.getExperimentType().name());
		values.put("experiment_id", event.getExperimentId());
		// insert returns -1 on failure, so false means no event row was added.
		return getWritableDatabase().insert("events", null, values) != -1;
	}
}
