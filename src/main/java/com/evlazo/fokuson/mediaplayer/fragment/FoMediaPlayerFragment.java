package com.evlazo.fokuson.mediaplayer.fragment;

import android.os.Bundle;

import com.evlazo.fokuson.mediaplayer.FoMediaPlayerProperties;

public class FoMediaPlayerFragment extends FoMediaPlayerFragmentBase {

    /**
     * The system recreates fragments through this no-argument constructor, so the player
     * properties must be passed through newInstance arguments.
     */
    public FoMediaPlayerFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment with the given player properties.
     * @return A new instance of fragment FoMediaPlayerFragment.
     */
    public static FoMediaPlayerFragment newInstance( FoMediaPlayerProperties playerProperties ) {
        FoMediaPlayerFragment fragment = new FoMediaPlayerFragment();
        Bundle args = new Bundle();

        // The properties travel in the arguments bundle, so they must be Serializable and are kept
        // when the fragment is recreated.
        args.putSerializable( "BUNDLE_KEY_FO_MEDIAPLAYER_PROPERTIES", playerProperties );

        fragment.setArguments( args );
        return fragment;
    }

}
