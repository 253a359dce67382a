/*
 * A Realm transaction that sets to null, through updateOccupation, the value syncCredential fills
 * from the sync response's hash field.
 */
package mo.gov.dsi.idcardreader.ui.eid.fragment.use;

import mo.gov.dsi.idcardreader.realm.model.CardRecord;

class ClearHashTransaction implements io.realm.Realm.Transaction {
    final CardRecord credential;

    ClearHashTransaction(CardRecord credential) {
        this.credential = credential;
    }

    @Override
    public void execute(io.realm.Realm realm) {
        credential.updateOccupation(null);
    }
}
