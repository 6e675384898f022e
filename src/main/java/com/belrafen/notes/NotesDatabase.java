/*
 * Stores the app's SQLite data in five tables: folders (Cats), notes, per-folder tag counters,
 * mosaic layout factors loaded from an asset, and UriPermissions rows that record which note or
 * folder uses a content uri. Table definitions are built from the parallel name and type arrays,
 * and onUpgrade adds columns step by step for older databases. Reads map cursor rows to Folder,
 * Note or FileEntry objects; writes keep derived data in step, such as folder numTotal counts, tag
 * num counts, subfolder id lists up the ancestor chain and persistable uri grants. State is shared
 * through one helper instance, its database field and AppPreferences flags, including the query
 * getNotes saves for getNoteAt.
 */
package com.belrafen.notes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.util.SparseArray;

import com.belrafen.notes.model.FileEntry;
import com.belrafen.notes.model.Folder;
import com.belrafen.notes.model.MediaRecord;
import com.belrafen.notes.model.MediaSpec;
import com.belrafen.notes.model.Note;
import com.belrafen.notes.utils.AppPreferences;
import com.belrafen.notes.utils.FolderCache;
import com.belrafen.notes.utils.MediaHelper;
import com.belrafen.notes.utils.MediaUtils;
import com.belrafen.notes.utils.NoteUtils;
import com.belrafen.notes.utils.QueryBuilder;
import com.belrafen.notes.utils.StorageHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotesDatabase extends SQLiteOpenHelper {

    /**
     * Names pair with catsColumnTypes by index, so both arrays must keep the same length and
     * order; exportBackupRows also reads a query on these columns by position, indices 0 to 12.
     */
    private final String[] catsColumns = new String[]{ "_id", "name", "colorId", "numTotal", "iconName",
            "imgPath", "mediaType", "lastUsed", "initials", "bgColorId", "parentId", "subfoldersIds",
            "isPrivate", "mediaName" };
    /**
     * Each type carries the comma that separates it from the next column; the last entry has none
     * because onCreate closes the Cats definition right after it.
     */
    private final String[] catsColumnTypes = new String[]{ " INTEGER PRIMARY KEY AUTOINCREMENT, ",
            " TEXT NOT NULL, ", " INTEGER, ", " INTEGER DEFAULT 0, ", " TEXT,", " TEXT,", " INTEGER, ",
            " INTEGER, ", " TEXT,", " INTEGER, ", " INTEGER, ", " TEXT, ", " INTEGER, ", " TEXT " };

    /**
     * Pairs with noteColumnTypes by index; exportBackupRows reads columns by these positions,
     * writing a fixed "0" for index 5 and skipping indices 0 and 17.
     */
    private final String[] noteColumns = new String[]{ "_id", "dateModified", "datetimeModified", "title",
            "text", "priority", "_idCat", "tags", "imgPath", "mediaType", "private", "sortTitle",
            "mosaicLayout", "star", "titleStyle", "textStyle", "trashed", "pos", "separator", "mediaNames" };
    /**
     * Unlike the Cats types, the last entry ends with a comma because onCreate appends a FOREIGN
     * KEY clause after the final column.
     */
    private final String[] noteColumnTypes = new String[]{ " INTEGER PRIMARY KEY AUTOINCREMENT, ",
            " INTEGER, ", " INTEGER, ", " TEXT, ", " TEXT, ", " INTEGER DEFAULT 0, ", " INTEGER, ", " TEXT, ",
            " TEXT, ", " INTEGER,", " INTEGER DEFAULT 0, ", " TEXT, ", " TEXT, ", " INTEGER, ", " TEXT, ",
            " TEXT, ", " INTEGER, ", " INTEGER, ", " TEXT, ", " TEXT, " };

    /**
     * One row per tag name and folder; num counts how many notes in that folder currently use the
     * tag, raised by addTag and addTagRef and lowered by removeTag.
     */
    private final String[] tagColumns = new String[]{ "_id", "_idCat", "name", "num" };
    private final String[] tagColumnTypes = new String[]{ " INTEGER PRIMARY KEY AUTOINCREMENT, ",
            " INTEGER, ", " TEXT NOT NULL, ", " INTEGER DEFAULT 0, " };

    /**
     * Selecting only n.* keeps the Cats columns out of the joined result, so getNotes hands Note
     * the same columns as a plain Note query.
     */
    private final String[] noteAllColumns = new String[]{ "n.*" };

    /**
     * Filled by importMosaics from asset lines in columns 1 to 5; factor and bigFactor are TEXT
     * and getMosaicFactors parses them to floats.
     */
    private final String[] mosaicColumns = new String[]{ "_id", "numPics", "layout", "imgNumber", "factor",
            "bigFactor" };
    private final String[] mosaicColumnTypes = new String[]{ " INTEGER PRIMARY KEY AUTOINCREMENT, ",
            " INTEGER, ", " TEXT, ", " INTEGER, ", " TEXT, ", " TEXT " };

    /**
     * Each row is one reference to a uri: noteId holds a note id or a folder id, and tableId holds
     * the kind value that deleteUriPermission matches. The number of rows for a uri acts as its
     * reference count.
     */
    private final String[] uriColumns = new String[]{ "_id", "uri", "noteId", "type", "tableId" };
    private final String[] uriColumnTypes = new String[]{ " INTEGER PRIMARY KEY AUTOINCREMENT, ",
            " TEXT, ", " INTEGER, ", " INTEGER, ", " INTEGER " };

    private final String[] countColumn = new String[]{ "COUNT(*)" };
    private final String[] idColumn = new String[]{ "_id" };
    private final String[] tagIdColumns = new String[]{ "_id", "num" };
    private final String[] nameColumn = new String[]{ "name" };
    private final String[] noteSearchColumns = new String[]{ "datetimeModified", "title", "text", "_idCat",
            "tags", "imgPath", "private", "star" };
    /**
     * A single element holding two column names, so the query returns two columns: imgPath at
     * index 0 and mediaType at index 1, as getMediaCountSummary reads them.
     */
    private final String[] mediaColumns = new String[]{ "imgPath, mediaType" };
    private final String[] idTitleColumns = new String[]{ "_id", "title" };
    private final String[] factorColumn = new String[]{ "factor" };
    private final String[] bigFactorColumn = new String[]{ "bigFactor" };

    private final String[] uriNoteJoinColumns = new String[]{ "u.*", "n.title" };
    private final String[] uriCatJoinColumns = new String[]{ "u.*", "c.name" };

    /**
     * One element naming four columns; getMediaBeans and getFolderMediaBeans read them by index 0
     * to 3 as id, paths, types and names.
     */
    private final String[] noteCatMediaColumns = new String[]{ "n._id, n.imgPath, n.mediaType, n.mediaNames" };

    private Context appContext;
    /**
     * Nearly every method reassigns this field with getReadableDatabase or getWritableDatabase
     * before use; moveNotesToCategory and setNotesColumnValue instead use whatever handle the
     * caller or an earlier call left here.
     */
    private SQLiteDatabase database = null;
    /**
     * Single shared helper, so all callers use one SQLiteOpenHelper and one underlying connection.
     */
    private static NotesDatabase instance;

    private NotesDatabase(Context context) {
        // The version passed here must equal the newest step in onUpgrade; raising it without
        // adding a matching branch leaves existing databases on the old columns.
        super(context, "basicnotes.db", null, 11);
        appContext = context.getApplicationContext();
    }

    public static synchronized NotesDatabase getInstance(Context context) {
        // Synchronized so two threads cannot both create an instance; the application context is
        // kept so no activity is held for the process lifetime.
        if (instance == null) instance = new NotesDatabase(context.getApplicationContext());
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each statement is the table name followed by every name plus type pair; for example the
        // first two Cats pairs give "_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, ".
        String CreateQuery1 = "CREATE TABLE Cats ( ";
        for (int i = 0; i < catsColumns.length; i++) {
            CreateQuery1 += catsColumns[i] + catsColumnTypes[i];
        }
        CreateQuery1 += ");";
        db.execSQL(CreateQuery1);

        String CreateQuery2 = "CREATE TABLE Note ( ";
        for (int i = 0; i < noteColumns.length; i++) {
            CreateQuery2 += noteColumns[i] + noteColumnTypes[i];
        }
        // The trailing comma of the last Note type lets this clause follow directly, tying _idCat
        // to the Cats primary key.
        CreateQuery2 += " FOREIGN KEY (_idCat) REFERENCES Cats (" + catsColumns[0] + "));";
        db.execSQL(CreateQuery2);

        String TagsQuery = "CREATE TABLE Tags ( ";
        for (int i = 0; i < tagColumns.length; i++) TagsQuery += tagColumns[i] + tagColumnTypes[i];
        // Same pattern as Note: the last Tags type ends with a comma so the foreign key clause can
        // follow.
        TagsQuery += " FOREIGN KEY (_idCat) REFERENCES Cats (" + catsColumns[0] + "));";
        db.execSQL(TagsQuery);

        String MosaicsQuery = "CREATE TABLE Mosaics ( ";
        for (int i = 0; i < mosaicColumns.length; i++) MosaicsQuery += mosaicColumns[i]
                + mosaicColumnTypes[i];
        MosaicsQuery += ");";
        db.execSQL(MosaicsQuery);

        String UrisQuery = "CREATE TABLE UriPermissions ( ";
        for (int i = 0; i < uriColumns.length; i++) {
            UrisQuery += uriColumns[i] + uriColumnTypes[i];
        }
        UrisQuery += ");";
        db.execSQL(UrisQuery);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // Runs on every open, so the connection always uses the rollback journal rather than
        // write-ahead logging.
        db.disableWriteAheadLogging();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Record whether this run created Mosaics or UriPermissions from scratch; those tables are
        // built from the current arrays and already contain columns that later steps would
        // otherwise add.
        boolean createMosaics = false, createAttachments = false;

        // Steps are cumulative: a database at version 3 runs every branch from 4 to 11 in order,
        // each adding its columns and filling existing rows.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE Note ADD COLUMN mediaType INTEGER;");
            db.execSQL("ALTER TABLE Note ADD COLUMN private INTEGER DEFAULT 0;");
            // Existing rows get 0 explicitly, since the column default applies to later inserts.
            db.execSQL("UPDATE Note SET private = 0;");
        }

        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE Note ADD COLUMN sortTitle TEXT;");
        }

        if (oldVersion < 4) {
            db.execSQL("ALTER TABLE Note ADD COLUMN mosaicLayout TEXT;");
            String MosaicsQuery = "CREATE TABLE Mosaics ( ";
            for (int i = 0; i < mosaicColumns.length; i++) MosaicsQuery += mosaicColumns[i]
                    + mosaicColumnTypes[i];
            MosaicsQuery += ");";
            db.execSQL(MosaicsQuery);
            // importMosaics sets this flag back to false only after a successful import.
            AppPreferences.firstInstall = true;
            createMosaics = true;
        }

        if (oldVersion < 5) {
            db.execSQL("ALTER TABLE Note ADD COLUMN star INTEGER;");
            ContentValues cv = new ContentValues();
            cv.put("star", 0);
            // The empty where clause makes the update apply to every note row.
            db.update("Note", cv, "", null);
        }

        if (oldVersion < 6) {
            db.execSQL("ALTER TABLE Note ADD COLUMN titleStyle TEXT;");
            db.execSQL("ALTER TABLE Note ADD COLUMN textStyle TEXT;");
            db.execSQL("UPDATE Note SET titleStyle = ''");
            db.execSQL("UPDATE Note SET textStyle = ''");
        }

        if (oldVersion < 7) {
            String UrisQuery = "CREATE TABLE UriPermissions ( ";
            for (int i = 0; i < uriColumns.length; i++) {
                UrisQuery += uriColumns[i] + uriColumnTypes[i];
            }
            UrisQuery += ");";
            db.execSQL(UrisQuery);
            createAttachments = true;
        }

        if (oldVersion < 8) {
            db.execSQL("ALTER TABLE Cats ADD COLUMN iconName TEXT;");
            db.execSQL("ALTER TABLE Cats ADD COLUMN imgPath TEXT;");
            db.execSQL("ALTER TABLE Cats ADD COLUMN mediaType INTEGER;");
            db.execSQL("ALTER TABLE Cats ADD COLUMN lastUsed INTEGER;");
            db.execSQL("UPDATE Cats SET iconName = ''");
            db.execSQL("UPDATE Cats SET imgPath = ''");
            db.execSQL("UPDATE Cats SET mediaType = -1");
            // Every existing folder receives the same fixed lastUsed value, so older folders start
            // out equal in any ordering by that column.
            db.execSQL("UPDATE Cats SET lastUsed = 202001131730");

            db.execSQL("ALTER TABLE Note ADD COLUMN trashed INTEGER;");
            db.execSQL("UPDATE Note SET trashed = 0");

            // Skipped when Mosaics was created in this same run at step 4, because that CREATE
            // already included bigFactor from mosaicColumns and adding it again would fail as a
            // duplicate column.
            if (!createMosaics) {
                db.execSQL("ALTER TABLE Mosaics ADD COLUMN bigFactor TEXT;");
            }
            // Same reasoning for UriPermissions created at step 7: tableId is already present, and
            // rows created there need no backfill.
            if (!createAttachments) {
                db.execSQL("ALTER TABLE UriPermissions ADD COLUMN tableId INTEGER;");
                db.execSQL("UPDATE UriPermissions SET tableId = 0");
            }
        }

        if (oldVersion < 9) {
            db.execSQL("ALTER TABLE Cats ADD COLUMN initials TEXT;");
            db.execSQL("ALTER TABLE Cats ADD COLUMN bgColorId INTEGER;");
            db.execSQL("ALTER TABLE Cats ADD COLUMN parentId INTEGER;");
            db.execSQL("ALTER TABLE Cats ADD COLUMN subfoldersIds TEXT;");
            db.execSQL("ALTER TABLE Cats ADD COLUMN isPrivate INTEGER;");
            db.execSQL("UPDATE Cats SET initials = ''");
            db.execSQL("UPDATE Cats SET bgColorId = -1");
            db.execSQL("UPDATE Cats SET parentId = -1");
            db.execSQL("UPDATE Cats SET subfoldersIds = ''");
            db.execSQL("UPDATE Cats SET isPrivate = 0");
            db.execSQL("ALTER TABLE Note ADD COLUMN pos INTEGER;");
            // Existing notes take their own id as position, which keeps their creation order;
            // insertNote gives new notes the same rule.
            db.execSQL("UPDATE Note SET pos = _id");
        }

        if (oldVersion < 10) {
            db.execSQL("ALTER TABLE Note ADD COLUMN separator TEXT;");
            db.execSQL("UPDATE Note SET separator = ''");
        }

        if (oldVersion < 11) {
            db.execSQL("ALTER TABLE Cats ADD COLUMN mediaName TEXT;");
            db.execSQL("ALTER TABLE Note ADD COLUMN mediaNames TEXT;");
            db.execSQL("UPDATE Cats SET mediaName = ''");
            db.execSQL("UPDATE Note SET mediaNames = ''");
        }
    }

    /**
     * Drops and recreates every table. clearUriPermissions must run while UriPermissions still
     * exists, because it reads the stored uris to release their grants before the table is
     * dropped.
     */
    public void resetDatabase(Context context) {
        database = getWritableDatabase();
        database.execSQL("DROP TABLE Tags");
        database.execSQL("DROP TABLE Note");
        database.execSQL("DROP TABLE Cats");
        database.execSQL("DROP TABLE Mosaics");
        clearUriPermissions(context, true);
        database.execSQL("DROP TABLE UriPermissions");
        onCreate(database);
        // onCreate has just made an empty Mosaics table, so the import does not need to drop it
        // again.
        importMosaics(context, false);
    }

    /**
     * Each filter string becomes its own where clause on Cats, in list order; a null or empty list
     * reads every folder.
     */
    private Cursor queryCategories(List<String> filters, String orderBy) {
        database = getReadableDatabase();
        QueryBuilder sql = new QueryBuilder(catsColumns, "Cats");

        if (filters != null && !filters.isEmpty()) {
            for (String clause : filters) sql.where(clause);
        }
        sql.orderBy(orderBy);
        return database.rawQuery(sql.build(), null);
    }

    public List<Folder> getCategories(List<String> querySelections, String orderString) {
        List<Folder> catsList = new ArrayList<>();
        // Without an explicit order, folders with the most notes come first and ties keep creation
        // order by _id.
        Cursor c = queryCategories(querySelections, orderString == null ? "numTotal DESC, _id ASC" : orderString);

        c.moveToFirst();
        while (!c.isAfterLast()) {
            catsList.add(new Folder(c));
            c.moveToNext();
        }
        c.close();
        return catsList;
    }

    /**
     * Returns notes whose folder row exists, because of the inner join with Cats. A null selection
     * list is treated as empty, and empty clause strings are skipped so callers can pass
     * placeholders.
     */
    List<Note> getNotes(List<String> querySelections, int limit, int offset) {
        List<Note> notesList = new ArrayList<>();
        QueryBuilder sql = new QueryBuilder(noteAllColumns, "Note n INNER JOIN Cats c on n._idCat = c._id");

        for (String clause : querySelections == null ? new ArrayList<String>() : querySelections) {
            if (!clause.isEmpty()) sql.where(clause);
        }
        sql.orderBy(AppPreferences.getOrderByValue());
        // The query is copied before limit and offset are applied, so getNoteAt later pages
        // through the full result rather than one page of it.
        if (AppPreferences.noteNavigation) AppPreferences.sessionState = new QueryBuilder(sql);
        // A limit of zero or below reads every matching row and ignores offset, which is how
        // hidePrivateItems and deleteTrashedNotes get every note.
        if (limit > 0) {
            sql.limit(limit);
            sql.offset(offset);
        }

        database = getReadableDatabase();
        try {
            Cursor c = database.rawQuery(sql.build(), null);
            c.moveToFirst();
            while (!c.isAfterLast()) {
                notesList.add(new Note(c));
                c.moveToNext();
            }
            c.close();
        } catch (SQLiteException sqle) {
            sqle.printStackTrace();
        }
        return notesList;
    }

    /**
     * Reads one note from the list last saved by getNotes and reports whether another note follows
     * it; returns null when no query was saved or position is past the end.
     */
    Note getNoteAt(int position) {
        Note note = null;
        QueryBuilder sql = AppPreferences.sessionState;

        if (sql != null) {
            // Works on a copy so the saved query keeps no limit or offset for the next call.
            sql = new QueryBuilder(sql);
            // The offset starts at the requested row and the limit always allows at least one
            // more: position 0 uses limit 2, position 4 uses limit 5 with offset 4, returning rows
            // 4 to 8 at most.
            if (position == 0) {
                sql.limit(2);
            } else {
                sql.limit(position + 1);
            }
            sql.offset(position);
        } else return null;

        database = getReadableDatabase();
        Cursor c = database.rawQuery(sql.build(), null);
        c.moveToFirst();
        if (!c.isAfterLast()) {
            note = new Note(c);
            c.moveToNext();
            // After stepping past the first row, the selected flag is true only when a second row
            // exists.
            note.setSelected(!c.isAfterLast());
        }
        c.close();
        return note;
    }

    public Note getNote(long noteId) {
        Note note = null;

        // Negative ids return null without querying, so callers can pass an unsaved note's id.
        if (noteId >= 0) {
            QueryBuilder sql = new QueryBuilder(noteColumns, "Note");
            sql.where("_id = " + noteId);
            database = getReadableDatabase();
            Cursor c = database.rawQuery(sql.build(), null);
            c.moveToFirst();
            if (!c.isAfterLast()) note = new Note(c);
            c.close();
        }
        return note;
    }

    public long getLastNoteId() {
        database = getReadableDatabase();
        QueryBuilder sql = new QueryBuilder(idColumn, "Note");
        sql.orderBy("_id DESC");
        sql.limit(1);
        Cursor c = database.rawQuery(sql.build(), null);
        c.moveToFirst();
        // Returns 0 when the table is empty, otherwise the highest _id.
        long lastId = !c.isAfterLast() ? c.getLong(0) : 0L;
        c.close();
        return lastId;
    }

    /**
     * Keys are note ids and values their new pos. All updates share one transaction, so an
     * exception leaves every pos unchanged rather than half the list updated.
     */
    synchronized void updateNotePositions(Map<Long, Long> notesMap) {
        database = getWritableDatabase();
        try {
            database.beginTransaction();

            for (Long noteId : notesMap.keySet()) {
                ContentValues cv = new ContentValues(1);
                cv.put("pos", notesMap.get(noteId));
                database.update("Note", cv, "_id = ?", new String[]{String.valueOf(noteId)});
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Inserts the note when no row has its id; otherwise rewrites every column, then brings folder
     * counts, tag counts and uri permission rows in line with the difference between the stored
     * row and the new note.
     */
    synchronized void updateNote(Context context, Note note) {
        Note oldNote = getNote(note.getRowId());

        if (oldNote == null) {
            insertNote(note);
        } else {
            database = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("dateModified", note.getStartKeyValue());
            cv.put("datetimeModified", note.getEndKeyValue());
            cv.put("title", note.getTitle());
            cv.put("text", note.getLinesJoined());
            cv.put("_idCat", note.getFolderId());
            cv.put("tags", note.getTagsRaw());
            String uriString = note.getUriListsSerialized();
            cv.put("imgPath", uriString);
            cv.put("mediaType", note.getMediaTypesSerialized());
            cv.put("private", note.getLockedValue());
            cv.put("sortTitle", note.getTitleKey());
            cv.put("mosaicLayout", note.getMosaicCodesSerialized());
            cv.put("star", note.getPinnedValue());
            cv.put("titleStyle", note.getTitleStyle());
            cv.put("textStyle", note.getTextStylesJoined());
            cv.put("trashed", note.getArchivedValue());
            cv.put("pos", note.getSortOrder());
            cv.put("separator", note.getSeparatorsJoined());

            // Media names need content lookups, so they are recomputed only when the stored row
            // has none but the note now has entries, or the serialized uri lists differ; otherwise
            // the stored names are copied back unchanged.
            if  ((!oldNote.hasRawMediaNames() && note.hasEntries()) || !uriString.equals(oldNote.getUriListsSerialized())) {
                // When the stored row already has names, the old note is passed along so names for
                // unchanged entries can come from it.
                if (oldNote.hasRawMediaNames()) cv.put("mediaNames", note.resolveMediaNames(context, oldNote));
                else cv.put("mediaNames", note.resolveMediaNames(context));
            } else cv.put("mediaNames", oldNote.getRawMediaNames());
            database.update("Note", cv, "_id = ?", new String[]{ "" + note.getRowId()});
            List<String> oldList = new ArrayList<>(oldNote.getTagNames());
            List<String> newList = new ArrayList<>(note.getTagNames());

            // A folder change moves one count from the old folder to the new one, stamps the new
            // folder's lastUsed, and moves every tag's count to the new folder.
            if (oldNote.getFolderId() != note.getFolderId()) {
                String query = "UPDATE Cats SET numTotal = numTotal - 1 WHERE _id = "
                        + oldNote.getFolderId() + ";";
                database.execSQL(query);
                for (String tag : oldList) removeTag(oldNote.getFolderId(), tag);

                query = "UPDATE Cats SET numTotal = numTotal + 1, lastUsed = "
                        + NoteUtils.toTimestampKey(0L, true) + " WHERE _id = " + note.getFolderId() + ";";
                database.execSQL(query);
                for (String tag : newList) addTag(note.getFolderId(), tag);
            }
            // Null tag strings are set to empty on both notes so the comparison below cannot throw
            // and null equals empty.
            if (oldNote.getTagsRaw() == null) oldNote.setTagsRaw("");
            if (note.getTagsRaw() == null) note.setTagsRaw("");

            // Only tags that actually changed adjust counts: names present in both lists are
            // removed from both first. For old "a|b" and new "b|c", b is dropped, a is decremented
            // and c is incremented.
            if (!oldNote.getTagsRaw().equals(note.getTagsRaw())) {
                List<String> sameList = new ArrayList<>();
                for (String attName : newList) {
                    if (oldList.contains(attName)) {
                        sameList.add(attName);
                    }
                }
                for (String sameName : sameList) {
                    oldList.remove(sameName);
                    newList.remove(sameName);
                }
                for (String tag : oldList) removeTag(oldNote.getFolderId(), tag);
                for (String tag : newList) addTag(note.getFolderId(), tag);
            }

            // Persistable uri grants exist from KitKat on. Each uri only in the old note loses one
            // UriPermissions row for this note; its grant is released only when no row for that
            // uri remains for any note or folder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                List<String> oldUris = oldNote.getContentUris();
                List<String> uris = note.getContentUris();

                for (String uriStr : oldUris) {
                    if (uris.contains(uriStr)) {
                        uris.remove(uriStr);
                    } else {
                        deleteUriPermission(uriStr, MediaRecord.counter, note.getRowId());
                        if (isUriUnused(uriStr)) {
                            try {
                                context.getContentResolver()
                                        .releasePersistableUriPermission(Uri.parse(uriStr), 3);
                            } catch (SecurityException ignore) {}
                        }
                    }
                }
            }
        }
    }

    // Removes the folder id from the subfolder lists of the parent and of all its ancestors
    private Map<Integer, String> collectSubfolderIds(Map<Integer, String> entries, int parentId, int targetId) {
        // Walks up from parentId through each ancestor until a parent id of -1, removing targetId
        // from each folder's list and recording each folder's new list string under its id.
        // Entries already in the map for the same id are replaced.
        Folder folder = FolderCache.getFolder(parentId);
        folder.removeSubfolderId(targetId);
        entries.put(parentId, folder.getSubfolderIdsKey());
        if (folder.getParentId() > -1) collectSubfolderIds(entries, folder.getParentId(), targetId);
        return entries;
    }

    // Adds the folder id to the subfolder lists of the parent and of all its ancestors
    private Map<Integer, String> collectSubfolderIdsAfterMove(Map<Integer, String> entries, int parentId, int targetId) {
        // Same walk as collectSubfolderIds but adding targetId. For a new folder 9 under 7, whose
        // parent is 3 at the top, the map gets updated lists for 7, 3 and 3's parent chain ending
        // at -1, so keys 7 and 3.
        Folder folder = FolderCache.getFolder(parentId);
        folder.addSubfolderId(targetId);
        entries.put(parentId, folder.getSubfolderIdsKey());
        return folder.getParentId() > -1
                ? collectSubfolderIdsAfterMove(entries, folder.getParentId(), targetId) : entries;
    }

    /**
     * Deletes the row, then undoes what insertNote counted: one fewer note in its folder, one
     * fewer use per tag, and one fewer UriPermissions row per content uri. A null note is ignored.
     */
    synchronized void deleteNote(Context context, Note note) {
        if (note != null) {
            database = getWritableDatabase();
            database.delete("Note", "_id = ?", new String[]{ String.valueOf(note.getRowId()) });
            List<String> list = note.getTagNames();
            String query = "UPDATE Cats SET numTotal = numTotal - 1 WHERE _id = " + note.getFolderId() + ";";
            database.execSQL(query);
            // Clamps counts that the decrement pushed below zero, so numTotal stays zero or more.
            database.execSQL("UPDATE Cats SET numTotal = 0 WHERE numTotal < 0");

            for (String tag : list) removeTag(note.getFolderId(), tag);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                for (String uriStr : note.getContentUris()) {
                    deleteUriPermission(uriStr, MediaRecord.counter, note.getRowId());
                    if (isUriUnused(uriStr)) {
                        try {
                            context.getContentResolver().releasePersistableUriPermission(Uri.parse(uriStr), 3);
                        } catch (SecurityException ignore) {}
                    }
                }
            }
        }
    }

    void deleteNotes(Context context, long[] noteIds) {
        if (noteIds != null) {
            for (long noteId : noteIds) {
                // Negative ids are skipped; an id with no row gives a null note, which deleteNote
                // ignores.
                if (noteId > -1L) deleteNote(context, getNote(noteId));
            }
        }
    }

    /**
     * Each note is read before its _idCat changes, so its old folder id is still known for the
     * count and tag adjustments.
     */
    synchronized void moveNotes(long[] noteIds, int categoryId) {
        database = getWritableDatabase();
        for (long noteId : noteIds) {
            Note note = getNote(noteId);
            ContentValues cv = new ContentValues();
            cv.put("_idCat", categoryId);
            database.update("Note", cv, "_id = ?", new String[]{ String.valueOf(noteId) });
            String query = "UPDATE Cats SET numTotal = numTotal - 1 WHERE _id = " + note.getFolderId() + ";";
            database.execSQL(query);
            query = "UPDATE Cats SET numTotal = numTotal + 1, lastUsed = " + NoteUtils.toTimestampKey(0L, true)
                    + " WHERE _id = " + categoryId + ";";
            database.execSQL(query);
            // Each tag's use moves from the old folder's counter to the target folder's counter.
            for (String tag : note.getTagNames()) {
                removeTag(note.getFolderId(), tag);
                addTag(categoryId, tag);
            }
        }
    }

    void setNoteTrashed(Note note) {
        database = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("trashed", note.getArchivedValue());
        database.update("Note", cv, "_id = ?", new String[]{ String.valueOf(note.getRowId()) });
    }

    /**
     * Uses the database field as an earlier call left it. Null ids or a null column do nothing;
     * negative ids are skipped; all updates share one transaction and are rolled back together if
     * any throws.
     */
    void setNotesColumnValue(long[] noteIds, String column, int value) {
        if (noteIds != null && column != null) {
            try {
                database.beginTransaction();
                for (long noteId : noteIds) {
                    if (noteId > -1L) {
                        ContentValues cv = new ContentValues(1);
                        cv.put(column, value);
                        database.update("Note", cv, "_id = ?", new String[]{ String.valueOf(noteId) });
                    }
                }
                database.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                database.endTransaction();
            }
        }
    }

    void setNoteColumnValue(long noteId, String column, int value) {
        database = getWritableDatabase();
        if (noteId > -1L) {
            ContentValues cv = new ContentValues(1);
            cv.put(column, value);
            database.update("Note", cv, "_id = ?", new String[]{ String.valueOf(noteId) });
        }
    }

    /**
     * The empty where clause sets the column to an empty string in every note row.
     */
    void clearNoteColumn(String column) {
        database = getWritableDatabase();
        ContentValues cv = new ContentValues(1);
        cv.put(column, "");
        database.update("Note", cv, "", null);
    }

    public void clearNegativeNumTotals() {
        database = getWritableDatabase();
        database.execSQL("UPDATE Cats SET numTotal = 0 WHERE numTotal < 0");
    }

    /**
     * Adds clauses to the caller's list when one is given, so that list is changed. The parent
     * filter applies only with hasSubfoldersPack, and private folders are hidden unless
     * showPrivateNotes is set.
     */
    List<Folder> getCategoriesForParent(int parentId, List<String> filter, String orderBy) {
        if (filter == null) filter = new ArrayList<>(2);
        if (AppPreferences.hasSubfoldersPack) filter.add("parentId = " + parentId);
        if (!AppPreferences.showPrivateNotes) filter.add("isPrivate = 0");

        return getCategories(filter, orderBy);
    }

    /**
     * Builds the list in two parts: folders that have untrashed notes, ordered by how many such
     * notes they hold, followed by folders whose numTotal is zero or below, read with
     * getCategories' default order.
     */
    List<Folder> getChildCategories(int parentId) {
        database = getReadableDatabase();
        List<Folder> catsList = new ArrayList<>();

        QueryBuilder sql = new QueryBuilder(new String[]{ "c.*" }, "Note n JOIN Cats c on _idCat = c._id");
        if (AppPreferences.hasSubfoldersPack) sql.where("c.parentId = " + parentId);
        sql.where("trashed = 0");
        if (!AppPreferences.showPrivateNotes) sql.where("isPrivate = 0");
        // Grouping by folder gives one row per folder, and count() then gives the number of its
        // untrashed notes for the ordering.
        sql.groupBy("_idCat");
        sql.orderBy("count() desc");

        Cursor c = database.rawQuery(sql.build(), null);
        if (c != null) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                catsList.add(new Folder(c));
                c.moveToNext();
            }
            c.close();
        }
        List<String> filter = new ArrayList<>();
        filter.add("numTotal <= 0");
        if (AppPreferences.hasSubfoldersPack) filter.add("parentId = " + parentId);
        if (!AppPreferences.showPrivateNotes) filter.add("isPrivate = 0");
        catsList.addAll(getCategories(filter, null));
        return catsList;
    }

    /**
     * Creates a folder when its row id is negative, deletes it when its name is null, and
     * otherwise updates it; returns the folder's row id, or the new one for an insert.
     */
    synchronized long saveCategory(Context context, Folder folder) {
        int parentId = folder.getParentId();
        int folderId = folder.getRowId();
        long cursorId;

        if (folder.getRowId() < 0) {
            cursorId = insertCategory(folder);
            // A new folder under a parent is added to the subfolder list of that parent and of
            // every ancestor above it; each changed list is then written back to its row.
            if (parentId > -1) {
                Map<Integer, String> result = collectSubfolderIdsAfterMove(new HashMap<Integer, String>(),
                        parentId, (int) cursorId);
                if (result.size() > 0) {
                    for (Integer key : result.keySet()) {
                        String cmd = "UPDATE Cats SET subfoldersIds = '" + result.get(key) + "' WHERE _id = "
                                + key + ";";
                        database.execSQL(cmd);
                    }
                }
            }
        } else {
            cursorId = folder.getRowId();

            // When the folder's stored image is a content uri that MediaUtils does not count as
            // media and the path changed, its UriPermissions row for this folder is removed and
            // the grant released once no row for that uri remains.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Folder rawFolder = FolderCache.getFolder(folder.getRowId());
                String rawIcon = rawFolder.getImagePath();
                if (AppPreferences.isAtLeastTen(rawFolder.getMediaType()) && rawIcon != null
                        && !rawIcon.equals(folder.getImagePath()) && MediaUtils.isContentNotMedia(rawIcon)) {
                    deleteUriPermission(rawIcon, MediaRecord.sortOrder, folder.getRowId());
                    if (isUriUnused(rawIcon)) {
                        try {
                            context.getContentResolver().releasePersistableUriPermission(Uri.parse(rawIcon), 3);
                        } catch (SecurityException ignore) {}
                    }
                }
            }
            // The FolderCache entry for this id serves as the stored state before the edit: its
            // parent id shows whether the folder moved, and its image path whether the media name
            // must be resolved again.
            Folder rawParentFolder = FolderCache.getFolder(folderId);
            int prevParentId = rawParentFolder.getParentId();
            database = getWritableDatabase();
            ContentValues cv = new ContentValues();

            // A null name means delete: notes go to the parent folder, or to folder 1 when there
            // is no parent, and child folders are reattached to this folder's parent.
            if (folder.getName() == null) {
                String idString = String.valueOf(folder.getRowId());
                moveNotesToCategory(parentId == -1 ? 1 : parentId, idString);

                String cmd = "UPDATE Cats SET parentId = " + parentId + " WHERE parentId = " + cursorId + ";";
                database.execSQL(cmd);

                Map<Integer, String> result = new HashMap<>();
                // The deleted id is removed from the subfolder lists of the former parent and all
                // ancestors above it.
                if (parentId > -1) {
                    collectSubfolderIds(result, parentId, folderId);
                    if (result.size() > 0) {
                        for (Integer key : result.keySet()) {
                            String cmd1 = "UPDATE Cats SET subfoldersIds = '" + result.get(key)
                                    + "' WHERE _id = " + key + ";";
                            database.execSQL(cmd1);
                        }
                    }
                }
                // The folder row and its tag counters are deleted after its notes and child
                // folders have been moved out.
                database.delete("Cats", "_id = ?", new String[] { idString });
                cv.put("_idCat", 0);
                database.delete("Tags", "_idCat = ?", new String[]{ idString });
            } else {
                cv.put("name", folder.getName());
                cv.put("colorId", folder.getColorIndex());
                cv.put("iconName", folder.getIconName());
                cv.put("imgPath", folder.getImagePath());
                cv.put("mediaType", folder.getMediaType());
                cv.put("lastUsed", NoteUtils.toTimestampKey(0L, true));
                cv.put("initials", folder.getInitials());
                cv.put("bgColorId", folder.getBgColorIndex());
                cv.put("parentId", folder.getParentId());
                cv.put("subfoldersIds", folder.getSubfolderIdsKey());
                cv.put("isPrivate", folder.getPrivateValue());
                // The media name is resolved again only when the image path differs from the
                // cached folder's path; otherwise the name already on the folder is kept.
                if (folder.getImagePath().equals(rawParentFolder.getImagePath())) {
                    cv.put("mediaName", folder.getMediaName());
                } else {
                    cv.put("mediaName", folder.resolveMediaName(context));
                }
                database.update("Cats", cv, "_id = ?", new String[]{String.valueOf(folder.getRowId())});

                // A parent change updates ancestor lists for the folder and for each of its own
                // subfolder ids, so every ancestor's list still covers the whole moved subtree.
                if (prevParentId != parentId) {
                    Map<Integer, String> result = new HashMap<>();
                    // Moving from the top level: ids are only added along the new parent's chain.
                    if (prevParentId == -1) {
                        result = collectSubfolderIdsAfterMove(result, parentId, folderId);
                        if (folder.hasSubfolderIds()) {
                            for (Integer id : folder.getSubfolderIds()) {
                                result = collectSubfolderIdsAfterMove(result, parentId, id.intValue());
                            }
                        }
                    } else if (parentId == -1) {
                        // Moving to the top level: ids are only removed along the old parent's
                        // chain.
                        collectSubfolderIds(result, prevParentId, folderId);
                        if (folder.hasSubfolderIds()) {
                            for (Integer id : folder.getSubfolderIds()) {
                                collectSubfolderIds(result, prevParentId, id.intValue());
                            }
                        }
                    } else {
                        // Moving between parents: ids are removed along the old chain and added
                        // along the new one. An ancestor common to both chains is written by the
                        // later add, which replaces the map entry made by the remove.
                        collectSubfolderIds(result, prevParentId, folderId);
                        result = collectSubfolderIdsAfterMove(result, parentId, folderId);
                        if (folder.hasSubfolderIds()) {
                            for (Integer id : folder.getSubfolderIds()) {
                                int idValue = id;
                                collectSubfolderIds(result, prevParentId, idValue);
                                result = collectSubfolderIdsAfterMove(result, parentId, idValue);
                            }
                        }
                    }

                    if (result.size() > 0) {
                        for (Integer key : result.keySet()) {
                            String cmd = "UPDATE Cats SET subfoldersIds = '" + result.get(key)
                                    + "' WHERE _id = " + key + ";";
                            database.execSQL(cmd);
                        }
                    }
                }

                // Making a folder private marks every note in it private; making it public does
                // not change the notes.
                if (!rawParentFolder.isPrivate() && folder.isPrivate()) {
                    String cmd = "UPDATE Note SET private = 1 WHERE _idCat = " + folderId + ";";
                    database.execSQL(cmd);
                }
            }
        }
        return cursorId;
    }

    /**
     * A folder with a row id only gets its numTotal increased by one and the method returns -1.
     * Otherwise a new row starts with numTotal 0 and lastUsed set to now, and the insert's row id
     * is returned, or -1 if the insert fails.
     */
    public synchronized long insertCategory(Folder folder) {
        long catId = -1L;

        database = getWritableDatabase();
        ContentValues cv = new ContentValues();
        if (folder.getRowId() > - 1) {
            database.execSQL("UPDATE Cats SET numTotal = numTotal + 1 WHERE _id = " + folder.getRowId() + ";");
        } else {
            cv.put("name", folder.getName());
            // A negative color index leaves colorId NULL instead of storing it.
            if (folder.getColorIndex() > -1) cv.put("colorId", folder.getColorIndex());
            cv.put("numTotal", 0);
            cv.put("iconName", folder.getIconName());
            cv.put("imgPath", folder.getImagePath());
            cv.put("mediaType", folder.getMediaType());
            cv.put("lastUsed", NoteUtils.toTimestampKey(0L, true));
            cv.put("initials", folder.getInitials());
            cv.put("bgColorId", folder.getBgColorIndex());
            cv.put("parentId", folder.getParentId());
            cv.put("subfoldersIds", folder.getSubfolderIdsKey());
            cv.put("isPrivate", folder.getPrivateValue());
            cv.put("mediaName", folder.resolveMediaName(appContext));
            catId = database.insert("Cats", null, cv);
        }
        return catId;
    }

    /**
     * Uses the database field set by saveCategory. Moves each note one by one, then adds the
     * number moved to the target folder in one statement: three notes give "numTotal = numTotal +
     * 3". The source folder is not decremented because saveCategory deletes it right after.
     */
    private void moveNotesToCategory(int categoryId, String prevCategoryId) {
        int count = 0;
        QueryBuilder sql = new QueryBuilder(idColumn, "Note");
        sql.where("_idCat = " + prevCategoryId);
        Cursor c = database.rawQuery(sql.build(), null);

        c.moveToFirst();
        while (!c.isAfterLast()) {
            ContentValues cv = new ContentValues();
            cv.put("_idCat", categoryId);
            database.update("Note", cv, "_id = ?", new String[]{ c.getString(0)});
            c.moveToNext();
            count++;
        }
        c.close();
        if (count > 0) {
            String query = "UPDATE Cats SET numTotal = numTotal + " + count + " WHERE _id = " + categoryId + ";";
            database.execSQL(query);
        }
    }

    /**
     * Fills sortTitle only for rows where it is NULL, deriving it from the title with
     * makeNoteTitle; all updates share one transaction and are rolled back together on any
     * exception.
     */
    void fillSortTitles() {
        database = getWritableDatabase();

        QueryBuilder sql = new QueryBuilder(idTitleColumns, "Note");
        sql.where("sortTitle IS NULL");
        sql.orderBy("_id DESC");

        Cursor c = database.rawQuery(sql.build(), null);

        c.moveToFirst();
        try {
            database.beginTransaction();

            while (!c.isAfterLast()) {
                ContentValues cv = new ContentValues(3);
                cv.put("sortTitle", NoteUtils.makeNoteTitle(c.getString(1)));
                database.update("Note", cv, "_id = ?", new String[]{ c.getString(0) });
                c.moveToNext();
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
        c.close();
    }

    /**
     * Returns note references first and folder references second. The second join matches noteId
     * against Cats._id, since UriPermissions stores folder ids in the same column as note ids.
     */
    List<MediaRecord> getUriPermissions(String filterNotes, String filterCats) {
        List<MediaRecord> recordList = new ArrayList<>();

        QueryBuilder sql = new QueryBuilder(uriNoteJoinColumns, "UriPermissions u JOIN Note n ON u.noteId = n._id");
        sql.where(filterNotes);
        database = getReadableDatabase();
        Cursor cursor = database.rawQuery(sql.build(), null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            recordList.add(new MediaRecord(cursor));
            cursor.moveToNext();
        }
        cursor.close();

        sql = new QueryBuilder(uriCatJoinColumns, "UriPermissions u JOIN cats c ON u.noteId = c._id");
        sql.where(filterNotes);
        database = getReadableDatabase();
        cursor = database.rawQuery(sql.build(), null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            recordList.add(new MediaRecord(cursor));
            cursor.moveToNext();
        }
        cursor.close();

        return recordList;
    }

    /**
     * Fills empty media names for folders and notes from their stored paths and types. Names are
     * gathered into SparseArrays while the cursors are read, and the updates run only after both
     * cursors are closed.
     */
    public synchronized void fillMediaNames() {
        database = getWritableDatabase();

        QueryBuilder sql = new QueryBuilder(new String[] { "_id", "imgPath", "mediaType" }, "Cats");
        sql.where("imgPath NOT NULL and imgPath <> ''");
        sql.where("mediaName = ''");
        Cursor cursor = database.rawQuery(sql.build(), null);
        cursor.moveToFirst();
        SparseArray<String> catsList = new SparseArray<>();

        while (!cursor.isAfterLast()) {
            String key = cursor.getString(1), endQuery;
            String media = cursor.getString(2);
            int mediaType = 0;
            // A folder mediaType that is not a number is logged and treated as 0 before the name
            // is resolved.
            if (!key.isEmpty()) {
                if (media != null && !media.isEmpty()) {
                    try {
                        mediaType = Integer.parseInt(media);
                    } catch (NumberFormatException e) {
                        StorageHelper.logMessage(appContext, "exceptions", "setMediaNames nfe: " + media);
                        mediaType = 0;
                    }
                }
                endQuery = MediaUtils.resolveNameByType(appContext, key, mediaType);
                catsList.put(cursor.getInt(0), endQuery);
            }
            cursor.moveToNext();
        }
        cursor.close();

        sql = new QueryBuilder(new String[] { "_id", "imgPath", "mediaType" }, "Note");
        sql.where("imgPath NOT NULL");
        sql.where("imgPath <> ''");
        sql.where("mediaNames = ''");
        cursor = database.rawQuery(sql.build(), null);
        cursor.moveToFirst();
        SparseArray<String> notesList = new SparseArray<>();

        while (!cursor.isAfterLast()) {
            String key = cursor.getString(1);
            String list = cursor.getString(2);
            if (list == null) list = "";
            StringBuilder sb = new StringBuilder();

            // Paths are grouped by the separator character and items within a group by "|"; names
            // are built with the same separators, so each name sits at the same position as its
            // path. Two groups "x|y" and "z" give "name(x)|name(y)", separator, "name(z)".
            if (!key.isEmpty()) {
                List<String> keysList = NoteUtils.splitByDelimiter(key, "\u21a9");
                List<String> mediaList = NoteUtils.splitByDelimiter(list, "\u21a9");

                for (int i = 0; i < keysList.size(); i++) {
                    if (i > 0) sb.append("\u21a9");
                    String[] keysArray = keysList.get(i).split("\\|");
                    boolean mediaNotNull = !mediaList.get(i).isEmpty();
                    String[] mediaArray = mediaList.get(i).split("\\|");

                    for (int j = 0; j < keysArray.length; j++) {
                        if (j > 0) sb.append("|");
                        // Local types get their name from a content query on the uri; every other
                        // type, or an item with no types in its group, uses the file name taken
                        // from the path.
                        sb.append(mediaNotNull && MediaUtils.isLocalType(Integer.parseInt(mediaArray[j]))
                                ? MediaUtils.queryNameFromColumns(appContext, Uri.parse(keysArray[j]))
                                : MediaUtils.fileNameFromPath(keysArray[j]));
                    }
                }
                notesList.put(cursor.getInt(0), sb.toString());
            }
            cursor.moveToNext();
        }
        cursor.close();

        String cmd;
        for (int i = 0; i < catsList.size(); i++) {
            int itemId = catsList.keyAt(i);
            // The name is bound as an argument, so quotes in it cannot break the statement; a
            // failed update is logged and the loop continues with the next row.
            cmd = "UPDATE Cats SET mediaName = ? WHERE _id = " + itemId + ";";
            try {
                database.execSQL(cmd, new Object[]{ catsList.get(itemId) });
            } catch (SQLiteException sqle) {
                StorageHelper.logMessage(appContext, "exceptions", "setMediaNames: " + cmd);
            }
        }
        for (int i = 0; i < notesList.size(); i++) {
            int itemId = notesList.keyAt(i);
            cmd = "UPDATE Note SET mediaNames = ? WHERE _id = " + itemId + ";";
            try {
                database.execSQL(cmd, new Object[]{ notesList.get(itemId) });
            } catch (SQLiteException sqle) {
                StorageHelper.logMessage(appContext, "exceptions", "setMediaNames: " + cmd);
            }
        }
    }

    /**
     * With drop set on KitKat or later, every stored grant is released first, ignoring uris whose
     * grant is already gone. All rows are deleted either way.
     */
    void clearUriPermissions(Context context, boolean drop) {
        database = getWritableDatabase();
        if (drop && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            QueryBuilder sql = new QueryBuilder(new String[] { "uri" }, "UriPermissions");
            Cursor c = database.rawQuery(sql.build(), null);
            c.moveToFirst();
            while (!c.isAfterLast()) {
                String cString = c.getString(0);
                try {
                    context.getContentResolver().releasePersistableUriPermission(Uri.parse(cString), 3);
                } catch (SecurityException ignore) {}
                c.moveToNext();
            }
            c.close();
        }
        database.execSQL("DELETE FROM UriPermissions");
    }

    public void importMosaics(Context context, boolean deleteAll) {
        database = getWritableDatabase();
        if (deleteAll) recreateMosaicsTable();

        // Each asset line holds five fields separated by ";", for numPics, layout, imgNumber,
        // factor and bigFactor. A line with fewer fields throws, which rolls back the whole import
        // and leaves firstInstall unchanged.
        List<String> lines = StorageHelper.readAssetLines(context, "mosaics");
        try {
            database.beginTransaction();
            for (String line : lines) {
                ContentValues cv = new ContentValues();

                String[] dataLine = line.split(";");
                cv.put(mosaicColumns[1], dataLine[0]);
                cv.put(mosaicColumns[2], dataLine[1]);
                cv.put(mosaicColumns[3], dataLine[2]);
                cv.put(mosaicColumns[4], dataLine[3]);
                cv.put(mosaicColumns[5], dataLine[4]);
                database.insert("Mosaics", null, cv);
            }
            database.setTransactionSuccessful();
            // Cleared only when the loop finished without an exception.
            AppPreferences.firstInstall = false;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    private void recreateMosaicsTable() {
        database = getWritableDatabase();
        try {
            // A missing table is ignored so the method also works when Mosaics was never created.
            database.execSQL("DROP TABLE Mosaics");
        } catch (SQLiteException ignore) {}

        String cmd = "CREATE TABLE Mosaics ( ";
        for (int i = 0; i < mosaicColumns.length; i++) {
            cmd += mosaicColumns[i] + mosaicColumnTypes[i];
        }
        cmd += ");";
        database.execSQL(cmd);
    }

    boolean hasStarredNotes() {
        // countNotes also applies the private filter, so hidden private notes are not counted.
        return countNotes("star = 1 AND trashed = 0") > 0;
    }

    boolean hasTrashedNotes() {
        return countNotes("trashed = 1") > 0;
    }

    /**
     * Removes private notes through deleteNote so folder counts, tag counts and uri grants are
     * updated, then deletes private folders through the null-name path of saveCategory, which
     * moves their remaining notes to the parent folder.
     */
    void hidePrivateItems(Context context) {
        List<String> querySelections = new ArrayList<>(1);
        querySelections.add("private = 1");
        for (Note note : getNotes(querySelections, -1, 0)) deleteNote(context, note);
        querySelections.clear();
        querySelections.add("isPrivate = 1");
        for (Folder folder : getCategories(querySelections, null)) {
            folder.setName(null);
            saveCategory(context, folder);
        }
    }

    void deleteTrashedNotes(Context context) {
        List<String> querySelections = new ArrayList<>(1);
        querySelections.add("trashed = 1");
        // A limit of -1 makes getNotes return every trashed note; the offset is then not used.
        for (Note note : getNotes(querySelections, -1, -1)) deleteNote(context, note);
    }

    public long countAllNotes() {
        return countNotes(null);
    }

    /**
     * The private filter from AppPreferences is always added. A corrupt database is logged and
     * reported as 0 notes.
     */
    long countNotes(String filter) {
        long numNotes = 0;
        database = getReadableDatabase();
        QueryBuilder sql = new QueryBuilder(countColumn, "Note");
        if (filter != null) sql.where(filter);

        sql.where(AppPreferences.getPrivateFilter());
        try {
            Cursor cursor = database.rawQuery(sql.build(), null);
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) numNotes = cursor.getLong(0);
            cursor.close();
        } catch (SQLiteDatabaseCorruptException sqlite) {
            StorageHelper.logMessage(appContext, "exceptions",
                    "getNumNotes sqlite: " + sqlite.getLocalizedMessage());
        }

        return numNotes;
    }

    // Regenerates the thumbnails of all note media; returns "failed/total" when some could not be created
    String getMediaCountSummary(Context context) {
        database = getReadableDatabase();
        QueryBuilder sql = new QueryBuilder(mediaColumns, "Note");
        sql.where("imgPath NOT NULL");
        sql.limit(-1);

        String endString = "";
        int mediaTotal = 0, notGeneratedCount = 0, mediaType;
        Cursor cursor = database.rawQuery(sql.build(), null);
        cursor.moveToFirst();
        String[] thumbnailKeys, thumbnailTypes;
        String media, key;
        String imgTypeString = String.valueOf(0), videoTypeString = String.valueOf(1);
        String listString = String.valueOf(10), codeString = String.valueOf(11);

        while (!cursor.isAfterLast()) {
            key = cursor.getString(0);
            media = cursor.getString(1);

            // Only "|" splits the path string here; a row with an empty path list is skipped.
            if (!key.isEmpty()) {
                thumbnailKeys = key.split("\\|");

                if ((media != null && !media.isEmpty())) thumbnailTypes = media.split("\\|");
                else thumbnailTypes = null;

                for (int j = 0; j < thumbnailKeys.length; j++) {
                    // Missing or empty types, and the image type, fall through to the image
                    // thumbnail branch.
                    if (thumbnailTypes != null && !("".equals(thumbnailTypes[j])) &&
                            !imgTypeString.equals(thumbnailTypes[j])) {

                        // Video items get a video thumbnail; types 10 and 11 use
                        // createThumbnailFile with their parsed value; any other type is neither
                        // generated nor counted in the total.
                        if (videoTypeString.equals(thumbnailTypes[j])) {
                            if (!MediaHelper.saveVideoThumbnailFile(context, thumbnailKeys[j])) {
                                notGeneratedCount++;
                            }
                            mediaTotal++;
                        } else if (listString.equals(thumbnailTypes[j]) ||
                                codeString.equals(thumbnailTypes[j])) {
                            mediaType = Integer.parseInt(thumbnailTypes[j]);
                            if (!MediaHelper.createThumbnailFile(context, thumbnailKeys[j], mediaType)) {
                                notGeneratedCount++;
                            }
                            mediaTotal++;
                        }
                    } else {
                        if (!MediaHelper.createImageThumbnail(context, thumbnailKeys[j])) {
                            notGeneratedCount++;
                        }
                        mediaTotal++;
                    }
                }
            }
            cursor.moveToNext();
        }

        cursor.close();
        // All successes give an empty string; for example one failure among three items counted
        // gives "1/3".
        if (notGeneratedCount > 0) endString = notGeneratedCount + "/" + mediaTotal;
        return endString;
    }

    /**
     * Expands each matching note's paths into one FileEntry per item. Limit and offset apply to
     * note rows, not to entries, so a page can hold more or fewer entries than the limit. The
     * selection list must not be null.
     */
    List<FileEntry> getMediaBeans(List<String> querySelections, int limit, int offset,
                                    boolean excludeImages, boolean onlyDocuments) {
        List<FileEntry> entries = new ArrayList<>();
        Cursor cursor;
        long id;

        boolean filterImages = excludeImages || onlyDocuments;
        QueryBuilder sql = new QueryBuilder(noteCatMediaColumns, "Note n JOIN Cats c on _idCat = c._id");
        sql.where("n.imgPath NOT NULL");

        for (String clause : querySelections) {
            if (!clause.isEmpty()) sql.where(clause);
        }
        if (limit > 0) {
            sql.limit(limit);
            sql.offset(offset);
        }
        sql.orderBy(AppPreferences.getOrderByValue());

        database = getReadableDatabase();
        cursor = database.rawQuery(sql.build(), null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            id = cursor.getLong(0);
            String rawMediaString = cursor.getString(1);
            String mediaTypes = cursor.getString(2);
            String tmpRawMediaString = cursor.getString(3);
            if (tmpRawMediaString == null) tmpRawMediaString = "";

            String[] mediaTypes_array, rawMedia, rawMedia_array;
            String media, mediaType;

            if (!rawMediaString.isEmpty()) {
                List<String> mediaOnDB = NoteUtils.splitByDelimiter(rawMediaString, "\u21a9");
                List<String> mediaTypesOnDB = NoteUtils.splitByDelimiter(mediaTypes, "\u21a9");
                List<String> tmpRawMediaOnDB = NoteUtils.splitByDelimiter(tmpRawMediaString, "\u21a9");

                // Empty groups are skipped. Names come from the mediaNames value at the same group
                // and item position, or are empty when that value is shorter; an empty type counts
                // as 0.
                for (int j = 0; j < mediaOnDB.size(); j++) {
                    if (!mediaOnDB.get(j).isEmpty()) {
                        media = mediaOnDB.get(j);
                        mediaTypes_array = mediaTypesOnDB.get(j).split("\\|");
                        if (tmpRawMediaOnDB.size() > j) rawMedia_array = tmpRawMediaOnDB.get(j).split("\\|");
                        else rawMedia_array = null;
                        rawMedia = media.split("\\|");
                        for (int i = 0; i < rawMedia.length; i++) {
                            media = rawMedia[i];
                            String name = rawMedia_array != null && rawMedia_array.length > i ?
                                    rawMedia_array[i] : "";
                            mediaType = mediaTypes_array[i];
                            int mediaTypeValue;
                            if (mediaType.isEmpty()) mediaTypeValue = 0;
                            else mediaTypeValue = Integer.parseInt(mediaType);

                            FileEntry mediaBean = new FileEntry(id, media, mediaTypeValue, name);
                            // excludeImages keeps audio, onlyDocuments keeps documents, and with
                            // neither flag everything except images is kept. With both flags set,
                            // an entry that is audio or a document is kept.
                            if ((excludeImages && mediaBean.isAudio()) ||
                                    (onlyDocuments && mediaBean.isDocument()) ||
                                    (!filterImages && !mediaBean.isImage())) {
                                entries.add(mediaBean);
                            }
                        }
                    }
                }
            }
            cursor.moveToNext();
        }
        cursor.close();
        return entries;
    }

    /**
     * Same expansion as getMediaBeans, but without the imgPath NOT NULL clause and with its own
     * type filter; any exception is logged with the query and the entries read so far are
     * returned.
     */
    List<FileEntry> getFolderMediaBeans(List<String> querySelections, int limit,
                                               int offset, boolean excludeImages, boolean onlyDocuments) {
        List<FileEntry> entries = new ArrayList<>();
        Cursor cursor;
        long id;

        boolean filterImages = excludeImages || onlyDocuments;
        QueryBuilder sql = new QueryBuilder(noteCatMediaColumns, "Note n JOIN Cats c on _idCat = c._id");

        for (String clause : querySelections) {
            if (!clause.isEmpty()) sql.where(clause);
        }
        if (limit > 0) {
            sql.limit(limit);
            sql.offset(offset);
        }
        sql.orderBy(AppPreferences.getOrderByValue());

        database = getReadableDatabase();
        try {
            cursor = database.rawQuery(sql.build(), null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                id = cursor.getLong(0);
                String rawMediaString = cursor.getString(1);
                String mediaTypes = cursor.getString(2);
                String tmpRawMediaString = cursor.getString(3);
                if (tmpRawMediaString == null) tmpRawMediaString = "";

                String[] mediaTypes_array, rawMedia, rawMedia_array;
                String media, mediaType;

                if (!rawMediaString.isEmpty()) {
                    List<String> mediaOnDB = NoteUtils.splitByDelimiter(rawMediaString, "\u21a9");
                    List<String> mediaTypesOnDB = NoteUtils.splitByDelimiter(mediaTypes, "\u21a9");
                    List<String> tmpRawMediaOnDB = NoteUtils.splitByDelimiter(tmpRawMediaString, "\u21a9");

                    for (int j = 0; j < mediaOnDB.size(); j++) {
                        if (!mediaOnDB.get(j).isEmpty()) {
                            media = mediaOnDB.get(j);

                            mediaTypes_array = mediaTypesOnDB.get(j).split("\\|");

                            if (tmpRawMediaOnDB.size() > j) {
                                rawMedia_array = tmpRawMediaOnDB.get(j).split("\\|");
                            } else {
                                rawMedia_array = null;
                            }

                            rawMedia = media.split("\\|");
                            for (int i = 0; i < rawMedia.length; i++) {
                                media = rawMedia[i];
                                String name = rawMedia_array != null && rawMedia_array.length > i ?
                                        rawMedia_array[i] : "";
                                mediaType = mediaTypes_array[i];
                                int mediaTypeValue;
                                if (mediaType.isEmpty()) mediaTypeValue = 0;
                                else mediaTypeValue = Integer.parseInt(mediaType);

                                FileEntry mediaBean = new FileEntry(id, media, mediaTypeValue, name);
                                // excludeImages keeps entries where isText is true, onlyDocuments
                                // keeps those where isVideo is true, and with neither flag only
                                // images are kept.
                                if ((excludeImages && mediaBean.isText()) ||
                                        (onlyDocuments && mediaBean.isVideo()) ||
                                        (!filterImages && mediaBean.isImage())) {
                                    entries.add(mediaBean);
                                }
                            }
                        }
                    }
                }
                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception e) {
            StorageHelper.logMessage(appContext, "exceptions", "getFolderMediaBeans: " + sql.build());
        }
        return entries;
    }

    /**
     * Writes untrashed notes, newest first, as lines of eight ";"-terminated fields. Returns "-1"
     * after a successful write and "1" when writing to the uri fails or any exception occurs.
     */
    public String exportNotes(Context context, Uri uri) {
        String result = "1";
        try {
            List<String> strList = new ArrayList<>();
            StringBuilder tmpString;
            database = getReadableDatabase();
            QueryBuilder sql = new QueryBuilder(noteSearchColumns, "Note");
            sql.where("trashed = 0");
            sql.orderBy("datetimeModified DESC");
            Cursor c = database.rawQuery(sql.build(), null);
            c.moveToFirst();

            String testString;
            int catNum;
            String catName;
            SparseArray<String> headers = new SparseArray<>();
            String privateStr = context.getString(R.string.label_private);

            while (!c.isAfterLast()) {
                tmpString = new StringBuilder("");
                tmpString.append(c.getString(0));
                tmpString.append(";");

                testString = c.getString(1);
                if (testString != null && !testString.isEmpty()) {
                    testString = StorageHelper.normalizeLineBreaks(testString, false);
                    // Semicolons inside values become "_" so they cannot split a field; in the
                    // text, line breaks also become "|", which keeps each note on one line.
                    tmpString.append(testString.replace(";", "_"));
                }
                tmpString.append(";");

                testString = c.getString(2);
                if (testString != null && !testString.isEmpty()) {
                    testString = StorageHelper.normalizeLineBreaks(testString, false);
                    tmpString.append(testString.replace(";", "_").replace("\n", "|"));
                }
                tmpString.append(";");

                catNum = c.getInt(3);
                // Folder names are fetched from FolderCache once per folder id and reused from the
                // SparseArray for later notes.
                if (headers.indexOfKey(catNum) < 0) {
                    catName = FolderCache.getName(catNum);
                    headers.put(catNum, catName);
                } else catName = headers.get(catNum);
                if (!catName.isEmpty()) {
                    tmpString.append(catName);
                }
                tmpString.append(";");

                testString = c.getString(4);
                if (testString != null && !testString.isEmpty()) {
                    // Leading and trailing "|" are removed before the rest become ", ": "|a|b|" is
                    // written as "a, b".
                    if (testString.charAt(0) == '|') testString = testString.substring(1);
                    if (testString.charAt(testString.length() - 1) == '|') {
                        testString = testString.substring(0, testString.length() - 1);
                    }
                    tmpString.append(testString.replace("|", ", ").replace(";", "_"));
                }
                tmpString.append(";");

                testString = c.getString(5);
                if (testString != null) tmpString.append(testString);
                tmpString.append(";");

                if (c.getInt(6) == 1) tmpString.append(privateStr);
                tmpString.append(";");

                if (c.getInt(7) == 1) tmpString.append("\u2605");
                tmpString.append(";");

                strList.add(tmpString.toString());
                c.moveToNext();
            }
            c.close();
            if (uri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // With a uri on KitKat or later the lines go to that document; otherwise they go
                // to the base directory under the file name from the resource plus ".csv".
                if (!StorageHelper.writeLinesToUri(context, uri, strList)) return result;
            } else {
                StorageHelper.writeLinesToBaseDirectory(context, strList, context.getString(R.string.backup_file_csv) + ".csv");
            }
            result = "-1";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns one factor per image position for the given picture count and layout, ordered by
     * imgNumber; the bigFactor column is read instead when bigImages is set. An unknown
     * combination gives an empty list.
     */
    List<Float> getMosaicFactors(int numPics, String layout) {
        List<Float> factorsList = new ArrayList<>();
        database = getReadableDatabase();

        String[] columnsArray = AppPreferences.bigImages ? bigFactorColumn : factorColumn;
        QueryBuilder sql = new QueryBuilder(columnsArray, "Mosaics");
        sql.where("numPics = " + numPics);
        sql.where("layout = '" + layout + "'");
        sql.orderBy("imgNumber ASC");

        Cursor c = database.rawQuery(sql.build(), null);

        c.moveToFirst();
        while (!c.isAfterLast()) {
            factorsList.add(Float.parseFloat(c.getString(0)));
            c.moveToNext();
        }
        c.close();

        return factorsList;
    }

    void insertUriPermission(MediaRecord record) {
        database = getWritableDatabase();
        ContentValues cv = new ContentValues();
        // Each call adds a new row, so the same uri used twice by one note is counted twice and
        // needs two deletions before isUriUnused returns true.
        cv.put("uri", record.getUriText());
        cv.put("noteId", record.getDateAdded());
        cv.put("type", record.getKind());
        cv.put("tableId", record.getSize());
        database.insert("UriPermissions", null, cv);
    }

    private void deleteUriPermission(String uriString, int kind, long noteId) {
        database = getWritableDatabase();
        // The subquery limits the delete to one matching row, so only one reference of this note
        // or folder is removed and other references to the same uri remain counted.
        String query = "DELETE FROM UriPermissions WHERE _id IN  (SELECT _id FROM UriPermissions WHERE uri = ?"
                + " AND tableId = " + kind + " AND noteId = " + noteId + " LIMIT 1);";
        database.execSQL(query, new Object[]{ uriString });
    }

    /**
     * True when no row in UriPermissions references the uri for any note or folder; callers
     * release the persistable grant only then.
     */
    boolean isUriUnused(String uriString) {
        int count = 0;
        database = getReadableDatabase();
        QueryBuilder sql = new QueryBuilder(countColumn, "UriPermissions");
        sql.where("uri = ?");
        Cursor cursor = database.rawQuery(sql.build(), new String[]{ uriString });
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) count = cursor.getInt(0);
        cursor.close();
        return count == 0;
    }

    public void fixNullNoteFields() {
        database = getWritableDatabase();
        // Empty strings replace NULLs so later code that calls isEmpty on these columns, such as
        // getMediaBeans, does not get null.
        database.execSQL("UPDATE Note SET imgPath = '' WHERE imgPath IS NULL");
        database.execSQL("UPDATE Note SET mediaType = '' WHERE mediaType IS NULL");
    }

    // Looks up the stored media by name in the media store and replaces the paths with content uris
    void fixMediaPaths() {
        database = getWritableDatabase();
        String[] testColumns = {"_id", "imgPath", "mediaType", "mediaNames"};
        QueryBuilder sql = new QueryBuilder(testColumns, "Note");
        sql.where("mediaNames NOT NULL AND mediaNames <> ''");
        Cursor cursor = database.rawQuery(sql.build(), null), mediaCursor;
        cursor.moveToFirst();
        Map<Integer, String> newPaths = new HashMap<>(), newTypes = new HashMap<>();
        String[] columnArray = new String[]{ "_id" };

        while (!cursor.isAfterLast()) {
            String rawMedia = cursor.getString(1);
            // A leading "|" is dropped before splitting; the comparison below is then made against
            // this shortened string.
            if (rawMedia.startsWith("|")) rawMedia = rawMedia.substring(1);

            String rawMediaTypes = cursor.getString(2);
            if (rawMediaTypes == null) rawMediaTypes = "";

            String rawMediaNames = cursor.getString(3);
            StringBuilder pathsBuilder = new StringBuilder();
            StringBuilder typesBuilder = new StringBuilder();

            if (!rawMedia.isEmpty()) {
                List<String> mediaList = NoteUtils.splitByDelimiter(rawMedia, "\u21a9");
                List<String> mediaTypeList = NoteUtils.splitByDelimiter(rawMediaTypes, "\u21a9");
                List<String> mediaNameList = NoteUtils.splitByDelimiter(rawMediaNames, "\u21a9");

                for (int s = 0; s < mediaList.size(); s++) {
                    if (s > 0) {
                        pathsBuilder.append("\u21a9");
                        typesBuilder.append("\u21a9");
                    }
                    String[] rawMediaList = mediaList.get(s).split("\\|");
                    boolean hasList = !mediaTypeList.get(s).isEmpty();
                    String[] mediaTypeArray = mediaTypeList.get(s).split("\\|");
                    String[] mediaNameArray = mediaNameList.get(s).split("\\|");

                    for (int j = 0; j < rawMediaList.length; j++) {
                        // A "|" is added only once both builders already hold something, so empty
                        // items drop out without leaving empty slots.
                        if (j > 0 && pathsBuilder.length() > 0 && typesBuilder.length() > 0) {
                            pathsBuilder.append("|");
                            typesBuilder.append("|");
                        }
                        String media = rawMediaList[j];
                        if (!media.isEmpty()) {
                            int mediaTypeValue;
                            if (hasList && mediaTypeArray.length > j && !mediaTypeArray[j].isEmpty()) {
                                mediaTypeValue = Integer.parseInt(mediaTypeArray[j]);
                            } else mediaTypeValue = 0;

                            // Cloud items keep their stored path and type. For the others the last
                            // path segment of the stored name is matched against the media store
                            // by display name or title.
                            if (!MediaUtils.isCloudType(mediaTypeValue)) {
                                String mediaToQuery = MediaUtils.lastPathSegment(mediaNameArray[j]);
                                String[] selectionArgs = new String[] { mediaToQuery, mediaToQuery };
                                Uri uri = MediaUtils.mediaUriForType(mediaTypeValue, false);
                                try {
                                    mediaCursor = appContext.getContentResolver().query(uri, columnArray,
                                            "_display_name = ? OR title = ?", selectionArgs, null);
                                } catch (IllegalArgumentException e) {
                                    mediaCursor = null;
                                } catch (SecurityException se) {
                                    mediaCursor = null;
                                } catch (Exception e) {
                                    StorageHelper.logMessage(appContext, "exceptions",
                                            "reindexing " + rawMedia + " " + rawMediaTypes + " " + rawMediaNames
                                                    + "(s=" + s + ", j=" + j + ")");
                                    mediaCursor = null;
                                }
                                long id = -1L;
                                if (mediaCursor != null && mediaCursor.moveToFirst()) {
                                    int value = mediaCursor.getColumnIndex(columnArray[0]);
                                    if (value > -1) {
                                        id = mediaCursor.getLong(value);
                                        // A match replaces the path with the collection uri plus
                                        // "/" plus the id, and a type below 10 is raised by 10, so
                                        // 1 becomes 11.
                                        if (id > 0) {
                                            media = uri.toString() + "/" + id;
                                            if (mediaTypeValue < 10) mediaTypeValue += 10;
                                        }
                                    }
                                    mediaCursor.close();
                                }
                                // Only when the first query left the id at -1, because it failed
                                // or found nothing, is the collection from mediaUriForType with
                                // true tried with the same name.
                                if (-1 == id) {
                                    uri = MediaUtils.mediaUriForType(mediaTypeValue, true);
                                    try {
                                        mediaCursor = appContext.getContentResolver().query(uri, columnArray,
                                                "_display_name = ? OR title = ?", selectionArgs, null);
                                    } catch (IllegalArgumentException e) {
                                        mediaCursor = null;
                                    } catch (SecurityException se) {
                                        mediaCursor = null;
                                    } catch (Exception e) {
                                        StorageHelper.logMessage(appContext, "exceptions",
                                                "reindexing " + rawMedia + " " + rawMediaTypes + " " + rawMediaNames
                                                        + "(s=" + s + ", j=" + j + ")");
                                        mediaCursor = null;
                                    }
                                    if (mediaCursor != null && mediaCursor.moveToFirst()) {
                                        int value = mediaCursor.getColumnIndex(columnArray[0]);
                                        if (value > -1) {
                                            long secondId = mediaCursor.getLong(value);
                                            if (secondId > 0) {
                                                media = uri.toString() + "/" + secondId;
                                                if (mediaTypeValue < 10) mediaTypeValue += 10;
                                            }
                                        }
                                        mediaCursor.close();
                                    }
                                }
                            }
                            pathsBuilder.append(media);
                            typesBuilder.append(mediaTypeValue);
                        }
                    }
                }
                String newMedia = pathsBuilder.toString();
                String newMediaTypes = typesBuilder.toString();
                // Only notes whose rebuilt path string differs are written, and the writes wait
                // until the cursor is closed.
                if (!rawMedia.equals(newMedia)) {
                    newPaths.put(cursor.getInt(0), newMedia);
                    newTypes.put(cursor.getInt(0), newMediaTypes);
                }
            }
            cursor.moveToNext();
        }
        cursor.close();

        for (int key : newPaths.keySet()) {
            database.execSQL("UPDATE Note SET imgPath = ?, mediaType = ? WHERE _id = " + key + ";",
                    new Object[]{ newPaths.get(key), newTypes.get(key) });
        }
        // The maps are reused for the folder pass, so they are emptied after the note updates.
        newPaths.clear();
        newTypes.clear();

        String[] catColumns = new String[]{"_id", "imgPath", "mediaType", "mediaName"};
        sql = new QueryBuilder(catColumns, "Cats");
        // Folders are reindexed the same way but use mediaName as the search term directly; rows
        // with mediaType 3 are left out.
        sql.where("mediaName NOT NULL AND mediaName <> ''");
        sql.where("mediaType <> 3");
        cursor = database.rawQuery(sql.build(), null);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            String rawMedia = cursor.getString(1);
            String trialUri = cursor.getString(1);
            String mediaType = cursor.getString(2);
            String mediaName = cursor.getString(3);
            if (!rawMedia.isEmpty()) {
                int secondaryValue = 0;
                try {
                    // A type that is not a number leaves 0, which is then used for the cloud check
                    // and both collection lookups.
                    secondaryValue = Integer.parseInt(mediaType);
                } catch (NumberFormatException ignore) {}
                if (!MediaUtils.isCloudType(secondaryValue)) {
                    String[] selectionArgs = new String[]{ mediaName, mediaName };
                    Uri uri = MediaUtils.mediaUriForType(secondaryValue, false);
                    try {
                        mediaCursor = appContext.getContentResolver().query(uri, columnArray,
                                "_display_name = ? OR title = ?", selectionArgs, null);
                    } catch (IllegalArgumentException e) {
                        mediaCursor = null;
                    } catch (SecurityException se) {
                        mediaCursor = null;
                    } catch (Exception e) {
                        StorageHelper.logMessage(appContext, "exceptions",
                                "reindexing " + rawMedia + " " + mediaType + " " + mediaName);
                        mediaCursor = null;
                    }
                    long id = -1L;
                    if (mediaCursor != null && mediaCursor.moveToFirst()) {
                        int value = mediaCursor.getColumnIndex(columnArray[0]);
                        if (value > -1) {
                            id = mediaCursor.getLong(value);
                            if (id > 0) {
                                trialUri = uri.toString() + "/" + id;
                                if (secondaryValue < 10) secondaryValue += 10;
                            }
                        }
                        mediaCursor.close();
                    }
                    if (-1 == id) {
                        uri = MediaUtils.mediaUriForType(secondaryValue, true);
                        try {
                            mediaCursor = appContext.getContentResolver().query(uri, columnArray,
                                    "_display_name = ? OR title = ?", selectionArgs, null);
                        } catch (IllegalArgumentException e) {
                            mediaCursor = null;
                        } catch (SecurityException se) {
                            StorageHelper.logMessage(appContext, "exceptions",
                                    "reindexing " + rawMedia + " " + mediaType + " " + mediaName);
                            mediaCursor = null;
                        }
                        if (mediaCursor != null && mediaCursor.moveToFirst()) {
                            int value = mediaCursor.getColumnIndex(columnArray[0]);
                            if (value > -1) {
                                long secondId = mediaCursor.getLong(value);
                                if (secondId > 0) {
                                    trialUri = uri.toString() + "/" + secondId;
                                    if (secondaryValue < 10) secondaryValue += 10;
                                }
                            }
                            mediaCursor.close();
                        }
                    }
                    // The new path and type are written only when a match changed the path.
                    if (!rawMedia.equals(trialUri)) {
                        newPaths.put(cursor.getInt(0), trialUri);
                        newTypes.put(cursor.getInt(0), String.valueOf(secondaryValue));
                    }
                }
            }
            cursor.moveToNext();
        }
        cursor.close();

        for (int key : newPaths.keySet()) {
            database.execSQL("UPDATE Cats SET imgPath = ?, mediaType = ? WHERE _id = " + key + ";",
                    new Object[]{ newPaths.get(key), newTypes.get(key) });
        }
    }

    /**
     * Returns folder lines, then a "***" line, then note lines, each field followed by the
     * separator character; private items are left out unless showPrivateNotes is set. Returns null
     * if any exception occurs.
     */
    public List<String> exportBackupRows(Context context) {
        List<String> logString;
        String valueString;
        try {
            logString = new ArrayList<>();

            database = getReadableDatabase();
            QueryBuilder sql = new QueryBuilder(catsColumns, "Cats");
            if (!AppPreferences.showPrivateNotes) sql.where("isPrivate = 0");
            Cursor c = database.rawQuery(sql.build(), null);

            c.moveToFirst();
            String cec = "\u058d";

            while (!c.isAfterLast()) {
                // Only the first 13 folder columns are written, so mediaName is not exported; a
                // NULL column appears as the text "null" through string concatenation.
                valueString = c.getString(0) + cec + c.getString(1) + cec
                        + c.getString(2) + cec + c.getString(3) + cec
                        + c.getString(4) + cec + c.getString(5) + cec
                        + c.getString(6) + cec + c.getString(7) + cec
                        + c.getString(8) + cec + c.getString(9) + cec
                        + c.getString(10) + cec + c.getString(11) + cec
                        + c.getString(12) + cec;
                logString.add(valueString);
                c.moveToNext();
            }
            c.close();

            logString.add("***");
            sql = new QueryBuilder(noteColumns, "Note");
            if (!AppPreferences.showPrivateNotes) sql.where("private = 0");
            c = database.rawQuery(sql.build(), null);

            c.moveToFirst();

            while (!c.isAfterLast()) {
                StringBuilder tmpString = new StringBuilder();
                // The note's _id is not written; fields start at dateModified, so an import cannot
                // reuse the old ids.
                tmpString.append(c.getString(1));
                tmpString.append(cec);
                tmpString.append(c.getString(2));
                tmpString.append(cec);

                String testString = c.getString(3);
                if (testString != null) {
                    tmpString.append(StorageHelper.normalizeLineBreaks(testString, true));
                }
                tmpString.append(cec);

                testString = c.getString(4);
                if (testString != null && !testString.isEmpty()) {
                    tmpString.append(StorageHelper.normalizeLineBreaks(testString, true));
                }
                tmpString.append(cec);

                // The priority column is always exported as "0" whatever is stored.
                tmpString.append("0");
                tmpString.append(cec);
                tmpString.append(c.getString(6));
                tmpString.append(cec);

                testString = c.getString(7);
                if (testString != null) {
                    tmpString.append(testString);
                }
                tmpString.append(cec);

                String mediaPaths = c.getString(8);
                if (mediaPaths == null) mediaPaths = "";
                tmpString.append(mediaPaths);
                tmpString.append(cec);

                // A missing type list becomes "0" when there are paths and empty otherwise.
                testString = c.getString(9);
                if (testString == null) {
                    tmpString.append(mediaPaths.isEmpty() ? "" : "0");
                } else tmpString.append(testString);
                tmpString.append(cec);
                tmpString.append(c.getString(10));
                tmpString.append(cec);

                testString = c.getString(11);
                if (testString != null && !testString.isEmpty()) {
                    tmpString.append(StorageHelper.normalizeLineBreaks(testString, false).replace("\n", " "));
                }
                tmpString.append(cec);

                testString = c.getString(12);
                // A NULL mosaicLayout is written as "b".
                if (testString == null) testString = "b";
                tmpString.append(testString);
                tmpString.append(cec);

                tmpString.append(c.getString(13));
                tmpString.append(cec);
                tmpString.append(c.getString(14));
                tmpString.append(cec);
                tmpString.append(c.getString(15));
                tmpString.append(cec);
                tmpString.append(c.getString(16));
                tmpString.append(cec);
                // Column 17, pos, is skipped, so separator and mediaNames follow trashed directly.
                tmpString.append(c.getString(18));
                tmpString.append(cec);
                tmpString.append(c.getString(19));
                tmpString.append(cec);

                logString.add(tmpString.toString());
                c.moveToNext();
            }
            c.close();

        } catch (Exception e) {
            e.printStackTrace();
            logString = null;
        }
        return logString;
    }

    /**
     * Matches against the lowercased name with GLOB, which is case sensitive, so the input is
     * expected in lower case. A query error gives an empty list.
     */
    List<Folder> searchCategories(List<String> filter, String inputString, String orderBy) {
        List<Folder> catsList = new ArrayList<>();

        if (orderBy == null) orderBy = "numTotal DESC, _id ASC";
        database = getReadableDatabase();
        QueryBuilder sql = new QueryBuilder(catsColumns, "Cats");
        if (filter != null && !filter.isEmpty()) {
            for (String clause : filter) sql.where(clause);
        }
        String[] args;
        // searchAnywhere matches the input anywhere in the name; otherwise only at the start of
        // the name or of a word after a space.
        if (AppPreferences.searchAnywhere) {
            sql.where("lower(name) GLOB '*' || ? || '*'");
            args = new String[]{ inputString };
        } else {
            sql.where("lower(name) GLOB ? || '*' OR lower(name) GLOB '* ' || ? || '*'");
            args = new String[]{ inputString, inputString };
        }
        sql.orderBy(orderBy);

        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql.build(), args);
        } catch (SQLiteException ignore) {}
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                catsList.add(new Folder(cursor));
                cursor.moveToNext();
            }
            cursor.close();
        }

        return catsList;
    }

    /**
     * A known tag id is incremented directly by id and folder; without one the name is looked up
     * or inserted through addTag.
     */
    private synchronized void addTagRef(MediaSpec spec) {
        if (spec.getTagId() > -1) {
            String query = "UPDATE Tags SET num = num + 1 WHERE _id = " + spec.getTagId()
                    + " AND _idCat = " + spec.getFolderId() + ";";
            database.execSQL(query);
        } else addTag(spec.getFolderId(), spec.getName());
    }

    private synchronized void addTag(Integer catId, String tagName) {
        // Empty names and folder ids of zero or below are ignored, so notes in folder 0 keep no
        // tag counts.
        if (tagName != null && !tagName.isEmpty() && catId > 0) {
            database = getWritableDatabase();
            QueryBuilder sql = new QueryBuilder(tagIdColumns, "Tags");
            // Double quotes in the name are replaced because the name is placed inside a
            // double-quoted literal in the statements below; the stored name keeps the
            // replacement.
            String editedTagName = tagName.replace("\"", "\u201c");
            sql.where("name = \"" + editedTagName + "\"");
            sql.where("_idCat = " + catId);
            Cursor cursor = database.rawQuery(sql.build(), null);
            cursor.moveToFirst();
            // An existing row for the name and folder is incremented; otherwise a new row starts
            // at num 1.
            if (cursor.getCount() > 0) {
                String query = "UPDATE Tags SET num = num + 1 WHERE name = \"" + editedTagName
                        + "\" AND _idCat = " + catId + ";";
                database.execSQL(query);
            } else {
                ContentValues cv = new ContentValues();
                cv.put("name", editedTagName);
                cv.put("_idCat", catId);
                cv.put("num", 1);
                database.insert("Tags", null, cv);
            }
            cursor.close();
        }
    }

    private synchronized void removeTag(Integer catId, String tagName) {
        if (tagName != null && !tagName.isEmpty() && catId > 0) {
            database = getWritableDatabase();
            // Rows are only decremented and never deleted, so an unused tag stays with num 0 and
            // searchTags hides it through its num > 0 clause.
            database.execSQL("UPDATE Tags SET num = num - 1 WHERE name = ? AND _idCat = " + catId + ";",
                    new Object[]{ tagName });
        }
    }

    /**
     * Returns at most 20 distinct tag names still in use. Grouping by name merges the same tag
     * across folders, and with empty input the most used names come first by their summed counts.
     */
    List<String> searchTags(String inputString,  String catCrit) {
        List<String> stringsList = new ArrayList<>();
        database = getReadableDatabase();
        QueryBuilder sql = new QueryBuilder(nameColumn, "Tags");
        sql.where(catCrit);
        sql.where("num > 0");

        String[] args = null;
        if (!inputString.isEmpty()) {
            if (AppPreferences.searchAnywhere) {
                sql.where("lower(name) GLOB '*' || ? || '*'");
                args = new String[]{ inputString };
            } else {
                sql.where("lower(name) GLOB ? || '*' OR lower(name) GLOB '* ' || ? || '*'");
                args = new String[]{ inputString, inputString };
            }
            sql.orderBy(AppPreferences.getTagOrderQuery());
        } else {
            sql.orderBy("sum(num) DESC");
        }
        sql.groupBy("name");
        sql.limit(20);

        Cursor cursor;
        try {
            cursor = database.rawQuery(sql.build(), args);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                stringsList.add(cursor.getString(0));
                cursor.moveToNext();
            }
            cursor.close();
        } catch (SQLiteException sqle) {
            StorageHelper.logMessage(appContext, "exceptions", "tagSearch: " + sql.build());
            // After logging the failed query, setBooleanPref is called with false when
            // searchIgnoreTildes is set.
            if (AppPreferences.searchIgnoreTildes) {
                AppPreferences.setBooleanPref(appContext, 37, false);
            }
        }
        return stringsList;
    }

    public synchronized long insertNote(Note note) {
        long id;

        database = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("dateModified", note.getStartKeyValue());
        cv.put("datetimeModified", note.getEndKeyValue());
        cv.put("title", note.getTitle());
        cv.put("text", note.getLinesJoined());
        cv.put("_idCat", note.getFolderId());
        cv.put("tags", note.getTagsRaw());
        cv.put("imgPath", note.getUriListsSerialized());
        cv.put("mediaType", note.getMediaTypesSerialized());
        cv.put("private", note.getLockedValue());
        cv.put("sortTitle", note.getTitleKey());
        cv.put("mosaicLayout", note.getMosaicCodesSerialized());
        cv.put("star", note.getPinnedValue());
        cv.put("titleStyle", note.getTitleStyle());
        cv.put("textStyle", note.getTextStylesJoined());
        cv.put("trashed", note.getArchivedValue());
        cv.put("separator", note.getSeparatorsJoined());
        // Media names are resolved once on insert with the application context, so fillMediaNames
        // finds nothing to fill for new notes.
        cv.put("mediaNames", note.resolveMediaNames(appContext));

        id = database.insert("Note", null, cv);

        // The new note's position starts equal to its id, the same rule onUpgrade applied to older
        // notes.
        String query = "UPDATE Note SET pos = " + id + " WHERE _id = " + id + ";";
        database.execSQL(query);

        query = "UPDATE Cats SET numTotal = numTotal + 1, lastUsed = " + NoteUtils.toTimestampKey(0L, true)
                + " WHERE _id = " + note.getFolderId() + ";";
        database.execSQL(query);

        // Each tag adds one use to its counter in the note's folder, which deleteNote and
        // updateNote later reduce.
        for (MediaSpec spec : note.getTags()) addTagRef(spec);
        return id;
    }
}
