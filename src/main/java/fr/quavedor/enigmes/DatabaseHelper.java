package fr.quavedor.enigmes;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Ships a prebuilt SQLite file from the app assets, copies it into the app database directory and
 * then reads it in read-only mode. onCreate and onUpgrade are left empty because the schema comes
 * with the copied file.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	// The Android's default system path of your application database, replaced in the constructor
	// by the folder that getReadableDatabase really uses.
	private static String DB_PATH = "/data/data/fr.quavedor.enigmes/databases/";

	private static String DB_NAME = "enigmes.sqlite";

	/**
	 * This is the cached row count of the enigma table, and -1 means it has not been counted yet.
	 * It is static, so all instances share it for the life of the process.
	 */
	private static int numberOfEnigmaInDB = -1;

	private SQLiteDatabase dbh;

	private final Context myContext;

	/**
	 * The order here must match the indexes 0 to 4 used in cursorToEnigma.
	 */
	String[] allColumns = { "_id", "title", "enigma", "solution", "difficulty" };

	/**
	 * Constructor Takes and keeps a reference of the passed context in order to
	 * access to the application assets and resources.
	 * 
	 * @param context
	 */
	public DatabaseHelper(Context context) {

		super(context, DB_NAME, null, 1);
		this.myContext = context;
		DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";
	}

	/**
	 * Creates a empty database on the system and rewrites it with your own
	 * database.
	 */
	public void createDataBase() throws IOException {
		// The file is copied when it is missing or when its size differs from the asset's size.
		boolean dbExist = checkDataBase();
		boolean dbNeedUpdate = needUpdate();

		// Si la bdd n'existe pas, on la copie
		// Si elle existe mais qu'il faut la mettre a jour on la remplace
		if (!dbExist || dbNeedUpdate) {
			// On reinitialise la base :
			this.getReadableDatabase();
			// The getReadableDatabase call above creates the databases directory and file first,
			// so FileOutputStream can open the target path.
			try {
				copyDataBase();
			} catch (IOException e) {
				// An unchecked Error stops the caller, so the app never runs on a partly copied
				// file.
				throw new Error("Error copying database");
			}
		}
	}

	/**
	 * Check if the database already exist to avoid re-copying the file each
	 * time you open the application.
	 * 
	 * @return true if it exists, false if it doesn't
	 */
	private boolean checkDataBase() {

		SQLiteDatabase checkDB = null;
		try {
			String myPath = DB_PATH + DB_NAME;
			// Opening fails with SQLiteException when the file is absent or is not a database, and
			// that is reported as false.
			checkDB = SQLiteDatabase.openDatabase(myPath, null,
					SQLiteDatabase.OPEN_READONLY);
		} catch (SQLiteException e) {
			// database doesn't exist yet.
		}
		if (checkDB != null) {
			checkDB.close();
		}
		return checkDB != null;
	}

	/**
	 * Check if the database needs to be updated (compared to DB asset)
	 * 
	 * @return true if it needs to be updated or the asset can't be read,
	 *         false otherwise
	 */
	private boolean needUpdate() {
		File dbFile = new File(DB_PATH + DB_NAME);
		// File.length gives 0 for a missing file.
		long lengthFile = dbFile.length();
		try {
			InputStream myInput = myContext.getAssets().open(DB_NAME);
			byte[] buffer = new byte[1024];
			int length = 0;
			int lengthInput = 0;
			// The asset is read to the end only to count its bytes. Only the size is compared, so
			// an asset of the same length with different content is not copied again.
			while ((length = myInput.read(buffer)) > 0) {
				lengthInput += length;
			}
			myInput.close();
			if(lengthFile!=lengthInput){
				return true;
			}
			return false;
		} catch (IOException e) {

		}
		// An unreadable asset counts as needing an update, which leads createDataBase to attempt a
		// copy.
		return true;
	}

	/**
	 * Copies your database from your local assets-folder to the just created
	 * empty database in the system folder.
	 */
	private void copyDataBase() throws IOException {
		Log.v("debug", "Copying DB...");
		// Open your local db as the input stream
		InputStream myInput = myContext.getAssets().open(DB_NAME);

		// Path to the just created empty db
		String outFileName = DB_PATH + DB_NAME;

		// Open the empty db as the output stream
		OutputStream myOutput = new FileOutputStream(outFileName);

		// transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}

		// Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();

	}

	public void openDataBase() throws SQLException {

		// Open the database
		String myPath = DB_PATH + DB_NAME;
		dbh = SQLiteDatabase.openDatabase(myPath, null,
				SQLiteDatabase.OPEN_READONLY);
	}

	@Override
	public synchronized void close() {

		if (dbh != null)
			dbh.close();

		super.close();

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public Enigma getFirstEnigma() {
		// Expects a row whose _id is 1.
		Cursor cursor = dbh.query("enigma", allColumns, "_id = 1", null, null,
				null, null);
		cursor.moveToFirst();
		return cursorToEnigma(cursor);
	}

	/**
	 * Draws ids in [1, count] up to count-1 times and skips id 3 and ids with no row. Matches
	 * against history use Enigma.equals, which compares ids only. For example, with 10 rows there
	 * are 9 draws over ids 1 to 10. If every draw fails, it starts again with an empty history, so
	 * any existing row is accepted.
	 */
	public Enigma pickRandomEnigma(List enigmaHistory) {
		Random random = new Random();
		if (numberOfEnigmaInDB == -1)
			initNumberOfEnigmaInDB();
		// On "tente" un maximum de tirage.
		for (int i = 0; i < numberOfEnigmaInDB - 1; i++) {
			int id = random.nextInt(numberOfEnigmaInDB) + 1;
			if (id != 3) {
				Cursor cursor = dbh.query("enigma", allColumns, "_id = " + id,
						null, null, null, null);
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					Enigma enigma = cursorToEnigma(cursor);
					if (!enigmaHistory.contains(enigma)) {
						cursor.close();
						return enigma;
					}
				}
				cursor.close();
			}
		}
		return pickRandomEnigma(new ArrayList());
	}

	public Enigma getEnigmaById(Long id) {
		Enigma enigma = null;
		Cursor cursor = dbh.query("enigma", allColumns, "_id = " + id, null,
				null, null, null);
		// Returns null when no row has that id.
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			enigma = cursorToEnigma(cursor);
		}
		cursor.close();
		return enigma;
	}

	private void initNumberOfEnigmaInDB() {
		String[] column = { "_id" };
		Cursor cursor = dbh.query("enigma", column, null, null, null, null,
				null);
		// Only the rows are counted, and the value is kept until the process ends.
		numberOfEnigmaInDB = cursor.getCount();
		cursor.close();
	}

	private Enigma cursorToEnigma(Cursor cursor) {
		Enigma enigma = new Enigma();
		enigma.id = cursor.getLong(0);
		enigma.title = cursor.getString(1);
		enigma.enigma = cursor.getString(2);
		enigma.solution = cursor.getString(3);
		enigma.difficulty = cursor.getString(4);
		return enigma;
	}

	public Cursor fetchAllEnigmas() {
		Cursor cursor = dbh.query("enigma", new String[] { "_id", "title",
				"difficulty" }, null, null, null, null, "title");
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

}
