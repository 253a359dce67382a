package mo.gov.dsi.idcardreader.countrydb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serves a prebuilt database shipped in assets. onCreate and onUpgrade are empty because the
 * schema comes from that file, not from SQL.
 */
public class CountryDbHelper extends SQLiteOpenHelper {
    private static String databasePath;
    private String databaseName;
    protected SQLiteDatabase database;

    private final Context context;

    public CountryDbHelper(Context context) {
        // The version stays at 1. Raising it would call onUpgrade, which changes nothing.
        super(context, "dsi.db", null, 1);
        this.context = context;

        // The Android's default system path of your application database.
        databasePath = context.getApplicationContext().getDatabasePath("dsi.db").getParent() + "/";
        databaseName = "dsi.db";
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Does nothing....
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Does nothing....
    }

    /**
     * Copies your database from your local assets-folder to the just created empty database in the
     * system folder, from where it can be accessed and handled.
     * This is done by transferring bytestream.
     * */
    private void copyDatabaseFromAssets() throws IOException {
        //Open your local db as the input stream
        InputStream myInput = context.getAssets().open(databaseName);

        // Path to the just created empty db
        String outFileName = databasePath + databaseName;

        //Open the empty db as the output stream
        OutputStream myOutput = new FileOutputStream(outFileName);

        //transfer bytes from the inputfile to the outputfile
        byte[] buffer = new byte[1024];
        int length;
        // read() returns -1 at end of stream. The loop stops there and copies in 1024-byte chunks.
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }

        //Close the streams
        myOutput.flush();
        myOutput.close();
        myInput.close();

    }

    /**
     * Check whether the database is ready to be used.
     */
    private boolean isDatabaseValid() {
        SQLiteDatabase database = null;
        try {
            // Opens the file directly to probe it. A missing file, or one without a Country table,
            // raises SQLiteException.
            database = SQLiteDatabase.openDatabase(databasePath + databaseName, null,
                    SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            database.rawQuery("SELECT count(*) FROM Country", null).close();
        } catch (SQLiteException e) {
            // database does't exist yet.
            return false;
        } finally {
            // The probe connection is always closed, so prepareDatabase can overwrite the file
            // afterwards.
            if (database != null)
                database.close();
        }
        return true;
    }

    /**
     * Creates an empty database on the system and rewrites it with your own database.
     * */
    public void prepareDatabase() {
        if (!isDatabaseValid()) {
            // Creates the databases directory and an empty file. It is closed immediately so
            // nothing holds the file open while the assets copy overwrites it.
            this.getWritableDatabase();
            this.close();
            try {
                copyDatabaseFromAssets();
            } catch (IOException e) {
                // A failed copy is unrecoverable here and is rethrown as an Error.
                throw new Error("Error copying database");
            }
        }
    }

    public void openDatabase() {
        // Opens the copied file directly, not through getReadableDatabase. This is the handle
        // CountryDao queries use.
        database = SQLiteDatabase.openDatabase(databasePath + databaseName, null,
                SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    }

    @Override
    public synchronized void close() {
        // Closes the direct handle as well as any handle opened by the superclass.
        if(database != null)
            database.close();
        super.close();
    }
}
