/*
 * Serves a bundled SQLite database read from the app's assets, plus a table of the user's own
 * recorded violations. createDataBase must run before the query methods: it copies the asset file
 * into the helper's database folder if no readable file is there yet. Every query method then
 * opens the helper's database with getReadableDatabase, runs one query, walks the cursor from the
 * first row, and turns each row into a HashMap keyed by fixed English names. The static DB_PATH,
 * set by the constructor, is shared by checkDataBase, copyDataBase and openDataBase, which open
 * the file directly instead of going through the helper.
 */
package com.mivoLix.taryfikator;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Combines a file-copying setup step with many small query methods. Callers get plain maps rather
 * than cursors, so the key names chosen in the create* and get* builders form the contract with
 * the rest of the app.
 */
public class DBHelper extends SQLiteOpenHelper {
	
	/**
	 * The helper's own database folder, taken from the context in the constructor, because
	 * checkDataBase and copyDataBase bypass the helper and open this path directly.
	 */
	private static String DB_PATH;
	/**
	 * The same name serves as the asset file to copy, the file name under DB_PATH and the name
	 * given to SQLiteOpenHelper, so all three must stay equal for the copied file to be the one
	 * the helper opens.
	 */
	private static String DB_NAME = "taryfikatorv2.sqlite";
	/**
	 * Set only by openDataBase and released in close; the query methods never use it and go
	 * through getReadableDatabase instead.
	 */
	private SQLiteDatabase myDataBase;
	private final Context myContext;
 
	
	public DBHelper(Context context) {
		super(context, DB_NAME, null, 1);
		this.myContext = context;
		// DB_PATH is static, so each new instance overwrites it with the same folder of the same
		// context's database path; the trailing slash lets callers append DB_NAME directly.
		DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";
	}	
 
  /**
   * Run once before any query: if checkDataBase can open the file, nothing is copied; otherwise
   * the asset replaces whatever file the helper created. The helper is closed at the end in both
   * cases.
   */
  public void createDataBase() throws IOException{
    	
    	boolean dbExist = checkDataBase();

    	if(dbExist){
    		
    	}
    	else{
    		// Opening through the helper creates the database file and its parent folder (onCreate
    		// does nothing), so the FileOutputStream in copyDataBase has a folder to write into;
    		// the asset bytes then overwrite this empty file.
    		this.getReadableDatabase();
    		try {
    			copyDataBase();
    		} 
    		catch (Exception e) {
    			e.printStackTrace();
        		// Any failure while copying, including a missing asset, is rethrown as an
        		// unchecked Error, so createDataBase never returns normally without a database
        		// file in place.
        		throw new Error("Error copying database");
 	        }
    	}
    	close();
    }
 
    /**
     * Tests for an existing database by trying to open DB_PATH + DB_NAME read-only; an
     * SQLiteException, as when the file is missing or unreadable, leaves checkDB null and yields
     * false.
     */
    private boolean checkDataBase(){
    	SQLiteDatabase checkDB = null;
    	try{
    		String myPath = DB_PATH + DB_NAME;
    		checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
    	}
 
    	catch(SQLiteException e){
    		//database does't exist yet.
    	}
 
    	if(checkDB != null){		
    		// Only existence matters here, so the test connection is closed immediately.
    		checkDB.close();
    	}
 
    	return checkDB != null ? true : false;
    }
 
    /**
     * Streams the asset byte for byte into DB_PATH + DB_NAME in 1024-byte chunks; FileOutputStream
     * truncates any existing file there first.
     */
    private void copyDataBase() throws IOException{
    	InputStream myInput = myContext.getAssets().open(DB_NAME);
 
    	String outFileName = DB_PATH + DB_NAME;
    	OutputStream myOutput = new FileOutputStream(outFileName);
 
    	byte[] buffer = new byte[1024];
    	int length;
    	// read returns -1 at end of stream, so the loop stops there; a 2500-byte asset is written
    	// as chunks of 1024, 1024 and 452 bytes.
    	while ((length = myInput.read(buffer))>0){
    		myOutput.write(buffer, 0, length);
    	}
 
    	myOutput.flush();
    	myOutput.close();
    	myInput.close();
    }
	
    /**
     * Deletes every user-violation row whose id column equals del and reports true when at least
     * one row went. A write on the database from getReadableDatabase works because that call
     * normally returns a writable connection.
     */
    public boolean deleteUsers(String del) {
    	SQLiteDatabase mDb = this.getReadableDatabase();
    	int delete = mDb.delete("WykroczeniaUzytkownika", "id = ?", new String[]{ del });
    	return delete > 0;
    }
    
    /**
     * Returns the highest value in the id column of WykroczeniaUzytkownika, or 0 when the table is
     * empty. MAX without GROUP BY always yields exactly one row, so the loop runs once; on an
     * empty table that row holds SQL NULL, getString gives null, and the null map entry leads to
     * the 0 branch.
     */
    public int getLastNumber() {
    	Map<String, Object> map = new HashMap<String, Object>();
    	SQLiteDatabase theDatabase = this.getReadableDatabase();
    	Cursor theCursor = theDatabase.query("WykroczeniaUzytkownika",
    			new String[] { "MAX(id)" },
    			null, null, null, null, null);
    	theCursor.moveToFirst();

    	while (!theCursor.isAfterLast()) {
    		map.put("id", theCursor.getString(0));
    		theCursor.moveToNext();
    	}
    	theCursor.close();
    	if(map.get("id")!=null) {
    		// The value goes through a String and Integer.valueOf, so an id stored with a decimal
    		// part, such as "5.0", would throw NumberFormatException here.
    		return Integer.valueOf(map.get("id").toString());
    	}
		return 0;
    }
    
    /**
     * Adds one user violation with the next id, computed as MAX(id) + 1: with ids 1, 2 and 5
     * stored, the new row gets id 6 and the name "Wykroczenie 6". The id is read and written in
     * two separate statements, so two concurrent inserts could compute the same id.
     */
    public void insertViolation(String points, String fine, boolean sleuth, String coordinates, String address,
    		boolean photo, String date, String uri) {
    	int id = getLastNumber()+1;
    	ContentValues initialValues = new ContentValues();
    	initialValues.put("id", id);
    	initialValues.put("wspolrzedne", coordinates);
    	initialValues.put("lokacja", address);
    	// Boolean values are bound by SQLite as the integers 1 or 0, which is what the sleuth and
    	// photo entries read back as strings later.
    	initialValues.put("tajniak", sleuth);
    	initialValues.put("liczba_punktow", points);
    	initialValues.put("mandat", fine);
    	initialValues.put("nazwa", "Wykroczenie "+id);
    	initialValues.put("fotoradar", photo);
    	initialValues.put("data", date);
    	initialValues.put("fotoradar_uri", uri);

		SQLiteDatabase db = this.getReadableDatabase();

    	db.insert("WykroczeniaUzytkownika", null, initialValues);
	}
    
    /**
     * Sums liczba_punktow over every user violation, with 0 for an empty table. Each value is read
     * as a string and parsed, so rows "6" and "10" give 16, while a null or non-integer text value
     * throws NumberFormatException out of this method.
     */
    public int getUsersPenaltyPoints() {
    	int usersPenaltyPoints = 0;
		SQLiteDatabase mDb = this.getReadableDatabase();
        Cursor cursor = mDb.query("WykroczeniaUzytkownika wu",
        		new String[] {"wu.liczba_punktow"}, 
        		null, 
        		null, null, null, null);
                cursor.moveToFirst();
        		while (!cursor.isAfterLast()) {
                      {
                    	  usersPenaltyPoints=usersPenaltyPoints+Integer.parseInt(cursor.getString(0));
                      		cursor.moveToNext();
                      }
                }    
        	cursor.close();
		return usersPenaltyPoints;
    }

    /**
     * Same summing walk as getUsersPenaltyPoints, over the mandat column: rows "200" and "500"
     * give 700, and an empty table gives 0.
     */
    public int getUsersFines() {
    	int usersFines = 0;
		SQLiteDatabase mDb = this.getReadableDatabase();
        Cursor cursor = mDb.query("WykroczeniaUzytkownika wu",
        		new String[] {"wu.mandat"}, 
        		null, 
        		null, null, null, null);
                cursor.moveToFirst();
        		while (!cursor.isAfterLast()) {
                      {
                    	  usersFines=usersFines+Integer.parseInt(cursor.getString(0));
                      		cursor.moveToNext();
                      }
                }    
        	cursor.close();
		return usersFines;
    }

    /**
     * Same single-row MAX lookup as getLastNumber, but over the _id column instead of id; the two
     * columns are independent, so the results can differ.
     */
    public int getLastId() {
    	Map<String, Object> map = new HashMap<String, Object>();
    	SQLiteDatabase theDatabase = this.getReadableDatabase();
    	Cursor theCursor = theDatabase.query("WykroczeniaUzytkownika",
    			new String[] { "MAX(_id)" },
    			null, null, null, null, null);
    	theCursor.moveToFirst();

    	while (!theCursor.isAfterLast()) {
    		map.put("id", theCursor.getString(0));
    		theCursor.moveToNext();
    	}
    	theCursor.close();
    	if(map.get("id")!=null) {
    		return Integer.valueOf(map.get("id").toString());
    	}
		return 0;
    }
    
 
    /**
     * Opens a separate read-only connection straight on the file, kept in myDataBase until close;
     * it does not affect the helper's own connection.
     */
    public void openDataBase() throws SQLException{
    	String mPath = DB_PATH + DB_NAME;
    	myDataBase = SQLiteDatabase.openDatabase(mPath, null, SQLiteDatabase.OPEN_READONLY);
    }
 
    @Override
	public synchronized void close() {
    	    if(myDataBase != null)
    		    myDataBase.close();
 
    	    super.close();
	}

  
	/**
	 * The schema and data arrive with the asset copy made by createDataBase, so nothing is built
	 * here; onUpgrade is likewise empty and the constructor fixes the version at 1.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		
	}
 
	
	/**
	 * Lists, for each user violation, the third dash-separated part of its data value under the
	 * key "date"; byColumn is passed as the ORDER BY clause, and null leaves the order to SQLite.
	 */
	public List<Map<String, Object>> fetchUsersDates(String byColumn) {  
		List<Map<String, Object>> values = new LinkedList<Map<String, Object>>();
		String dateParts[]; 
			SQLiteDatabase theDatabase = this.getReadableDatabase();        
	
	        Cursor theCursor = theDatabase.query("WykroczeniaUzytkownika",
	        				new String[] {"data"},
	        		null, 
	        		null, null, null, byColumn);
	
	        theCursor.moveToFirst();
	
	        	while (!theCursor.isAfterLast()) {
	              // A value with fewer than two dashes throws ArrayIndexOutOfBoundsException at
	              // dateParts[2], and a null data value throws NullPointerException.
	              // getUsersViolationsByYear tests the end of the same string against a year, so
	              // for values in that layout this part is the year.
	              dateParts=theCursor.getString(0).split("-");
	              Map<String, Object> map = new HashMap<String, Object>();
	      		map.put("date", dateParts[2]);
	      		values.add(map);
	              theCursor.moveToNext();
	        }    
	
	        theCursor.close();
		return values;
	
	}
	
	/**
	 * Returns the user violations whose id equals the given string, each built by getOneItem; the
	 * list is empty when none match and holds more than one map if ids repeat.
	 */
	public List<Map<String, Object>> getUsersViolation(String id) {
		List<Map<String, Object>> values = new LinkedList<Map<String, Object>>();
			SQLiteDatabase theDatabase = this.getReadableDatabase();
	
	        Cursor theCursor = theDatabase.query("WykroczeniaUzytkownika wu",
	        		new String[] {
	        		"wspolrzedne",
	        		"lokacja", 
	        		"tajniak",
	        		"liczba_punktow",
	        		"mandat",
	        		"id",
	        		"nazwa",
	        		"data",
	        		"fotoradar",
	        		"fotoradar_uri"}, 
	        		"wu.id = ?", 
	        		new String []{ id },
	        		null, null, null);
	        theCursor.moveToFirst();
	
	        	while (!theCursor.isAfterLast()) {
	        		values.add(getOneItem(theCursor.getString(0),
	        				theCursor.getString(1), 
	        				theCursor.getString(2),
	        				theCursor.getString(3),
	        				theCursor.getString(4),
	        				theCursor.getString(5),
	        				theCursor.getString(6), 
	        				theCursor.getString(7),
	        				theCursor.getString(8),
	        				theCursor.getString(9)));
	              theCursor.moveToNext();
	        }    
	
        theCursor.close();
		return values;
	}
	
	/**
	 * Loads every user violation, ordered by byColumn, and keeps in Java only the rows whose data
	 * string ends with year; there is no WHERE clause, so the whole table is read each time.
	 */
	public List<Map<String, Object>> getUsersViolationsByYear(String year, String byColumn) {
		List<Map<String, Object>> values = new LinkedList<Map<String, Object>>();
			SQLiteDatabase theDatabase = this.getReadableDatabase();
	
	        Cursor theCursor = theDatabase.query("WykroczeniaUzytkownika wu",
	        		new String[] {
	        		"wspolrzedne",
	        		"lokacja", 
	        		"tajniak",
	        		"liczba_punktow",
	        		"mandat",
	        		"id",
	        		"nazwa",
	        		"data",
	        		"fotoradar",
	        		"fotoradar_uri"}, 
	        		null, 
					null,
	        		null, null, byColumn);
	        theCursor.moveToFirst();
	        	while (!theCursor.isAfterLast()) {
					String s = theCursor.getString(7);
					// A row with a null data value throws NullPointerException here, stopping the
					// whole listing.
					if (s.endsWith(year))
					values.add(getOneItem(theCursor.getString(0),
										  theCursor.getString(1), 
										  theCursor.getString(2),
										  theCursor.getString(3),
										  theCursor.getString(4),
										  theCursor.getString(5),
										  theCursor.getString(6), 
										  theCursor.getString(7),
										  theCursor.getString(8),
										  theCursor.getString(9)));
					// Outside the unbraced if, so the cursor advances for matching and
					// non-matching rows alike; pulling it into the if would loop forever on the
					// first row that does not match.
					theCursor.moveToNext();
	        }    
	
        theCursor.close();
		return values;
	}
	
	/**
	 * Lists the rows of the Kategoria table as maps with "id" and "name", ordered by byColumn.
	 */
	public List<Map<String, Object>> fetchCategories(String byColumn) {
		  List<Map<String, Object>> values = new LinkedList<Map<String, Object>>();
		SQLiteDatabase theDatabase = this.getReadableDatabase();
		        
		        Cursor theCursor = theDatabase.query("Kategoria",
		        				new String[] {"_id", "nazwa"},
		        		null, 
		        		null, null, null, byColumn);
		
		        theCursor.moveToFirst();
		
		        	while (!theCursor.isAfterLast()) {
		        		values.add(createCategoryItem(theCursor.getString(0), theCursor.getString(1)));
		              theCursor.moveToNext();
		        }    
		
		        theCursor.close();
			return values;
				}
	
	/**
	 * Same as fetchCategories, but over Kategoria_mandatow, the category table joined by the fine
	 * queries.
	 */
	public List<Map<String, Object>> fetchFinesCategories(String byColumn) {
		  List<Map<String, Object>> values = new LinkedList<Map<String, Object>>();
		SQLiteDatabase theDatabase = this.getReadableDatabase();
		        
		        Cursor theCursor = theDatabase.query("Kategoria_mandatow",
		        				new String[] {"_id", "nazwa"},
		        		null, 
		        		null, null, null, byColumn);
		
		        theCursor.moveToFirst();
		
		        	while (!theCursor.isAfterLast()) {
		        		values.add(createFineCategoryItem(theCursor.getString(0), theCursor.getString(1)));
		              theCursor.moveToNext();
		        }    
		
		        theCursor.close();
			return values;
				}
	
	/**
	 * Builds the two-key map used for rows of Kategoria.
	 */
	public Map<String, Object> createCategoryItem(String id, String name) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", id);
		map.put("name",  name);
		return map;
	}
	
	/**
	 * Builds the same two-key layout for Kategoria_mandatow rows, so both category lists can be
	 * read by the same code.
	 */
	public Map<String, Object> createFineCategoryItem(String id, String name) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", id);
		map.put("name",  name);
		return map;
	}

	/**
	 * Builds a user-violation map from columns passed in the select order of getUsersViolation and
	 * getUsersViolationsByYear; the date stays in its stored string form.
	 */
	public Map<String, Object> getOneItem(String coordinates, String loc, String sl, String points, String fine,
										  String id, String name, String date, String photo, String uri) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", id);
		map.put("location", loc);
		map.put("sleuth", sl);
		map.put("points", points);
		map.put("fine", fine);
		map.put("name",  name);
		map.put("date", date);
		map.put("photo", photo);
		map.put("photo_uri", uri);
		return map;
	}

	/**
	 * Layout used by getUsersViolations: it carries both the _id and id columns, under "_id" and
	 * "id", which getLastId and getLastNumber treat separately.
	 */
	public Map<String, Object> createUserItem(String _id, String location, String sl, String points, String fine,
								 			  String id, String name, String date, String photo) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", id);
		map.put("_id",  _id);
		map.put("location", location);
		map.put("sleuth", sl);
		map.put("points", points);
		map.put("fine", fine);
		map.put("name",  name);
		map.put("date", date);
		map.put("photo", photo);
		return map;
	}
	
	/**
	 * Returns every user violation, in no set order, through createUserItem, whose parameter order
	 * matches the column order selected here.
	 */
	public List<Map<String, Object>> getUsersViolations() {
		List<Map<String, Object>> values = new LinkedList<Map<String, Object>>();
			SQLiteDatabase theDatabase = this.getReadableDatabase();
	
	        Cursor theCursor = theDatabase.query("WykroczeniaUzytkownika",
	        		new String[] {
	        		"_id",
	        		"lokacja", 
	        		"tajniak",
	        		"liczba_punktow",
	        		"mandat", 		
	        		"id",
	        		"nazwa",
	        		"data",
	        		"fotoradar"},
	        		null, 
	        		null,
	        		null, null, null);
	        theCursor.moveToFirst();
	        	while (!theCursor.isAfterLast()) {
	        		values.add(createUserItem(theCursor.getString(0),
													   theCursor.getString(1), 
													   theCursor.getString(2),
													   theCursor.getString(3),
													   theCursor.getString(4),
													   theCursor.getString(5),
													   theCursor.getString(6), 
													   theCursor.getString(7),
													   theCursor.getString(8)));
	              theCursor.moveToNext();
	        }    
	
        theCursor.close();
		return values;
	}

	public List<Map<String, Object>> fetchFinesByFine(String target, String cat, String byColumn) {  
		  List<Map<String, Object>> values = new LinkedList<Map<String, Object>>();
		SQLiteDatabase theDatabase = this.getReadableDatabase();
		        
		        // Joins each row of Mandaty to its category through the WHERE clause; cat goes to
		        // LIKE unchanged, so it matches a name exactly unless the caller adds % wildcards,
		        // as fetchFContains does on its own.
		        Cursor theCursor = theDatabase.query("Mandaty m, Kategoria_mandatow k",
		        				new String[] {"m._id", "m.kwalifikacja_wykroczenia", "m.naruszenie", 
		        				"m.naruszone_przepisy", "m.grzywna", "m.grzywna_wartosc", "k.nazwa"},
		        		"m.id_kategorii = k._id and m.grzywna_wartosc = ? and k.nazwa like ?", 
		        		new String []{ target, cat },
		        		null, null, byColumn);
		
		        theCursor.moveToFirst();
		
		        	while (!theCursor.isAfterLast()) {
		        		try {
		        		values.add(createFineItem(theCursor.getString(0), theCursor.getString(1), theCursor.getString(2), 
		        				theCursor.getString(3), theCursor.getString(4), theCursor.getString(5), theCursor.getString(6)));
		              theCursor.moveToNext();
		        		} catch (Exception e) {}
		        }    
		
		        theCursor.close();
			return values;
				}
	
	
	
	/**
	 * Map layout for one fine row; the grzywna column goes under "penalty" and grzywna_wartosc
	 * under "fineValue", and callers read these keys.
	 */
	public Map<String, Object> createFineItem(String id, String actClassification, String conductType, String violatedRules, String fine,
											  String fineValue, String category) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", id);
		map.put("actClassification",  actClassification);
		map.put("conductType", conductType);
		map.put("violatedRules", violatedRules);
		map.put("penalty", fine);
		map.put("fineValue", fineValue);
		map.put("category",  category);
		return map;
	}
	
	/**
	 * Lists fines whose grzywna_wartosc lies between from and to, both ends included, in
	 * categories whose name matches category through LIKE, ordered by byColumn.
	 */
	public List<Map<String, Object>> fetchFinesFromTo(String from, String to, String category, String byColumn) {  
		  List<Map<String, Object>> values = new LinkedList<Map<String, Object>>();
		SQLiteDatabase theDatabase = this.getReadableDatabase();
		        
		        Cursor theCursor = theDatabase.query("Mandaty m, Kategoria_mandatow k",
		        				new String[] {"m._id", "m.kwalifikacja_wykroczenia", "m.naruszenie", "m.naruszone_przepisy", "m.grzywna", "m.grzywna_wartosc",
		        					"m.id_kategorii", "k.nazwa"},
		        		"m.id_kategorii=k._id and grzywna_wartosc>=? and grzywna_wartosc<=? and k.nazwa like ?", 
		        		new String []{ from, to, category },
		        		null, null, byColumn);
		
		        theCursor.moveToFirst();
		
		        	while (!theCursor.isAfterLast()) {
		        		// The category name is read from index 7 because m.id_kategorii sits at
		        		// index 6 in the select list; adding or moving a column means renumbering
		        		// these indexes.
		        		values.add(createFineItem(theCursor.getString(0), theCursor.getString(1), theCursor.getString(2), 
		        				theCursor.getString(3), theCursor.getString(4), theCursor.getString(5), theCursor.getString(7)));
		              theCursor.moveToNext();
		        }    
		
		        theCursor.close();
			return values;
				}
	
	/**
	 * Same inclusive range query as fetchFinesFromTo, over p.liczba_punktow in Punkty_karne joined
	 * to Kategoria.
	 */
	public List<Map<String, Object>> fetchPenaltyPointsFromTo(String from, String to, String category, String byColumn) {  
		  List<Map<String, Object>> values = new LinkedList<Map<String, Object>>();
		SQLiteDatabase theDatabase = this.getReadableDatabase();
		        
		        Cursor theCursor = theDatabase.query("Punkty_karne p, Kategoria k",
		                new String[]{"p._id",
		                        "p.rodzaj_czynu",
		                        "p.kwalifikacja_czynu",
		                        "p.naruszone_przepisy",
		                        "p.liczba_punktow",
		                        "p.id_kategorii",
		                        "k.nazwa"},
		                "p.id_kategorii = k._id and p.liczba_punktow>=? and p.liczba_punktow<=? and k.nazwa like ?",
		                new String []{ from, to, category },
		                null, null, byColumn);
		
		        theCursor.moveToFirst();
		
		        	while (!theCursor.isAfterLast()) {
		        		// Index 5 holds p.id_kategorii, so the category name comes from index 6;
		        		// p.rodzaj_czynu lands under conductType and p.kwalifikacja_czynu under
		        		// actClassification, the reverse of the column order in the fine maps.
		        		values.add(createPenaltyPointItem(theCursor.getString(0), theCursor.getString(1), theCursor.getString(2),
								 									theCursor.getString(3), theCursor.getString(4), theCursor.getString(6)));
		              theCursor.moveToNext();
		        }    
		
		        theCursor.close();
			return values;
				}
		
	
	/**
	 * Lists every fine in the category whose _id equals value, with both the category name and its
	 * id in each map.
	 */
	public List<Map<String, Object>> fetchFinesWCatById(String value, String byColumn) {  
		  List<Map<String, Object>> values = new LinkedList<Map<String, Object>>();
		SQLiteDatabase theDatabase = this.getReadableDatabase();
		        
		        Cursor theCursor = theDatabase.query("Mandaty m, Kategoria_mandatow k",
		        				new String[] {"m._id", "m.kwalifikacja_wykroczenia", "m.naruszenie", "m.naruszone_przepisy",
		        						"m.grzywna", "m.grzywna_wartosc", "k.nazwa", "k._id"},
		        		"m.id_kategorii = k._id and k._id = ?",
		        		new String []{ value },
		        		null, null, byColumn);
		
		        theCursor.moveToFirst();
		
		        	while (!theCursor.isAfterLast()) {
		        		try {
		        		values.add(createFineItemWCat(theCursor.getString(0), theCursor.getString(1), theCursor.getString(2), 
		        				theCursor.getString(3), theCursor.getString(4), theCursor.getString(5), theCursor.getString(6),
		        				theCursor.getString(7)));
		              theCursor.moveToNext();
		        		} catch (Exception e) {}
		        }    
		
		        theCursor.close();
			return values;
				}
	
	/**
	 * Extends the createFineItem layout with "categoryId", taken from the last selected column
	 * k._id.
	 */
	public Map<String, Object> createFineItemWCat(String id, String actClassification, String conductType, String violatedRules, String fine, 
		String fineValue, String category, String categoryId) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", id);
		map.put("conductType",  conductType);
		map.put("actClassification", actClassification);
		map.put("violatedRules", violatedRules);
		map.put("penalty", fine);
		map.put("fineValue", fineValue);
		map.put("category",  category);
		map.put("categoryId",  categoryId);
		return map;
	}

	/**
	 * Penalty-point counterpart of fetchFinesWCatById, selecting Punkty_karne rows by the _id of
	 * their Kategoria.
	 */
	public List<Map<String, Object>> fetchPenaltyPointsWCatById(String value, String byColumn) {
		List<Map<String, Object>> values = new LinkedList<Map<String, Object>>();
			SQLiteDatabase theDatabase = this.getReadableDatabase();
	
	        Cursor theCursor = theDatabase.query("Punkty_karne p, Kategoria k",
					new String[]{"p._id",
							"p.rodzaj_czynu",
							"p.kwalifikacja_czynu",
							"p.naruszone_przepisy",
							"p.liczba_punktow",
							"k.nazwa",
							"k._id"},
					"p.id_kategorii = k._id and k._id = ?",
	        		new String []{ value },
	        		null, null, byColumn);
	
	        theCursor.moveToFirst();
	
	        	while (!theCursor.isAfterLast()) {
	        		try {
					values.add(createPenaltyPointItemWCat(theCursor.getString(0), theCursor.getString(1), theCursor.getString(2),
																		theCursor.getString(3), theCursor.getString(4), theCursor.getString(5),
																		theCursor.getString(6)));

	              theCursor.moveToNext();
	        		} catch (Exception e) {}
	        }    
	
	        theCursor.close();
		return values;
			}
	
	/**
	 * Penalty-point map with the category id; the point count goes under "penalty", the same key
	 * fines use for their amount.
	 */
	public Map<String, Object> createPenaltyPointItemWCat(String id, String conductType, String actClassification,
														  String violatedRules, String penaltyPoints, String category, String catId) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", id);
		map.put("conductType", conductType);
		map.put("actClassification", actClassification);
		map.put("violatedRules", violatedRules);
		map.put("penalty", penaltyPoints);
		map.put("category", category);
		map.put("categoryId", catId);
		return map;
	}

	/**
	 * Penalty-point map without the category id, used by the range, exact-value, search and by-id
	 * point queries.
	 */
	public  Map<String, Object> createPenaltyPointItem(String id, String conductType, String actClassification,
														 String violatedRules, String penaltyPoints, String category) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", id);
		map.put("conductType", conductType);
		map.put("actClassification", actClassification);
		map.put("violatedRules", violatedRules);
		map.put("penalty", penaltyPoints);
        map.put("category", category);
		return map;
	}
	/**
	 * Lists penalty-point rows whose liczba_punktow equals target in categories matching cat
	 * through LIKE, with cat passed unchanged as in fetchFinesByFine.
	 */
	public List<Map<String, Object>> fetchPenaltyPointsPoints(String target, String cat, String byColumn) {  
		  List<Map<String, Object>> values = new LinkedList<Map<String, Object>>();
		SQLiteDatabase theDatabase = this.getReadableDatabase();
		        
		        Cursor theCursor = theDatabase.query("Punkty_karne p, Kategoria k",
		        				new String[] {"p._id", "p.rodzaj_czynu", "p.kwalifikacja_czynu", "p.naruszone_przepisy",
		        						"p.liczba_punktow", "k.nazwa"},
		        		"p.id_kategorii = k._id and p.liczba_punktow=? and k.nazwa like ?", 
		        		new String []{ target, cat },
		        		null, null, byColumn);
		
		        theCursor.moveToFirst();
		        	while (!theCursor.isAfterLast()) {
		        		try {
		        		values.add(createPenaltyPointItem(theCursor.getString(0), theCursor.getString(1), theCursor.getString(2),
								 									theCursor.getString(3), theCursor.getString(4), theCursor.getString(5)));
		              theCursor.moveToNext();
		        		} catch (Exception e) {}
		        }    
		
		        theCursor.close();
			return values;
				}
	
	public List<Map<String, Object>> fetchPContains(String val, String cat, String byColumn) {
		List<Map<String, Object>> values = new LinkedList<Map<String, Object>>();
			SQLiteDatabase theDatabase = this.getReadableDatabase();
	
	        // Text search: both arguments are wrapped in % so each matches anywhere in the column,
	        // and an empty val matches every row of the matching categories; SQLite's LIKE ignores
	        // case only for ASCII letters.
	        Cursor theCursor = theDatabase.query("Punkty_karne p, Kategoria k",
					new String[]{"p._id", "p.rodzaj_czynu", "p.kwalifikacja_czynu", "p.naruszone_przepisy",
							"p.liczba_punktow", "k.nazwa"},
					"(p.id_kategorii = k._id and k.nazwa like ?) and p.rodzaj_czynu like ?",
	        		new String []{ "%" + cat + "%", "%" + val + "%" }, 
					null, null, byColumn);
	
	        theCursor.moveToFirst();
	        	while (!theCursor.isAfterLast()) {
	        		try {
					values.add(createPenaltyPointItem(theCursor.getString(0), theCursor.getString(1), theCursor.getString(2),
																 theCursor.getString(3), theCursor.getString(4),
																 theCursor.getString(5)));
	              theCursor.moveToNext();
	        		} catch (Exception e) {}
	        }    
	
        theCursor.close();
		return values;
			}

	/**
	 * Same substring search as fetchPContains, over the naruszenie column of Mandaty, returning
	 * maps with the category id.
	 */
	public List<Map<String, Object>> fetchFContains(String val, String cat, String byColumn) {
		List<Map<String, Object>> values = new LinkedList<Map<String, Object>>();
			SQLiteDatabase theDatabase = this.getReadableDatabase();
	
	        Cursor theCursor = theDatabase.query("Mandaty m, Kategoria_mandatow k",
					new String[]{"m._id", "m.kwalifikacja_wykroczenia", "m.naruszenie", "m.naruszone_przepisy",
							"m.grzywna", "m.grzywna_wartosc", "k.nazwa", "k._id"},
					"(m.id_kategorii = k._id and k.nazwa like ?) and m.naruszenie like ?",
	        		new String []{ "%" + cat + "%", "%" + val + "%" }, 
					null, null, byColumn);
	
	        theCursor.moveToFirst();
	        	while (!theCursor.isAfterLast()) {
	        		try {
					values.add(createFineItemWCat(theCursor.getString(0), theCursor.getString(1), theCursor.getString(2),
																theCursor.getString(3), theCursor.getString(4), theCursor.getString(5),
																theCursor.getString(6), theCursor.getString(7)));
	              theCursor.moveToNext();
	        		} catch (Exception e) {}
	        }    
	
        theCursor.close();
		return values;
			}
	  	
	/**
	 * Returns id, conductType and penalty for the Mandaty row with the given _id, or an empty map
	 * when none exists; only the first row is read.
	 */
	public Map<String, Object> fetchFineById(String id) {
		Map<String, Object> map = new HashMap<String, Object>();
		SQLiteDatabase theDatabase = this.getReadableDatabase();
		        
		        Cursor theCursor = theDatabase.query("Mandaty",
		        				new String[] {"_id", "naruszenie", "grzywna"},
		        		"_id = ?", 
		        		new String []{ id },
		        		null, null, null);
		
		        theCursor.moveToFirst();
		
		        	if (!theCursor.isAfterLast()) {
		        		map.put("id", theCursor.getString(0));
		        		map.put("conductType", theCursor.getString(1));
		        		map.put("penalty", theCursor.getString(2));
		        }    
		
		        theCursor.close();
			return map;
	}
	
	/**
	 * Full fine map for one Mandaty _id, joined to its category; the map stays empty when no row
	 * matches, or when the row's category id has no match in Kategoria_mandatow, since the join
	 * then drops it.
	 */
	public Map<String, Object> fetchFinesById(String target) {
		Map<String, Object> values = new HashMap<String, Object>();
		SQLiteDatabase theDatabase = this.getReadableDatabase();
		        
		        Cursor theCursor = theDatabase.query("Mandaty m, Kategoria_mandatow k",
		        				new String[] {"m._id", "m.kwalifikacja_wykroczenia", "m.naruszenie", "m.naruszone_przepisy",
		        					"m.grzywna", "m.grzywna_wartosc", "k.nazwa"},
		        		"m.id_kategorii = k._id and m._id=?", 
		        		new String []{ target },
		        		null, null, null);
		
		        theCursor.moveToFirst();
		
		        	if (!theCursor.isAfterLast()) {
		        		try {
		        		values = createFineItem(theCursor.getString(0), theCursor.getString(1), theCursor.getString(2), 
		        				theCursor.getString(3), theCursor.getString(4), theCursor.getString(5), theCursor.getString(6));
		        		} catch (Exception e) {}
		        }    
		
		        theCursor.close();
			return values;
	}
	
	/**
	 * Short lookup in Punkty_karne by _id, using the same three keys as fetchFineById; an empty
	 * map means no such row.
	 */
	public Map<String, Object> fetchPenaltyPointById(String id) {
		Map<String, Object> map = new HashMap<String, Object>();
		SQLiteDatabase theDatabase = this.getReadableDatabase();
	
	        Cursor theCursor = theDatabase.query("Punkty_karne",
					new String[]{"_id", "rodzaj_czynu", "liczba_punktow"},
					"_id = ?",
	        		new String []{ id },
	        		null, null, null);
	
	        theCursor.moveToFirst();
	
	        	if (!theCursor.isAfterLast()) {
	        		map.put("id", theCursor.getString(0));
	        		map.put("conductType", theCursor.getString(1));
					map.put("penalty", theCursor.getString(2));
	        }    
	
        theCursor.close();
		return map;
	}
	
	/**
	 * Full penalty-point map for one _id, joined to Kategoria, so a row whose category is missing
	 * yields an empty map like an unknown id.
	 */
	public Map<String, Object> fetchPenaltyPointsById(String target) {
		Map<String, Object> values = new HashMap<String, Object>();
		SQLiteDatabase theDatabase = this.getReadableDatabase();
	
	        Cursor theCursor = theDatabase.query("Punkty_karne p, Kategoria k",
					new String[]{"p._id", "p.rodzaj_czynu", "p.kwalifikacja_czynu", "p.naruszone_przepisy",
									"p.liczba_punktow", "k.nazwa"},
					"p.id_kategorii = k._id and p._id=?",
	        		new String []{ target },
	        		null, null, null);
	
	        theCursor.moveToFirst();
	
	        	if (!theCursor.isAfterLast()) {
	        		try {
					values = createPenaltyPointItem(theCursor.getString(0), theCursor.getString(1), theCursor.getString(2),
														    theCursor.getString(3), theCursor.getString(4), theCursor.getString(5));
	        		} catch (Exception e) {}
	        }    
	
	        theCursor.close();
		return values;
		}

	/**
	 * Left empty with the version fixed at 1, so an existing copied file is never altered by the
	 * helper; changing its contents depends on the copy in createDataBase, which skips the copy
	 * whenever a readable file already exists.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}


	
}
