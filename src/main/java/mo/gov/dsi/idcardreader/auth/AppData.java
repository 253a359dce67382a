/*
 * Holds the app's shared session state in one lazily created instance: card fields, password, NFC
 * IsoDep, photo, the server's reply map, the chosen address parts and contact fields. The
 * authentication flow fills infoMap, password and IsoDep before a card read, and stores the
 * server's reply with setResponse. The link, config and user-name getters then read that reply and
 * return placeholders when it or one of its sections is missing. initialize resets everything to
 * empty defaults, and terms acceptance is kept in the SFPF shared preferences.
 */
package mo.gov.dsi.idcardreader.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.nfc.tech.IsoDep;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import mo.gov.dsi.idcardreader.helper.LanguageHelper;
import mo.gov.dsi.idcardreader.model.Country;
import mo.gov.dsi.idcardreader.model.LocalizedItem;
import mo.gov.dsi.idcardreader.model.LocalizedRemark;
import mo.gov.dsi.idcardreader.model.Region;
import mo.gov.dsi.idcardreader.util.StringUtils;

public class AppData {

  /**
   * Card fields keyed by name; CardAuthenticator reads id_number, id_birthday and id_issuedate
   * from it to form the card key.
   */
  private Map<String, String> infoMap;
  private String password;
  private IsoDep isoDep;
  private Bitmap photo;
  /**
   * Map parsed from the server's JSON reply, holding the links, config and userInfo sections.
   */
  private Map response;
  private LocalizedRemark district;
  private Country country;
  private Region street;
  private LocalizedItem building;
  /**
   * Set by prepare and compared against zh and pt to pick names and messages; any other value is
   * treated as English.
   */
  public String language = "";
  private Map<String, String> contact;
  private Map<String, String> address;
  private boolean ready;
  /**
   * Created on the first getInstance call; it is public, so it can also be read or replaced
   * directly.
   */
  public static AppData instance;

  private AppData() {
    initialize();
  }

  /**
   * Records acceptance as the string 1 under AcceptTerms; apply writes in the background, and the
   * finally still applies the edit if putString throws.
   */
  public static void acceptTerms(Context context) {

    SharedPreferences prefs = context.getSharedPreferences("SFPF", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    try {
      editor.putString("AcceptTerms", ("1"));
    } finally {
      editor.apply();
    }
  }

  /**
   * Takes the current language ("zh", "pt" or "en") for names and messages.
   */
  public static void prepare(Context context) {
    getInstance().language = getLanguageCode(context);
  }

  public static AppData getInstance() {
    if (instance == null) {
      instance = new AppData();
    }
    return instance;
  }

  /**
   * Returns an empty string until acceptTerms has run.
   */
  public static String getAcceptTerms(Context context) {

    SharedPreferences prefs = context.getSharedPreferences("SFPF", Context.MODE_PRIVATE);
    return prefs.getString("AcceptTerms", "");
  }

  public static String getLanguageCode(Context context) {

    return LanguageHelper.getLanguageCode();
  }

  /**
   * Looks up a URL in the response's links section; a null response, a missing section or a
   * missing key each give ---.
   */
  public String getLink(String key) {

    if (response == null) {
      return "---";
    }

    Map<String, String> links = (Map) response.get("links");
    if (links == null) {
      return "---";
    }

    return links.get(key) == null ? "---" : links.get(key);
  }

  /**
   * Resets every field to its empty state; contact and address get fixed keys with empty values,
   * so those keys are always present after a reset.
   */
  public void initialize() {

    infoMap = new HashMap<String, String>();
    password = "";
    isoDep = null;
    response = new HashMap();
    district = null;
    country = null;
    street = null;
    building = null;
    contact = new HashMap();
    contact.put("contact_mobile", "");
    contact.put("contact_tel", "");
    address = new HashMap();
    address.put("fullAddress", "");
    address.put("apartment", "");
    address.put("floor", "");
    address.put("others", "");
    ready = false;
    photo = null;
  }

  public void setPhoto(Bitmap photo) {
    this.photo = photo;
  }

  public Map<String, String> getContact() {
    return contact;
  }

  public void setIsoDep(IsoDep isoDep) {
    this.isoDep = isoDep;
  }

  public Bitmap getPhoto() {
    return photo;
  }

  public void setResponse(Map response) {
    this.response = response;
  }

  /**
   * Returns the response's config section, or a new empty map when the response or the section is
   * missing, so it never returns null.
   */
  public Map getConfig() {
    Map config = null;
    if (response == null) {
      config = null;
    } else {
      config = (Map) response.get("config");
    }
    if (config == null) {
      config = new HashMap();
    }

    return config;
  }

  /**
   * Unlike getLink, a missing queryBuilding link gives an empty string rather than ---.
   */
  public String getQueryBuilding() {
    String url = "";
    if (response != null) {
      Map links = (Map) response.get("links");
      if (links != null && links.get("queryBuilding") != null) {
        url = (String) links.get("queryBuilding");
      }
    }
    return url;
  }

  public String getQueryKidInfo() {
    return getLink("queryKidInfo");
  }

  public String getQueryStreet() {
    String url = "";
    if (response != null) {
      Map links = (Map) response.get("links");
      if (links != null && links.get("queryStreet") != null) {
        url = (String) links.get("queryStreet");
      }
    }
    return url;
  }

  public String getQueryFullAddress() {
    return getLink("queryFullAddress");
  }

  public String getSubmitUrl() {
    return getLink("submit");
  }

  public String getUserName() {
    if (response == null) {
      return "---";
    }
    Map userInfo = (Map) response.get("userInfo");
    if (userInfo == null) {
      return "---";
    }

    Log.d("user info", userInfo.keySet().toString());
    String ret = null;
    String cname = (String) userInfo.get("cname");
    if (cname != null) {
      Log.d("cname", cname);
    }
    String pname = (String) userInfo.get("pname");
    if (pname != null) {
      Log.d("pname", pname);
    }

    if (language.equals("zh")) {
      if (StringUtils.isBlank(cname)) {
        ret = pname;
      } else {
        ret = cname.replace("　", "").replace(", ", "");
      }
    } else {
      // Non-zh languages prefer pname and fall back to a cleaned cname, or "---" if both are
      // missing.
      if (StringUtils.isBlank(pname)) {
        ret = cname == null ? "---" : cname.replace("　", "").replace(", ", "");
      } else {
        ret = pname;
      }
    }

    return ret;
  }

  public void setStreet(Region street) {
    this.street = street;
  }

  public void setCountry(Country country) {
    // A non-null country clears the district, so at most one of the two is set.
    if (country != null) {
      district = null;
    }
    this.country = country;
  }

  public void setDistrict(LocalizedRemark district) {
    if (district != null) {
      // Setting a district clears the country; a null district leaves it alone.
      setCountry(null);
    }
    this.district = district;
  }

  public void setBuilding(LocalizedItem building) {
    this.building = building;
  }

  public void setReady(boolean ready) {
    this.ready = ready;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public Region getStreet() {
    return street;
  }

  public LocalizedRemark getDistrict() {
    return district;
  }

  public Country getCountry() {

    return country;
  }

  public LocalizedItem getBuilding() {
    return building;
  }

  public Map<String, String> getAddress() {
    return address;
  }

  public String getPassword() {
    return password;
  }

  public Map<String, String> getInfoMap() {
    return infoMap;
  }

  public IsoDep getIsoDep() {
    return isoDep;
  }

  public boolean isReady() {
    return ready;
  }

  public String getLanguage() {
    return language;
  }
}
