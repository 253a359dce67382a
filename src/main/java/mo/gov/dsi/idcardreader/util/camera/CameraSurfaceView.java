/*
 * Remembers one action for surface creation and one for the size change, each replacing the one
 * set before. Flags record whether each event has happened since the last destroy, so an action
 * set late runs at once, and a stored action runs again every time its event fires.
 */
package mo.gov.dsi.idcardreader.util.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Preview surface that runs the given actions once its surface is created and once its size is
 * known; an action given after the event has happened runs at once.
 */
public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    private Runnable onCreated;
    private Runnable onChanged;
    private boolean created = false;
    private boolean changed = false;

    public CameraSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without this registration none of the three callbacks below would be called.
        getHolder().addCallback(this);
    }

    public SurfaceHolder getSurfaceHolder() {
        return getHolder();
    }

    public void whenSurfaceCreated(Runnable runnable) {
        onCreated = runnable;
        // Set before running, so the same action also runs again when the surface is created anew.
        if (created) {
            runnable.run();
        }
    }

    public void whenSurfaceChanged(Runnable runnable) {
        onChanged = runnable;
        if (changed) {
            runnable.run();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        created = true;
        if (onCreated != null) {
            onCreated.run();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        changed = true;
        if (onChanged != null) {
            onChanged.run();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing both flags makes actions set while there is no surface wait for the next one.
        created = false;
        changed = false;
    }
}
