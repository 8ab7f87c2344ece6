/*
 * A transparent image view that, when tapped, tells its OnBannerCloseListener to close the banner.
 * It starts invisible with zero width and height, so it takes no taps until other code resizes and
 * shows it.
 */
package agency.mobster.extensions;

import agency.mobster.interfaces.OnBannerCloseListener;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Custom close button class.
 */
public class CloseButton extends AppCompatImageView implements View.OnClickListener {

    /**
     * Clicks post the runnable to the main looper, so the listener runs on the main thread on a
     * later loop pass.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnBannerCloseListener listener;
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // With no listener set, a tap does nothing.
            if (listener != null) {
                listener.onBannerClose();
            }
        }
    };

    public CloseButton(Context context) {
        super(context);
        this.setOnClickListener(this);
        this.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
        this.setVisibility(View.INVISIBLE);
        this.setBackgroundColor(Color.TRANSPARENT);
    }

    public void setOnBannerCloseListener(OnBannerCloseListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
       handler.post(runnable);
    }
}
