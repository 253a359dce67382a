/*
 * Holds in-memory screen state (title, subtitle, NameValuePair items and an active flag). It also
 * saves and loads Serializable values in the "APP_STATE" shared preferences as Base64 text of Java
 * serialization. Saving and loading both reach the context through AppContext.getInstance, so
 * AppContext must be installed first.
 */
package mo.gov.dsi.idcardreader;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import mo.gov.dsi.idcardreader.model.NameValuePair;
import mo.gov.dsi.idcardreader.util.Base64Utils;

public class PersistentStore {
    private boolean active = false;
    private List<NameValuePair> items = new ArrayList();
    private String subtitle;
    private String title;

    public List<NameValuePair> getItems() {
        return this.items;
    }

    public CharSequence getTitle() {
        return this.title;
    }

    public void setLabels(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
    }

    public void setActive(boolean active) {
        // Only the switch from inactive to active starts a fresh item list; setting active again
        // while already active keeps the current items.
        if (!this.active && active) {
            this.items = new ArrayList();
        }
        this.active = active;
    }

    /**
     * Any failure, such as an object graph that cannot be serialised, is logged and skips commit,
     * so nothing is stored. commit writes synchronously.
     */
    public void saveSerializable(String key, Serializable value) {
        SharedPreferences.Editor editor = AppContext.getInstance().getContext().getSharedPreferences("APP_STATE", Context.MODE_PRIVATE).edit();
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bos);
            out.writeObject(value);
            out.flush();
            out.close();
            editor.putString(key, Base64Utils.encodeBase64(bos.toByteArray()));
            editor.commit();
        } catch (Exception e) {
            Log.e(PersistentStore.class.getName(), e.getMessage(), e);
        }
    }

    public Serializable loadSerializable(String key) {
        // A missing key defaults to the empty string, which the blank check turns into null. A
        // decode or class-loading error also returns null.
        String base64 = AppContext.getInstance().getContext().getSharedPreferences("APP_STATE", Context.MODE_PRIVATE).getString(key, "");
        if (base64 == null || base64.trim().length() == 0) {
            return null;
        }
        try {
            return (Serializable) new ObjectInputStream(new ByteArrayInputStream(Base64Utils.decodeBase64(base64))).readObject();
        } catch (Exception e) {
            Log.e(PersistentStore.class.getName(), e.getMessage(), e);
            return null;
        }
    }

    public Object getSubtitle() {
        return this.subtitle;
    }

    public boolean isActive() {
        return this.active;
    }

    /**
     * Clears every field back to its initial state, unlike setActive(false), which keeps items and
     * labels.
     */
    public void reset() {
        this.active = false;
        this.items = new ArrayList();
        this.title = null;
        this.subtitle = null;
    }
}
