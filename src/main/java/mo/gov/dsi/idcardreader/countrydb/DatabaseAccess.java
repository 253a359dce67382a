/*
 * Holds a context. open() builds a CountryDbHelper, makes sure the database file is ready and then
 * opens it. closeDatabase() relies on open() having set dbHelper.
 */
package mo.gov.dsi.idcardreader.countrydb;

import android.content.Context;

public class DatabaseAccess {
    protected CountryDbHelper dbHelper;
    protected final Context context;

    public DatabaseAccess(Context context) {
        this.context = context;
    }

    public DatabaseAccess open() {
        this.dbHelper = new CountryDbHelper(this.context);
        this.dbHelper.prepareDatabase();
        this.dbHelper.openDatabase();
        return this;
    }

    public void closeDatabase() {
        this.dbHelper.close();
    }
}
