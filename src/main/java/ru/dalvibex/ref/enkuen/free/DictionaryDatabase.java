/*
 * Gives the app read access to a dictionary database and read-write access to a separate database
 * of favorites and history, both opened from a directory stored in shared preferences. Most public
 * methods first check the opened flag and, if it is false, call openDatabases, which opens both
 * files, probes the schema and sets the encrypted flag; if that open fails the method returns
 * null, false or nothing. Single-word searches are prefix range scans, and multi-word searches
 * build nested SQL with one layer per token. Favorites and history rows can carry a section path
 * that getCaseNamePath builds by walking up the structure table.
 */
package ru.dalvibex.ref.enkuen.free;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Extends SQLiteOpenHelper, but the two working handles are opened directly in openDatabases, and
 * onCreate and onUpgrade do nothing.
 */
public class DictionaryDatabase extends SQLiteOpenHelper {

	private static final int DATABASE_VERSION = 1;
	/**
	 * File names appended to the preference directory in openDatabases; dictDbName is also passed
	 * to the helper constructor.
	 */
	private static String dictDbName = "dict.db";
	private static String favDbName = "fav.db";
	
	/**
	 * Read by openDatabases to reach the default shared preferences.
	 */
	Context context;
	
	/**
	 * dictDb is opened read-only and favDb read-write; addFavorite and addHistory use both
	 * handles.
	 */
	private SQLiteDatabase dictDb, favDb;
	private boolean opened = false; // state of opened databases
	
	// Whether the dictionary database contains the 'encrypted' table
	boolean encrypted = false;
	
	// Schema features of the opened databases
    Boolean hasWordsIndex = false;
    /**
     * Set by checkSchema when the dictionary table has a column named id.
     */
    Boolean hasIdColumn = false;
    /**
     * Set by checkSchema when the favorites table has a parentid column; addFavorite and
     * addHistory use it to choose their INSERT column list.
     */
    Boolean hasParentIdColumn = false;
    
    /**
     * Only stores the context; no file is opened until a method needs the databases.
     */
    public DictionaryDatabase(Context context) {
		super(context, dictDbName, null, DATABASE_VERSION);
		this.context = context;
	}
    
    @Override
	public void onCreate(SQLiteDatabase db) {}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
    
    private void checkSchema() {
    	Cursor cursor = 
    		dictDb.rawQuery("SELECT name FROM sqlite_master WHERE name='wordsindex';", null);
    	
    	if (cursor != null) {
    	    // Any sqlite_master entry named wordsindex counts, whether it is a table or an index.
    	    if (cursor.moveToFirst()) hasWordsIndex = true; else hasWordsIndex = false;
    	    cursor.close();
        }

    	hasIdColumn = false;
    	cursor = dictDb.rawQuery("PRAGMA table_info(dictionary);", null);
    	if (cursor != null && cursor.moveToFirst()) {
    		int nameIndex = cursor.getColumnIndex("name");
    		do {
    			String colName = cursor.getString(nameIndex);
    			if (colName.equals("id")) hasIdColumn = true;
        	} while (cursor.moveToNext());
    	}
    	cursor.close();
    	
    	hasParentIdColumn = false;
    	cursor = favDb.rawQuery("PRAGMA table_info(favorites);", null);
    	if (cursor != null && cursor.moveToFirst()) {
    		int nameIndex = cursor.getColumnIndex("name");
    		do {
    			String colName = cursor.getString(nameIndex);
    			if (colName.equals("parentid")) hasParentIdColumn = true;
        	} while (cursor.moveToNext());
    	}
    	cursor.close();
    }
    
    /**
     * Returns at most one row; the description column is descrblob when the dictionary has the
     * encrypted table and descr otherwise, so callers must read the column under the matching
     * name.
     */
    public Cursor queryById(Integer id) {
    	if (!opened) if (!openDatabases()) return null;
    	
    	Cursor cursor;
    	if (encrypted) {
    		cursor = dictDb.rawQuery("SELECT _id, word, caseword, descrblob, direction FROM dictionary WHERE _id = ? LIMIT 1", new String[] {id.toString()});
    	} else {
    		cursor = dictDb.rawQuery("SELECT _id, word, caseword, descr, direction FROM dictionary WHERE _id = ? LIMIT 1", new String[] {id.toString()});
    	}
    	
  	    return cursor;
    }
    
    /**
     * Exact match on the word column, with the same descr or descrblob choice as queryById.
     */
    public Cursor queryByWord(String word) {
    	if (!opened) if (!openDatabases()) return null;
    	
   	    Cursor cursor;
       	if (encrypted) {
    		cursor = dictDb.rawQuery("SELECT _id, word, caseword, descrblob, direction FROM dictionary WHERE word = ? LIMIT 1", new String[] {word});
    	} else {
    		cursor = dictDb.rawQuery("SELECT _id, word, caseword, descr, direction FROM dictionary WHERE word = ? LIMIT 1", new String[] {word});
    	}
    	
   	    return cursor;
    }
    
    public Cursor searchWords(String query, Integer direction) {
    	if (!opened) if (!openDatabases()) return null;
    	
    	Cursor cursor;
    	query = query.toLowerCase(Locale.getDefault());
    	// Direction 0 means no direction filter.
    	if (direction.equals(0)) { // any direction
    		cursor = dictDb.rawQuery("SELECT dictionary._id, dictionary.word, dictionary.caseword, dictionary.direction FROM dictionary WHERE (dictionary.word >= ?) AND (dictionary.word < ?) ORDER BY dictionary.word LIMIT 150", new String[] {query, query + "\uFFFF"});
    	} else { // only the given direction
    		// With a direction, the prefix scan is first capped at 10000 rows, then filtered by
    		// direction and capped at 150, so matches beyond the first 10000 prefix rows are never
    		// examined.
    		cursor = dictDb.rawQuery("SELECT dictionary._id, dictionary.word, dictionary.caseword, dictionary.direction FROM (SELECT dictionary._id, dictionary.word, dictionary.caseword, dictionary.direction FROM dictionary WHERE (dictionary.word >= ?) AND (dictionary.word < ?) LIMIT 10000) AS dictionary WHERE (dictionary.direction = ?) ORDER BY dictionary.word LIMIT 150", new String[] {query, query + "\uFFFF", direction.toString()});
    	}
    	
	    return cursor;
    }
    
    /**
     * Removes every favorite for this dictionary row; nothing happens if the databases cannot be
     * opened.
     */
    public void deleteFavorite(Integer dictId) {
    	if (!opened) if (!openDatabases()) return;
    	
   	    favDb.execSQL("DELETE FROM favorites WHERE dict_id = ?", new String[] {dictId.toString()});
    }
    
    /**
     * Works as an upsert keyed by dict_id: an existing favorite only gets a new updatetime,
     * otherwise a row is inserted. With addParentId, caseword is prefixed by the section path, so
     * path 'A  |  B' and caseword 'x' give 'A  |  B  |  x'.
     */
    public void addFavorite(String word, String caseword, Integer direction, Integer dictId, Boolean addParentId) {
    	if (!opened) if (!openDatabases()) return;
    	
    	// First we check if this item is in favorites
   	    Cursor cursor = favDb.rawQuery("SELECT _id FROM favorites WHERE dict_id = ? LIMIT 1", new String[] {dictId.toString()});
   	    // Milliseconds since the epoch; getHistory sorts on this value, newest first.
   	    Long timestamp = System.currentTimeMillis();
   	    if (cursor.moveToFirst()) { // have this item
   	    	Integer favId = cursor.getInt(cursor.getColumnIndex("_id"));
   	    	favDb.execSQL("UPDATE favorites SET updatetime=? WHERE _id=?", new Object[] {timestamp, favId});
   	    } else {
   	    	if (addParentId) {
   	    		// Also need to get parent case name
   	   		    Cursor cursorParent = dictDb.rawQuery("SELECT parentid FROM dictionary WHERE _id = ? LIMIT 1", new String[]{dictId.toString()});
   	   		    if (cursorParent.moveToFirst()) {
   	   		    	// The article's parentid is the starting point of the walk up the structure
   	   		    	// table.
   	   		    	String casenamePath = getCaseNamePath(cursorParent.getInt(cursorParent.getColumnIndex("parentid")));        
   	   		        // With an empty path, caseword is left without a leading separator.
   	   		        if (!casenamePath.equals("")) casenamePath = casenamePath.concat("  |  ");
   	   		        caseword = casenamePath.concat(caseword);
   	   		    }
   	   		    cursorParent.close();
   	    	}
   	    	
   	    	// The column list depends on the favorites schema detected by checkSchema; in both
   	    	// forms the direction argument fills the third column.
   	    	if (hasParentIdColumn) {
   	    		favDb.execSQL("INSERT INTO favorites (word, caseword, parentid, dict_id, updatetime) VALUES (?, ?, ?, ?, ?)", new Object[] {word, caseword, direction, dictId, timestamp});
   	    	} else {
   	    		favDb.execSQL("INSERT INTO favorites (word, caseword, direction, dict_id, updatetime) VALUES (?, ?, ?, ?, ?)", new Object[] {word, caseword, direction, dictId, timestamp});
   	    	}
   	    } // end of 'if' cursor.movetofirst()
   	    
   	    cursor.close();
    }
    
    /**
     * Uses the same upsert pattern as addFavorite, but on the history table. For an existing
     * entry, updatetime is raised on every row with this dict_id, which moves the entry to the top
     * of getHistory.
     */
    public void addHistory(String word, String caseword, Integer direction, Integer dictId, Boolean addParentId) {
    	if (!opened) if (!openDatabases()) return;
    	
   	    Cursor cursor = favDb.rawQuery("SELECT _id FROM history WHERE dict_id = ? ORDER BY caseword LIMIT 1", new String[] {dictId.toString()});
   	    Long timestamp = System.currentTimeMillis();
   	    if (cursor.moveToFirst()) { // have this item, need to raise update time
   	    	favDb.execSQL("UPDATE history SET updatetime = ? WHERE dict_id = ?", new Object[] { timestamp, dictId });
   	    } else { // simple item - just add it
   	    	if (addParentId) {
   	   		    Cursor cursorParent = dictDb.rawQuery("SELECT parentid FROM dictionary WHERE _id = ? LIMIT 1", new String[] {dictId.toString()});
   	   		    if (cursorParent.moveToFirst()) {
   	   		    	String casenamePath = getCaseNamePath(cursorParent.getInt(cursorParent.getColumnIndex("parentid")));        
   	   		        if (!casenamePath.equals("")) casenamePath = casenamePath.concat("  |  ");
   	   		        caseword = casenamePath.concat(caseword);
   	   		    }
   	   		    cursorParent.close();
           	}
           	// History inserts follow the favorites schema flag as well, because checkSchema
           	// inspects only the favorites table.
           	if (hasParentIdColumn) {
           		favDb.execSQL("INSERT INTO history (word, caseword, parentid, dict_id, updatetime) VALUES (?, ?, ?, ?, ?)", new Object[] {word, caseword, direction, dictId, timestamp});
           	} else {
           		favDb.execSQL("INSERT INTO history (word, caseword, direction, dict_id, updatetime) VALUES (?, ?, ?, ?, ?)", new Object[] {word, caseword, direction, dictId, timestamp});
           	}

   	    } // end of 'if' cursor.movetofirst()
   	    
   	    cursor.close();
    }
    
    /**
     * Recomputes the opened flag from the live handles, so if a handle was closed the flag resets
     * and the next query reopens both files.
     */
    public boolean isOpen() {
    	if (dictDb != null && favDb != null && dictDb.isOpen() && favDb.isOpen()) {
    		opened = true;
    	} else {
    		opened = false;
    	}
    	return opened;
    }
    
    /**
     * Opens favDb first, then dictDb, from the directory in the 'dbpath' preference. Any
     * exception, whether from opening or from checkSchema, closes favDb if it is open and returns
     * false without setting opened to true.
     */
    public boolean openDatabases() {
    	try {
    	    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    	    String dbPath = sp.getString("dbpath", "");
    	    String favDbFile = dbPath + "/" + DictionaryDatabase.favDbName;
    	    String dictDbFile = dbPath + "/" + DictionaryDatabase.dictDbName;
    	    favDb = SQLiteDatabase.openDatabase(favDbFile, null, SQLiteDatabase.OPEN_READWRITE);
    	    dictDb = SQLiteDatabase.openDatabase(dictDbFile, null, SQLiteDatabase.OPEN_READONLY);
    	    checkSchema();

    	    // Must be set before hasEncryptedTable runs, because that method would otherwise see
    	    // opened as false and call openDatabases again.
    	    opened = true;
    	    encrypted = hasEncryptedTable();

    	    return true;
	    } catch (Exception e) {
	    	if (favDb != null && favDb.isOpen()) favDb.close();
	    	return false;
	    }
    }
    
    @Override
    public synchronized void close() {
    	try {
    	    if (dictDb != null) dictDb.close();
            if (favDb != null) favDb.close();
            opened = false;
    	    super.close();
	    } catch (Exception e) {}
    }
    
    /**
     * Newest first by updatetime, capped at 600 rows.
     */
    public Cursor getHistory() {
    	if (!opened) if (!openDatabases()) return null;
    	
   	    Cursor cursor = favDb.rawQuery("SELECT * FROM history ORDER BY updatetime DESC LIMIT 600", null);
   	    return cursor;
    }
    
    /**
     * Same as queryById, but also returns the parentid column.
     */
    public Cursor getArticleDetails(Integer id) {
    	if (!opened) if (!openDatabases()) return null;
    	
    	Cursor cursor;
    	if (encrypted) {
    		cursor = dictDb.rawQuery("SELECT _id, word, caseword, descrblob, direction, parentid FROM dictionary WHERE _id = ? LIMIT 1", new String[] {id.toString()});
	    } else {
	    	cursor = dictDb.rawQuery("SELECT _id, word, caseword, descr, direction, parentid FROM dictionary WHERE _id = ? LIMIT 1", new String[] {id.toString()});
	    }
	    
	    return cursor;
    }
    
    /**
     * Prefix search on structure names, limited to rows with searchable='1' and ordered by
     * ordernum, then name.
     */
    public Cursor searchStructure(String word) {
    	if (!opened) if (!openDatabases()) return null;
    	
    	String workWord = word.toLowerCase(Locale.getDefault());
   	    Cursor cursor = dictDb.rawQuery("SELECT * FROM structure WHERE (structure.name >= ?) AND (structure.name < ?) AND (structure.searchable='1') ORDER BY ordernum, name ASC LIMIT 150", new String[]{workWord, workWord + "\uFFFF"});
   	    return cursor;
    }
    
    public Cursor searchStructureByWords(String searchWords) {
        if (!opened) if (!openDatabases()) return null;
        
        StringTokenizer st = new StringTokenizer(searchWords, " ");
        StringBuilder querySQL = new StringBuilder(500);
    	StringBuilder querySQLFull = new StringBuilder(500);
    	// Two slots per token: the prefix and its exclusive upper bound.
    	String[] args = new String[st.countTokens() * 2];
    	Integer argsCounter = 0;
        while (st.hasMoreTokens()) {
        	StringBuilder word = new StringBuilder(100);
        	args[argsCounter] = st.nextToken();
        	Integer charCounter = 0;
        	while (charCounter < args[argsCounter].length()) {
        		char ch = args[argsCounter].charAt(charCounter);
        		if (Character.isLetter(ch) || Character.isDigit(ch) || ch == '-' || ch == '\'') {
        			word.append(ch);
        		}
        		charCounter ++;
        	}
        	// The cleaned token replaces the raw one; if it is empty, argsCounter does not advance
        	// and the next token overwrites this slot.
        	args[argsCounter] = word.toString();
        	if (!args[argsCounter].equals("")) {
        		word.append('\uFFFF');
        		args[argsCounter + 1] = word.toString();
            	// Openings collect in querySQL and closings in querySQLFull. The first token's
            	// closing, appended first, ends up innermost and holds the first pair of
            	// placeholders, so placeholder order matches args order.
            	querySQL.append("SELECT DISTINCT structure.* FROM (");
            	// Each layer takes at most 20 matching words from structwords and at most 50
            	// structure rows.
            	querySQLFull.append(") AS structure, structwordsindex, (SELECT * FROM structwords WHERE ((structwords.word >= ?) AND (structwords.word < ?)) LIMIT 20) AS structwords WHERE (structure._id = structwordsindex.structid) AND (structwords._id = structwordsindex.wordid) ORDER BY structure.ordernum, structure.name ASC LIMIT 50");
            	argsCounter += 2;
        	}
        }
        // drop slots of tokens that had no usable characters
        args = Arrays.copyOf(args, argsCounter);
        // no token had one: nothing can match
        if (argsCounter.equals(0)) return dictDb.rawQuery("SELECT * FROM structure WHERE 0", null);
        // The final statement is the openings, then the base table name, then the closings.
        querySQLFull = querySQL.append("structure").append(querySQLFull);
        Cursor cursor = dictDb.rawQuery(querySQLFull.toString(), args);
        
        return cursor;
    }
    
    /**
     * Uses the same token cleaning and nesting as searchStructureByWords, but over dictionary
     * articles linked through wordsindex to the words table; tokens are not lowercased here.
     */
    public Cursor searchDictionaryByWords(String searchWords) {
        if (!opened) if (!openDatabases()) return null;
        
        StringTokenizer st = new StringTokenizer(searchWords, " ");
        StringBuilder querySQL = new StringBuilder(500);
    	StringBuilder querySQLFull = new StringBuilder(500);
    	String[] args = new String[st.countTokens() * 2];
    	Integer argsCounter = 0;
        while (st.hasMoreTokens()) {
        	StringBuilder word = new StringBuilder(100);
        	args[argsCounter] = st.nextToken();
        	Integer charCounter = 0;
        	while (charCounter < args[argsCounter].length()) {
        		char ch = args[argsCounter].charAt(charCounter);
        		if (Character.isLetter(ch) || Character.isDigit(ch) || ch == '-' || ch == '\'') {
        			word.append(ch);
        		}
        		charCounter ++;
        	}
        	args[argsCounter] = word.toString();
        	if (!args[argsCounter].equals("")) {
        		word.append('\uFFFF');
        		args[argsCounter + 1] = word.toString();
            	querySQL.append("SELECT DISTINCT dictionary.* FROM (");
            	querySQLFull.append(") AS dictionary, wordsindex, (SELECT * FROM words WHERE ((words.word >= ?) AND (words.word < ?)) LIMIT 20) AS words WHERE (words._id = wordsindex.wordid) AND (dictionary._id = wordsindex.articleid) ORDER BY dictionary.ordernum, dictionary.word ASC LIMIT 50");
            	argsCounter += 2;
        	}
        }
        // drop slots of tokens that had no usable characters
        args = Arrays.copyOf(args, argsCounter);
        // no token had one: nothing can match
        if (argsCounter.equals(0)) return dictDb.rawQuery("SELECT * FROM dictionary WHERE 0", null);
        querySQLFull = querySQL.append("dictionary").append(querySQLFull);
        Cursor cursor = dictDb.rawQuery(querySQLFull.toString(), args);
        
        return cursor;
    }
    
    /**
     * Deletes every history row, then VACUUM rebuilds the favorites file to release the freed
     * pages.
     */
    public void clearHistory() {
    	if (!opened) if (!openDatabases()) return;
    	
   	    favDb.execSQL("DELETE FROM history", new Object[0]);
   	    favDb.execSQL("VACUUM", new Object[0]);
    }
    
    public void deleteHistory(Integer dictId) {
    	if (!opened) if (!openDatabases()) return;
    	
   	    favDb.execSQL("DELETE FROM history WHERE dict_id = ?", new Object[] {dictId.toString()});
    }
    
    /**
     * Returns false both when no favorite exists and when the databases cannot be opened.
     */
    public Boolean isFavorite(Integer id) {
    	if (!opened) if (!openDatabases()) return false;
    	
   	    Cursor cursor = favDb.rawQuery("SELECT _id FROM favorites WHERE dict_id = ? LIMIT 1", new String[]{id.toString()});
   	    if (cursor.moveToFirst()) {
   	    	cursor.close();
   	    	return true;
   	    } else {
   	    	cursor.close();
   	    	return false;
   	    }
    }
    
    /**
     * Alphabetical by word, capped at 600 rows.
     */
    public Cursor getFavorites() {
    	if (!opened) if (!openDatabases()) return null;
    	
   	    Cursor cursor = favDb.rawQuery("SELECT * FROM favorites ORDER BY word ASC LIMIT 600", null);
   	    return cursor;
    }
    
    /**
     * Uses the same lowercase prefix range as searchWords, but returns all columns, only for
     * searchable rows, ordered by ordernum before word.
     */
    public Cursor searchDictionary(String word) {
    	if (!opened) if (!openDatabases()) return null;
    	
    	String workWord = word.toLowerCase(Locale.getDefault());
   	    Cursor cursor = dictDb.rawQuery("SELECT * FROM dictionary WHERE (dictionary.word >= ?) AND (dictionary.word < ?) AND (dictionary.searchable='1') ORDER BY ordernum, word ASC LIMIT 150", new String[]{workWord, workWord + "\uFFFF"});
   	    return cursor;
    }
    
    public void clearFavorites() {
    	if (!opened) if (!openDatabases()) return;
    	
   	    favDb.execSQL("DELETE FROM favorites", new Object[0]);
   	    favDb.execSQL("VACUUM", new Object[0]);
    }
    
    /**
     * Unlike hasEncryptedTable, this returns null when the databases cannot be opened; any
     * sqlite_master entry named words counts.
     */
    public Boolean hasWordsTable() {
    	if (!opened) if (!openDatabases()) return null;
    	
    	Boolean hasWTable = false;
    	Cursor cursor = dictDb.rawQuery("SELECT DISTINCT name FROM sqlite_master WHERE name = 'words'", null);
        if (cursor != null) {
    	    if (cursor.getCount() > 0) {
    		    hasWTable = true;
    		    cursor.close();
    	    } else {
    		    cursor.close();
    	    }
        }
        return hasWTable;
    }
    
    /**
     * Walks up the structure table from parentId, following each row's parentid and prepending its
     * casename with '  |  ' between levels; the top row, whose parentid is 0, is not added. For 5
     * ('B', parent 3), then 3 ('A', parent 1), then 1 (parent 0), the result is 'A  |  B'. A
     * parentId of 0 gives an empty string.
     */
    public String getCaseNamePath(Integer parentId) {
    	if (!opened) if (!openDatabases()) return null;
    	
    	String casenamePath = "";
        // limit on the number of parent levels walked, as a safety margin
        Integer safeCounter = 0;
        // Caps the walk at 7 lookups. A row that is not found leaves parentId unchanged, so the
        // loop then repeats the same query until the counter runs out.
        while (parentId != 0 && safeCounter < 7) { 
        	Cursor cursorParent = dictDb.rawQuery("SELECT _id, casename, parentid FROM structure WHERE (_id = ?) LIMIT 1", new String[]{parentId.toString()});
        	if (cursorParent.moveToFirst()) {
        		int nameIndex = cursorParent.getColumnIndex("casename");
   	            parentId = cursorParent.getInt(cursorParent.getColumnIndex("parentid"));
   	            if (parentId != 0) {
   	            	if (!casenamePath.equals("")) casenamePath = "  |  ".concat(casenamePath);
   	            	casenamePath = cursorParent.getString(nameIndex).concat(casenamePath);
   	            }
   	        }
   	        cursorParent.close();
   	        
   	        safeCounter++;
        }
        
        return casenamePath;
    }
    
    /**
     * Any sqlite_master entry whose tbl_name is 'encrypted' counts, including an index on such a
     * table; returns false when the databases cannot be opened.
     */
    public boolean hasEncryptedTable() {
    	if (!opened) if (!openDatabases()) return false;
    	
    	boolean hasEncTable = false;
    	Cursor cursor = dictDb.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = 'encrypted'", null);
        if (cursor != null) {
    	    if (cursor.getCount() > 0) {
    		    hasEncTable = true;
    		    cursor.close();
    	    } else {
    		    cursor.close();
    	    }
        }
        return hasEncTable;
    }
    
    /**
     * Does not open the databases. Returns 0 when they are closed or the dictionary has no
     * encrypted table, and otherwise the versionid from the first row of that table.
     */
    public int getEncryptedVersion() {
    	if (!opened) return 0;
    
    	int encryptedVersionId = 0;
    	if (encrypted) {
    		Cursor cursor = dictDb.rawQuery("SELECT versionid FROM encrypted", null);
            if (cursor != null) {
            	cursor.moveToFirst();
            	encryptedVersionId = cursor.getInt(cursor.getColumnIndex("versionid"));
            	cursor.close();
            }
    	}
    	
    	return encryptedVersionId;
    }
    
    /**
     * A parentId of 0 is replaced by the _id of a structure row whose parentid is 0, so the root's
     * children are listed rather than the root itself. Results are ordered by ordernum, then name,
     * capped at 150.
     */
    public Cursor getStructureChildren(Integer parentId) {
    	if (!opened) if (!openDatabases()) return null;
    	
    	Cursor cursor;
    	if (parentId.equals(0)) {
    		// if parentId is 0, use the id of the root structure entry instead
    		Cursor tmpCursor = dictDb.rawQuery("SELECT _id FROM structure WHERE parentid=0 LIMIT 1", null);
    		tmpCursor.moveToFirst();
    		parentId = tmpCursor.getInt(tmpCursor.getColumnIndex("_id"));
    		tmpCursor.close();
    		cursor = dictDb.rawQuery("SELECT * FROM structure WHERE parentid=? ORDER BY ordernum, name ASC LIMIT 150", new String[]{parentId.toString()});
   		} else {
   			cursor = dictDb.rawQuery("SELECT * FROM structure WHERE parentid=? ORDER BY ordernum, name ASC LIMIT 150", new String[]{parentId.toString()});
   		}
    	
    	return cursor;
    }
    
    /**
     * Lists dictionary articles under a structure node; 0 resolves to the root structure row the
     * same way as in getStructureChildren.
     */
    public Cursor getDictionaryChildren(Integer parentId) {
    	if (!opened) if (!openDatabases()) return null;
    	
    	Cursor cursor;
    	if (parentId.equals(0)) {
    		// if parentId is 0, use the id of the root structure entry instead
    		Cursor tmpCursor = dictDb.rawQuery("SELECT _id FROM structure WHERE parentid=0 LIMIT 1", null);
    		tmpCursor.moveToFirst();
    		parentId = tmpCursor.getInt(tmpCursor.getColumnIndex("_id"));
    		tmpCursor.close();
    		cursor = dictDb.rawQuery("SELECT * FROM dictionary WHERE parentid = ? ORDER BY ordernum, word ASC LIMIT 150", new String[]{parentId.toString()});
    	} else {
    		cursor = dictDb.rawQuery("SELECT * FROM dictionary WHERE parentid = ? ORDER BY ordernum, word ASC LIMIT 150", new String[]{parentId.toString()});
   		}
    	
    	return cursor;
    }


}
