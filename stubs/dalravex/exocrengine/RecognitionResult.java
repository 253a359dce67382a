/*
 * Stand-in for the OCR engine's result (dalravex.exocrengine.RecognitionResult): keeps the engine's
 * text and splits it, one "name:value" per line, into name/value items.
 */
package dalravex.exocrengine;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class RecognitionResult implements Parcelable {

    public static class Item {
        public final String name;
        public final String value;

        Item(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    public final List<Item> items = new ArrayList<>();

    private String text;

    /**
     * The card images are not kept: nothing reads them back.
     */
    public void setData(String text, Bitmap cardImage, Bitmap cropImage) {
        this.text = text;
        items.clear();
        if (text == null)
            return;
        for (String line : text.split("\n")) {
            int colon = line.indexOf(':');
            if (colon < 0)
                colon = line.indexOf('：');
            if (colon > 0)
                items.add(new Item(line.substring(0, colon).trim(), line.substring(colon + 1).trim()));
        }
    }

    public String getText() {
        return text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
    }
}
