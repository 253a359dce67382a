/*
 * Exercises CardRecord storage in the Realm that RealmManager configures. insertWithNextId gives
 * each new record the highest stored id plus one, and records are looked up by birNo. Each test
 * begins by deleting the Realm files for RealmManager's configuration, so ids start again from an
 * empty store.
 */
package mo.gov.dsi.idcardreader.realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import io.realm.Realm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mo.gov.dsi.idcardreader.realm.model.CardRecord;

@RunWith(RobolectricTestRunner.class)
public class RealmManagerTest {

    @Before
    public void emptyStore() {
        RealmManager.getRealm();
        Realm.deleteRealm(RealmManager.getConfig());
    }

    /**
     * The nationality field carries the token and the deleted flag carries the secondary mark;
     * getNationality and isSecondary read them back.
     */
    private static CardRecord store(String birNo, String token, boolean secondary) {
        CardRecord card = new CardRecord();
        card.updateBirNo(birNo);
        card.updateNationality(token);
        card.updateDeleted(secondary);
        CardRecord.insertWithNextId(RealmManager.getRealm(), card);
        return card;
    }

    @Test
    public void storedCardsGetGrowingIdsAndAreFound() {
        store("12345678", "token-a", false);
        store("87654321", "token-b", true);
        CardRecord third = store("11112222", "token-c", true);
        // Three inserts into an empty store give ids 1, 2 and 3.
        assertEquals(3, third.getId());

        Realm realm = RealmManager.getRealm();
        // the web bridges look a card up by its birNo
        CardRecord found = realm.where(CardRecord.class).equalTo("birNo", "87654321").findFirst();
        assertEquals(2, found.getId());
        assertEquals("token-b", found.getNationality());
        // The last digit goes in brackets: 87654321 becomes 8765432(1).
        assertEquals("8765432(1)", found.getFormattedBirNo());
        assertEquals(true, found.isSecondary());
        assertNull(realm.where(CardRecord.class).equalTo("birNo", "00000000").findFirst());

        // the card list deletes the family except the pressed card, then the card itself
        realm.executeTransaction(r -> {
            // All records except id 1 are deleted in a single transaction.
            for (CardRecord other : r.where(CardRecord.class).notEqualTo("id", 1L).findAll()) {
                other.deleteFromRealm();
            }
        });
        // Only id 1 remains, so the highest stored id is 1 and the next insert gets id 2, not the
        // 4 that a running counter would give.
        assertEquals(1, realm.where(CardRecord.class).findAll().size());
        assertEquals("token-a", realm.where(CardRecord.class).equalTo("id", 1L).findFirst().getNationality());

        // ids follow the stored maximum, not a counter
        assertEquals(2, store("33334444", "token-d", false).getId());
    }
}
