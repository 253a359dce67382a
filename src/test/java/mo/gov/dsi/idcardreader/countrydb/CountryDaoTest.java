/*
 * Opens CountryDao on the app's country database. It checks that getAllCountries starts with Macau
 * and that searchCountries matches a fragment of either the Chinese name or the Portuguese name.
 * The database is closed again at the end.
 */
package mo.gov.dsi.idcardreader.countrydb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import mo.gov.dsi.idcardreader.model.Country;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CountryDaoTest {

    @Test
    public void listsAllCountriesAndSearchesBothNames() {
        CountryDao dao = new CountryDao(RuntimeEnvironment.getApplication());
        dao.open();
        List<Country> all = dao.getAllCountries();
        assertEquals("MAC", all.get(0).natCode);
        assertEquals("澳門", all.get(0).getNameZh());
        assertTrue(all.size() >= 3);

        // 葡 occurs only in Portugal's Chinese name, so exactly one country matches.
        List<Country> found = dao.searchCountries("葡");
        assertEquals(1, found.size());
        assertEquals("Portugal", found.get(0).getNamePt());
        assertEquals("Portugal", found.get(0).nameEn);
        // "tuga" matches inside the Portuguese name Portugal.
        assertEquals("PRT", dao.searchCountries("tuga").get(0).getNatCode());
        // A term carrying quotes and an OR clause finds nothing, so it is matched as text rather
        // than widening the query.
        assertTrue(dao.searchCountries("x' OR '1'='1").isEmpty());
        dao.closeDatabase();
    }
}
