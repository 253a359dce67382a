/*
 * Looks up rows in the Country table and turns each row into a Country. Both queries go through
 * dbHelper, which stays null until DatabaseAccess.open() has run, so open() must be called first
 * and closeDatabase() afterwards. Each method reads the cursor once, builds a new list and closes
 * the cursor before returning.
 */
package mo.gov.dsi.idcardreader.countrydb;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import mo.gov.dsi.idcardreader.model.Country;

public class CountryDao extends DatabaseAccess {

    public CountryDao(Context context) {
        super(context);
    }

    //nat_code, tid, country_pname, country_cname
    public List<Country> searchCountries(String entry) {
        List<Country> objectList = new ArrayList<>();
        // Both placeholders get the same %entry% pattern, so a row matches when entry appears
        // anywhere in the Chinese or the Portuguese name. An empty entry gives %% and matches
        // every row that has at least one non-null name.
        String[] args = {"%"+entry+"%", "%"+entry+"%"};
        Cursor cursor = dbHelper.database.rawQuery("select * from Country WHERE (country_cname like ? OR country_pname like ?) ", args);
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                Country object = new Country();
                int nTid = Integer.valueOf(cursor.getString(cursor.getColumnIndex("tid"))).intValue();
                object.natCode = cursor.getString(cursor.getColumnIndex("nat_code"));
                object.namePt = cursor.getString(cursor.getColumnIndex("country_pname"));
                object.nameZh = cursor.getString(cursor.getColumnIndex("country_cname"));
                // nameEn is read from country_pname, the same column as namePt, so English and
                // Portuguese display the same text.
                object.nameEn = cursor.getString(cursor.getColumnIndex("country_pname"));
                cursor.getString(cursor.getColumnIndex("remark"));
                objectList.add(object);
            }
        }
        cursor.close();
        return objectList;
    }


    public List<Country> getAllCountries() {
        List<Country> objectList = new ArrayList<>();
        Cursor cursor = dbHelper.database.rawQuery("SELECT * FROM Country", null);
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                Country object = new Country();
                int nTid = Integer.valueOf(cursor.getString(cursor.getColumnIndex("tid"))).intValue();
                object.natCode = cursor.getString(cursor.getColumnIndex("nat_code"));
                object.namePt = cursor.getString(cursor.getColumnIndex("country_pname"));
                object.nameZh = cursor.getString(cursor.getColumnIndex("country_cname"));
                object.nameEn = cursor.getString(cursor.getColumnIndex("country_pname"));
                cursor.getString(cursor.getColumnIndex("remark"));
                objectList.add(object);
            }
        }
        cursor.close();
        return objectList;
    }
}
