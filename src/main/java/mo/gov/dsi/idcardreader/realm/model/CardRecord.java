/*
 * Persists one card reading as a Realm object. Public getters read through the realmGet$
 * accessors, setters write fields directly, and every update method only calls a setter. Several
 * fields serve two sets of methods, so a value written under one name is read back under another.
 * enabled, deleted, documentNumber and occupation back isExpired, isSecondary, getEncryptData and
 * getHash, and issuingAuthority and address hold the two halves of getLocalName.
 */
package mo.gov.dsi.idcardreader.realm.model;

import io.realm.Realm;
import io.realm.RealmObject;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import mo.gov.dsi.idcardreader.util.StringUtils;

/**
 * Realm-persisted card record. The public getters read the fields through the accessor methods
 * below.
 */
public class CardRecord extends RealmObject {

    private static final AtomicInteger cardRecordId = new AtomicInteger(0);

    /**
     * insertWithNextId sets this to the current largest id plus one. setId and updateId store any
     * value as given.
     */
    private long id;
    /**
     * Read by both isEnabled and isExpired, so the two always return the same value.
     */
    private boolean enabled;
    /**
     * Read by both isDeleted and isSecondary, so the two always agree.
     */
    private boolean deleted;
    private String birNo;
    /**
     * Returned both by getEncryptData, which can return null, and by getDocumentNumberOrEmpty.
     */
    private String documentNumber;
    private Date birthDate;
    private String nationality;
    /**
     * Holds the part that getLocalName puts first. updateCLastName and updateIssuingAuthority both
     * write it.
     */
    private String issuingAuthority;
    /**
     * Holds the part that getLocalName puts second. updateCFirstName and updateAddress both write
     * it, and getAddress reads it.
     */
    private String address;
    private String fatherName;
    private String motherName;
    /**
     * Returned both by getHash, which can return null, and by getOccupationOrEmpty.
     */
    private String occupation;


    public CardRecord() {
    }

    public String getAddress() {
        return realmGet$address();
    }

    // Gives the record the next id after the current maximum and stores it inside a transaction.
    public static void insertWithNextId(final Realm realm, final CardRecord cardRecord) {
        // The max lookup and the copy run in one write transaction. Realm runs only one write
        // transaction at a time, so two inserts cannot read the same maximum.
        realm.executeTransaction(transactionRealm -> {
            Number currentIdNum = transactionRealm.where(CardRecord.class).max("id");
            int nextId = 1;
            // max returns null when no CardRecord exists, so the first record gets id 1. If the
            // largest stored id is 7, the next record gets 8.
            if (currentIdNum != null) {
                nextId = currentIdNum.intValue() + 1;
            }
            cardRecord.updateId(nextId);
            // copyToRealm stores a managed copy. The cardRecord passed in stays unmanaged, so
            // later changes to it are not saved.
            transactionRealm.copyToRealm(cardRecord);
        });
    }

    public String getBirNo() {
        return realmGet$birNo();
    }

    public String getDocumentNumberOrEmpty() {
        return realmGet$documentNumber() != null ? realmGet$documentNumber() : "";
    }

    // Puts the last character of the BIR number in parentheses.
    public String getFormattedBirNo() {
        // A null or blank number yields null rather than an empty string.
        if (StringUtils.isBlank(getBirNo())) {
            return null;
        }
        // Keeps every character but the last and wraps the last one in parentheses. For example,
        // 1234567A gives 1234567(A), and a one-character number 5 gives (5).
        return getBirNo().substring(0, getBirNo().length() - 1) + "(" + getBirNo().charAt(getBirNo().length() - 1) + ")";
    }

    public String getOccupationOrEmpty() {
        return realmGet$occupation() != null ? realmGet$occupation() : "";
    }

    public long getId() {
        return realmGet$id();
    }

    public Date getBirthDate() {
        return realmGet$birthDate();
    }

    public String getNationality() {
        return realmGet$nationality();
    }

    public String getIssuingAuthority() {
        return realmGet$issuingAuthority();
    }

    public boolean isDeleted() {
        return realmGet$deleted();
    }

    public boolean isEnabled() {
        return realmGet$enabled();
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setBirNo(String birNo) {
        this.birNo = birNo;
    }

    public void setBirthDate(Date birthDate) {
        this.birthDate = birthDate;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void updateId(long id) {
        setId(id);
    }

    public void setIssuingAuthority(String issuingAuthority) {
        this.issuingAuthority = issuingAuthority;
    }

    public void updateBirthDate(Date birthDate) {
        setBirthDate(birthDate);
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void updateDeleted(boolean deleted) {
        setDeleted(deleted);
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setDocumentNumber(String documentNumber) {
        this.documentNumber = documentNumber;
    }

    public void updateEnabled(boolean enabled) {
        setEnabled(enabled);
    }

    public void setOccupation(String occupation) {
        this.occupation = occupation;
    }

    public void setNationality(String nationality) {
        this.nationality = nationality;
    }

    public void updateDocumentNumber(String documentNumber) {
        setDocumentNumber(documentNumber);
    }

    public void updateOccupation(String occupation) {
        setOccupation(occupation);
    }

    public void updateNationality(String nationality) {
        setNationality(nationality);
    }

    public void updateIssuingAuthority(String issuingAuthority) {
        setIssuingAuthority(issuingAuthority);
    }

    public void updateAddress(String address) {
        setAddress(address);
    }

    // The sync reply's "expired" flag is stored in enabled.
    public boolean isExpired() {
        return realmGet$enabled();
    }

    // A card added while another was stored is flagged through deleted.
    public boolean isSecondary() {
        return realmGet$deleted();
    }

    // The server's encryptData is stored as the document number.
    public String getEncryptData() {
        return realmGet$documentNumber();
    }

    // The server's hash is stored as the occupation.
    public String getHash() {
        return realmGet$occupation();
    }

    // The Chinese name: last name (issuingAuthority) then first name (address).
    public String getLocalName() {
        // Null parts become empty strings and no separator is added. A last name A with a null
        // first name gives A, and two nulls give an empty string.
        return (realmGet$issuingAuthority() != null ? realmGet$issuingAuthority() : "") + (realmGet$address() != null ? realmGet$address() : "");
    }

    public void updateBirNo(String birNo) {
        setBirNo(birNo);
    }

    public void updateCLastName(String cLastName) {
        setIssuingAuthority(cLastName);
    }

    public void updateCFirstName(String cFirstName) {
        setAddress(cFirstName);
    }

    /**
     * These accessors return the Java fields unchanged, and every public getter reads through
     * them.
     */
    public String realmGet$issuingAuthority() {
        return issuingAuthority;
    }

    public boolean realmGet$deleted() {
        return deleted;
    }

    public String realmGet$documentNumber() {
        return documentNumber;
    }

    public String realmGet$occupation() {
        return occupation;
    }

    public String realmGet$address() {
        return address;
    }

    public Date realmGet$birthDate() {
        return birthDate;
    }

    public long realmGet$id() {
        return id;
    }

    public String realmGet$motherName() {
        return motherName;
    }

    public String realmGet$nationality() {
        return nationality;
    }

    public boolean realmGet$enabled() {
        return enabled;
    }

    public String realmGet$fatherName() {
        return fatherName;
    }

    public String realmGet$birNo() {
        return birNo;
    }
}
