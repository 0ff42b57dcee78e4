/*
 * Shows an animated splash logo, replaying a one-pass GIF until the host asks it to close or a
 * replay limit is reached, then tells the host the splash is done. onAttach keeps the host if it
 * implements OnSplashFragmentCallback, and onCreateView inflates the layout and starts the first
 * play. The end of each pass either calls onSplashFinished or starts the next play. finishSplash
 * only sets a flag, so closing waits for the current pass to end.
 */
package com.evlazo.android.fragment;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.vectordrawable.graphics.drawable.Animatable2Compat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.evlazo.android.R;
import com.evlazo.android.service.OnSplashFragmentCallback;
import com.evlazo.android.service.SplashInterface;

public class SplashFragment extends BaseFragment implements SplashInterface {

    /* Initial intent info */
    private static final String INTENT_KEY_DELAY_IN_MILISECONDS = "DELAY_IN_MILIS";

    private ImageView mLogo;

    // Listener
    private OnSplashFragmentCallback mOnSplashFragmentCallback;

    /**
     * Set by finishSplash and read only when a pass ends; nothing resets it.
     */
    private boolean mInitSplashClosing = false;

    /**
     * Replay budget, decremented at the start of each play. The first play leaves 9 and the tenth
     * leaves 0, so at most ten passes run.
     */
    private int maxSplashAnimationCount = 10;

    /**
     * The delay is stored in the argument Bundle under the key above.
     */
    public static SplashFragment newInstance(long delayInMilis) {

        SplashFragment fragment = new SplashFragment();

        // parse arguments to fragment
        Bundle args = new Bundle();

        args.putLong(INTENT_KEY_DELAY_IN_MILISECONDS, delayInMilis);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof OnSplashFragmentCallback) {
            mOnSplashFragmentCallback = (OnSplashFragmentCallback) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_splash, container, false);

        overrideFonts(getActivity(), view);

        mLogo = view.findViewById(R.id.splashlogo);

        playAnimation();

        return view;
    }

    private void playAnimation() {

        // Decremented even when the load below is skipped because the activity or view is missing.
        maxSplashAnimationCount--;

        if ( getActivity() != null && mLogo != null ) {
            Glide.with(getActivity())
                    .asGif()
                    .load(R.raw.splash)
                    .listener(new RequestListener<GifDrawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                    // One loop per load makes onAnimationEnd fire after each pass, and that
                    // callback drives the replay decision.
                    resource.setLoopCount(1);

                    resource.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
                        @Override
                        public void onAnimationEnd(Drawable drawable) {
                            // Finishes when closing was requested with a host present, or once the
                            // budget is spent. At the limit with no host, the loop stops without
                            // notice.
                            if ((mOnSplashFragmentCallback != null && mInitSplashClosing) || maxSplashAnimationCount <= 0) {
                                // Closing was requested or the maximum number of repetitions is reached
                                if (mOnSplashFragmentCallback != null) {
                                    mOnSplashFragmentCallback.onSplashFinished();
                                }
                            } else {
                                playAnimation();
                            }
                        }

                        @Override
                        public void onAnimationStart(Drawable drawable) {

                        }
                    });

                    // Returning false lets Glide still place the drawable into the ImageView.
                    return false;
                }
            })
            .into(mLogo);
        }
    }

    @Override
    public void finishSplash() {
        mInitSplashClosing = true;
    }

}
