/*
 * Tracks bitmaps through weak references so a screen's images can be recycled together. A child
 * pool shares its parent's list and copies the parent's generation when created. recycleAll on the
 * parent bumps the generation, which makes earlier children stale: their track calls recycle new
 * bitmaps at once and return null.
 */
package mo.gov.dsi.idcardreader;

import android.graphics.Bitmap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BitmapPool {
    private List<WeakReference<Bitmap>> bitmaps = Collections.synchronizedList(new ArrayList());
    private int generation = 0;
    private BitmapPool parent = null;

    public BitmapPool() {
        this(null);
    }

    public BitmapPool(BitmapPool parent) {
        if (parent != null) {
            this.parent = parent;
            this.bitmaps = parent.bitmaps;
            this.generation = parent.generation;
        }
    }

    public void recycleAll() {
        // Marks children created before this call as stale.
        this.generation++;
        List<WeakReference<Bitmap>> copy = null;
        // The list is emptied under its own lock, then recycled from a copy outside it, so
        // concurrent track calls are not blocked while bitmaps are recycled.
        synchronized (this.bitmaps) {
            copy = new ArrayList(this.bitmaps);
            this.bitmaps.clear();
        }
        for (int i = 0; i < copy.size(); i++) {
            try {
                WeakReference<Bitmap> r = copy.get(i);
                Bitmap bitmap = r == null ? null : r.get();
                if (!(bitmap == null || bitmap.isRecycled())) {
                    bitmap.recycle();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * For example, a child created at generation 0 whose parent then recycles to 1 recycles any
     * bitmap passed here and returns null. A root pool always keeps the bitmap and returns it.
     */
    public Bitmap track(Bitmap bitmap) {
        if (!(this.parent == null || this.parent.generation == this.generation)) {
            if (bitmap != null) {
                bitmap.recycle();
            }
            return null;
        } else if (bitmap != null) {
            this.bitmaps.add(new WeakReference(bitmap));
        }
        return bitmap;
    }
}
