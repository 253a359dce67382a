/*
 * Debounces autocomplete filtering. Each keystroke cancels the pending filter request and
 * schedules a new one after a delay, so only the text present once typing pauses gets filtered. An
 * optional progress bar shows while a request is pending and hides when filtering completes.
 */
package mo.gov.dsi.idcardreader.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;

public class DelayAutoCompleteTextView extends AutoCompleteTextView {

    private int delayMillis = 1; // Just 1 millisecond as default
    private ProgressBar progressBar;

    /**
     * Created with no looper argument, so it binds to the thread that builds the view; the delayed
     * filter then runs there on the text carried in msg.obj.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            DelayAutoCompleteTextView.super.performFiltering((CharSequence) msg.obj, msg.arg1);
        }
    };

    public DelayAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFilterComplete(int count) {
        if (progressBar != null) this.progressBar.setVisibility(View.GONE);
        super.onFilterComplete(count);
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        if (progressBar != null) this.progressBar.setVisibility(View.VISIBLE);
        // Removing the pending message is what debounces. With a 500 ms delay, typing a, b and c
        // 100 ms apart leaves only the request for abc, which runs 500 ms after c.
        handler.removeMessages(10);
        handler.sendMessageDelayed(handler.obtainMessage(10, text), delayMillis);
    }

    public void setAutoCompleteDelay(int delay) {
        delayMillis = delay;
    }

    public void setLoadingIndicator(ProgressBar progressBar) {
        this.progressBar = progressBar;
        // progressBar must not be null, since it is dereferenced here to tint its spinner gray.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
    }
}
