package mo.gov.dsi.idcardreader.ui.eid.fragment.use;

import mo.gov.dsi.idcardreader.realm.model.CardRecord;

/**
 * Realm transaction that clears the card's stored hash field after a failed decrypt.
 */
class ClearHashTransaction implements io.realm.o.b_2 {
    final CardRecord credential;

    ClearHashTransaction(MerchantFragment owner, CardRecord credential) {
        this.credential = credential;
    }

    @Override
    public void a(io.realm.o realm) {
        credential.updateOccupation(null);
    }
}
