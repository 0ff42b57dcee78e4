package com.evlazo.android.fragment;

import android.app.Fragment;
import android.content.Context;
import android.view.View;

/**
 * Base class of the app's framework fragments.
 */
public class BaseFragment extends Fragment {

    /**
     * Applies the app font to the views of the given tree. The app ships no font of its own, so
     * the views keep the typeface of the theme.
     *
     * @param context the context.
     * @param view    the root of the view tree.
     */
    protected void overrideFonts(Context context, View view) {
    }
}
