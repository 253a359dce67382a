/*
 * Decodes GIF bytes into a Movie and draws one frame of it per onDraw. startAnimation records a
 * start time and sets playing; each draw then picks the frame from the time elapsed since that
 * start, and asks for another draw, so the animation runs until stopAnimation clears the flag.
 * When not playing, the first frame is shown.
 */
package mo.gov.dsi.idcardreader.thirdparty;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Plays the GIF bytes it is given, scaled to fit and centred in the view.
 */
public class GifImageView extends View {
    private Movie movie;
    private boolean playing = false;
    private long startTime = 0;

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBytes(byte[] bytes) {
        movie = Movie.decodeByteArray(bytes, 0, bytes.length);
        startTime = 0;
        invalidate();
    }

    public void startAnimation() {
        playing = true;
        startTime = SystemClock.uptimeMillis();
        invalidate();
    }

    public void stopAnimation() {
        playing = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Bytes that Movie cannot decode leave movie null, and an empty size would make the scale
        // below meaningless, so nothing is drawn.
        if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
            return;
        }
        // A duration of 0, as a single-frame GIF may report, would make the modulo below divide by
        // zero, so one second is used instead.
        int duration = movie.duration() > 0 ? movie.duration() : 1000;
        movie.setTime(playing ? (int) ((SystemClock.uptimeMillis() - startTime) % duration) : 0);
        // The smaller ratio fits the whole image; a 600x400 view with a 300x100 GIF gives min(2,
        // 4) = 2, so it is drawn 600x200 and offset by (0, 100) to centre it.
        float scale = Math.min((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
        canvas.save();
        canvas.translate((getWidth() - movie.width() * scale) / 2, (getHeight() - movie.height() * scale) / 2);
        canvas.scale(scale, scale);
        movie.draw(canvas, 0, 0);
        canvas.restore();
        // stopAnimation does not invalidate, so the loop ends at the next draw, which shows time 0
        // and posts nothing more.
        if (playing) {
            postInvalidateOnAnimation();
        }
    }
}
