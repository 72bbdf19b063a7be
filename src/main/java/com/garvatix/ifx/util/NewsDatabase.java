/*
 * Stores news story ids in an SQLite database with two tables: tblNews holds bare ids with the
 * time they were added, and tblNewsPinned holds the id, publish time, headline and body text of
 * pinned stories. A single instance is created through obtain. Its constructor deletes tblNews
 * rows older than two weeks and starts a one-time background move of matching ids from the default
 * shared preferences into tblNews. The insert, contains and delete calls check for an existing id
 * first, alongside the UNIQUE constraint on nId in both tables.
 */
package com.garvatix.ifx.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.garvatix.ciapi.core.dto.NewsDTO;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NewsDatabase extends SQLiteOpenHelper {

    public final static String TAG = "NewsDatabase";

    private static final String DB_NAME = "cyi";
    private static final String TABLE_NEWS = "tblNews";
    private static final String TABLE_NEWS_PINNED = "tblNewsPinned";

    private static final String KEY_ID = "id";
    private static final String KEY_NEWS_ID = "nId";
    private static final String KEY_TIME = "time";

    private static final String KEY_HEADER = "nHeader";
    private static final String KEY_TEXT = "nText";

    private static final int DB_VERSION = 2;

    /**
     * Fourteen days in milliseconds (1,209,600,000); cleanup deletes tblNews rows whose time is at
     * or before now minus this value.
     */
    private static final long CLEANUP_TIME_DIFF = 14L * 24L * 60L * 60L * 1000L; // two weeks

    /**
     * During migration, preference keys that contain this text are treated as story ids.
     */
    private static final String NEWS_ID_PATTERN = "urn:newsml:reuters.com";

    private static final String CREATE = "create table " + TABLE_NEWS + "(" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            KEY_NEWS_ID + " TEXT NOT NULL, " +
            KEY_TIME + " INTEGER, " +
            "UNIQUE(" + KEY_NEWS_ID + "));";

    private static final String CREATE_PINNED = "create table " + TABLE_NEWS_PINNED + "(" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            KEY_NEWS_ID + " TEXT NOT NULL, " +
            KEY_TIME + " INTEGER, " +
            KEY_HEADER + " TEXT NOT NULL, " +
            KEY_TEXT + " TEXT, " +
            "UNIQUE(" + KEY_NEWS_ID + "));";

    private static final String CONTAINS = KEY_NEWS_ID + "=?";

    /**
     * Positional insert used by migrate: NULL lets AUTOINCREMENT assign the id, then the story id
     * and time are bound in column order.
     */
    private static final String BULK_INSERT = "INSERT INTO " + TABLE_NEWS + " VALUES (NULL,?,?);";

    private static volatile NewsDatabase instance;

    /**
     * Returns null until obtain has built the instance.
     */
    public static synchronized NewsDatabase getInstance() {
        return instance;
    }

    public static synchronized NewsDatabase obtain(final Context context) {
        if (instance != null) {
            return instance;
        }
        instance = new NewsDatabase(context);
        return instance;
    }

    /**
     * Runs cleanup and then migrate on every construction; cleanup opens a writable database,
     * which triggers onCreate or onUpgrade before the delete.
     */
    private NewsDatabase(final Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        NewsDatabase.instance = this;
        cleanup();
        migrate(context);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        db.execSQL(CREATE);
        db.execSQL(CREATE_PINNED);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Only the step from version 1 to 2 is handled: it adds the pinned table and keeps
        // existing tblNews rows; any other version pair changes nothing.
        if (oldVersion == 1 && newVersion == 2) {
            db.execSQL(CREATE_PINNED);
        }
    }

    public boolean contains(final NewsDTO news) {
        return news != null && news.getStoryId() != null && contains(news.getStoryId());
    }

    public boolean contains(final String string) {
        final SQLiteDatabase db = getReadableDatabase();
        final String[] columns = {KEY_NEWS_ID};
        final String selectionArgs[] = {string};
        // Matches the id exactly; only the row count is used.
        final Cursor cursor = db.query(TABLE_NEWS, columns, CONTAINS, selectionArgs, null, null, null);
        if (cursor != null) {
            try {
                return cursor.getCount() > 0;
            } finally {
                cursor.close();
            }
        }
        return false;
    }

    public boolean containsInPinned(final NewsDTO news) {
        return news != null && news.getStoryId() != null && containsInPinned(news.getStoryId());
    }

    public boolean containsInPinned(final String string) {
        final SQLiteDatabase db = getReadableDatabase();
        final String[] columns = {KEY_NEWS_ID};
        final String selectionArgs[] = {string};
        final Cursor cursor = db.query(TABLE_NEWS_PINNED, columns, CONTAINS, selectionArgs, null, null, null);
        if (cursor != null) {
            try {
                return cursor.getCount() > 0;
            } finally {
                cursor.close();
            }
        }
        return false;
    }

    public boolean insert(final NewsDTO news) {
        return news != null && news.getStoryId() != null && insert(news.getStoryId());
    }

    public boolean insert(final String string) {
        boolean isInserted = false;
        // An id already present returns false without changing its stored time, so cleanup still
        // counts from the first insert.
        if (contains(string)) {
            return isInserted;
        }

        final ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_NEWS_ID, string);
        contentValues.put(KEY_TIME, System.currentTimeMillis());

        final SQLiteDatabase db = getWritableDatabase();
        // SQLiteDatabase.insert returns -1 on failure, for example a constraint clash.
        isInserted = db.insert(TABLE_NEWS, null, contentValues) != -1L;
        return isInserted;
    }

    public boolean insertOrUpdateInPinned(final NewsDTO news, final String text) {
        if (news != null && news.getStoryId() != null) {
            try {
                final ContentValues contentValues = new ContentValues();
                contentValues.put(KEY_NEWS_ID, news.getStoryId());
                // The stored time is the story's publish date, not the pin time; a null publish
                // date throws here, and the catch turns that into false.
                contentValues.put(KEY_TIME, news.getPublishDate().getTimeInMillis());
                contentValues.put(KEY_HEADER, news.getHeadline());
                contentValues.put(KEY_TEXT, text);
                // Inserts a new id and otherwise updates; the update reports success only when
                // exactly one row changes, which is the most UNIQUE(nId) allows.
                if (!containsInPinned(news.getStoryId())) {
                    return getWritableDatabase().insert(TABLE_NEWS_PINNED, null, contentValues) != -1;
                } else {
                    return getWritableDatabase().update(TABLE_NEWS_PINNED, contentValues, KEY_NEWS_ID + "=?",
                            new String[]{news.getStoryId()}) == 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public boolean deletePinned(final NewsDTO news) {
        return news != null && news.getStoryId() != null && deletePinned(news.getStoryId());
    }

    public boolean deletePinned(final String string) {
        // Returns false when the id is not pinned; the delete row count is never -1, so an id that
        // was found gives true.
        if (containsInPinned(string)) {
            return getWritableDatabase().delete(TABLE_NEWS_PINNED, KEY_NEWS_ID + "=?", new String[]{string}) != -1;
        }
        return false;
    }

    public List<NewsDTO> listPinned() {
        // Body text is not read here; fetch it per story with getNewsTextFromPinned. No ORDER BY
        // is given, so rows come back in SQLite's own order.
        final Cursor cursor = getReadableDatabase().query(TABLE_NEWS_PINNED, new String[]{KEY_NEWS_ID, KEY_HEADER, KEY_TIME},
                null, null, null, null, null);

        List<NewsDTO> newsList = new ArrayList<NewsDTO>(10);
        if (cursor != null) {
            try {
                final int idIndex = cursor.getColumnIndex(KEY_NEWS_ID);
                final int headerIndex = cursor.getColumnIndex(KEY_HEADER);
                final int timeIndex = cursor.getColumnIndex(KEY_TIME);
                NewsDTO news;
                while (cursor.moveToNext()) {
                    news = new NewsDTO();
                    news.setStoryId(cursor.getString(idIndex));
                    news.setHeadline(cursor.getString(headerIndex));
                    Calendar calendar = GregorianCalendar.getInstance();
                    // Rebuilds the publish date from the stored milliseconds in the device's
                    // default time zone.
                    calendar.setTimeInMillis(cursor.getLong(timeIndex));
                    news.setPublishDate(calendar);
                    newsList.add(news);
                }
            } finally {
                cursor.close();
            }
        }
        return newsList;
    }

    /**
     * Returns an empty string when the id is not pinned; a pinned story saved with null text
     * returns null instead.
     */
    public String getNewsTextFromPinned(final String storyId) {
        if (containsInPinned(storyId)) {
            final Cursor cursor = getReadableDatabase().query(TABLE_NEWS_PINNED, new String[]{KEY_TEXT},
                    KEY_NEWS_ID + "=?", new String[]{storyId}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        return cursor.getString(cursor.getColumnIndex(KEY_TEXT));
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return "";
    }

    private int cleanup() {
        final SQLiteDatabase db = getWritableDatabase();
        // The cutoff is passed as a bound string; for example, with now at 2,000,000,000,000, rows
        // with a time up to 1,998,790,400,000 are deleted.
        final String timeToDelete = String.valueOf(System.currentTimeMillis() - CLEANUP_TIME_DIFF);

        final String where = KEY_TIME + "<=?";
        final String[] whereArgs = new String[]{timeToDelete};
        return db.delete(TABLE_NEWS, where, whereArgs);
    }

    private Thread mMigrateThread;

    /**
     * Moves news ids stored in the default preferences into the news table, once.
     */
    private void migrate(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The done flag is written before the thread runs, so migration is attempted only once per
        // install, even if the thread later fails.
        if (!preferences.getBoolean("preference_is_news_migrated", false)) {
            preferences.edit().putBoolean("preference_is_news_migrated", true).apply();
            // Prevents a second thread on this instance while one is running; run resets this
            // field when it finishes.
            if (mMigrateThread == null) {
                mMigrateThread = new Thread() {

                    @SuppressWarnings("ConstantConditions")
                    @Override
                    public void run() {
                        super.run();
                        final SQLiteDatabase db = getWritableDatabase();
                        final Map<String, ?> all = preferences.getAll();
                        String key;
                        SharedPreferences.Editor editor = null;
                        SQLiteStatement stmt = null;
                        // One pass over every preference: story-id keys are copied into tblNews
                        // and removed, all-digit keys holding a Boolean are removed without
                        // copying, and other keys are left alone.
                        for (Iterator<String> iterator = all.keySet().iterator(); iterator.hasNext(); ) {
                            key = iterator.next();
                            if (key.contains(NEWS_ID_PATTERN)) {
                                // The statement, transaction and editor are opened lazily on the
                                // first story-id key, so with no matching keys the database is not
                                // touched.
                                if (stmt == null) {
                                    if (editor == null) {
                                        editor = preferences.edit();
                                    }
                                    stmt = db.compileStatement(BULK_INSERT);
                                    db.beginTransaction();
                                }

                                stmt.clearBindings();
                                stmt.bindString(1, key);
                                // Each migrated id gets the migration time, so cleanup removes it
                                // two weeks after this run.
                                stmt.bindLong(2, System.currentTimeMillis());
                                try {
                                    stmt.execute();
                                } catch (RuntimeException e) {
                                    stmt.close();
                                    db.endTransaction();
                                    throw e;
                                }
                                editor.remove(key);
                            } else if (TextUtils.isDigitsOnly(key) && all.get(key) instanceof Boolean) {
                                if (editor == null) {
                                    editor = preferences.edit();
                                }
                                editor.remove(key);
                            }
                        }
                        // The commit happens before the editor is applied, so keys leave
                        // preferences only after their rows are stored.
                        if (stmt != null) {
                            db.setTransactionSuccessful();
                            db.endTransaction();
                            stmt.close();
                        }
                        if (editor != null) {
                            editor.apply();
                        }
                        mMigrateThread = null;
                    }
                };
                mMigrateThread.start();
            }
        }
    }
}
