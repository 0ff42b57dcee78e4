/*
 * An on-screen debug console with a scrolling log of timestamped lines, a static panel of
 * key/value pairs, an optional button that shares the log through an email intent and an optional
 * minimise toggle whose state is kept in SharedPreferences. onCreateView must run before addDebug
 * or addStaticDebug, since they use the views it binds. addDebug posts its view updates through
 * the scroll view, so callers off the main thread get their text applied on it.
 */
package com.evlazo.fokuson.widgetportal.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evlazo.android.fokusonlibrary.service.DebugConsole;
import com.evlazo.fokusonlibrary.android.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * A simple {@link Fragment} subclass.
 */
public class DebugConsoleFragment extends Fragment implements DebugConsole {

    /**
     * Insertion-ordered, so the static panel lists keys in first-insertion order; putting an
     * existing key again updates its value but keeps its position.
     */
    private Map<String, String> mStaticMap;
    /**
     * Captured once in onCreateView; every timestamp afterwards uses this zone.
     */
    private TimeZone mTz;
    private TextView mConsoleTv;
    private TextView mStaticTextView;
    private Button mEmailButton;
    private Button mShowHideButton;
    private ScrollView mScrollView;

    /**
     * Preference file and key holding the minimised state, shared by every instance, so the choice
     * survives recreation.
     */
    public final static String DB_SHARED_PF_NAME = "DEBUG_CONSOLE_SP";
    public final static String DB_SHARED_KEY_MINIMISE = "DEBUG_MINIMISE";

    public static String INTENT_KEY_SHOW_EMAIL_BUTTON = "SHOW_EMAIL_BUTTON";
    public final static String INTENT_KEY_SHOW_MINIMISE_BUTTON = "SHOW_MINIMISE_BUTTON";

    public DebugConsoleFragment() {
        // Required empty public constructor
    }

    /**
     * Leaves the bundle empty, so both buttons take their default of shown.
     */
    public static DebugConsoleFragment newInstance() {

        DebugConsoleFragment fragment = new DebugConsoleFragment();
        Bundle args = new Bundle();


        fragment.setArguments(args);
        return fragment;
    }

    public static DebugConsoleFragment newInstance(boolean showEmailButton, boolean showMinimiseButton) {
        DebugConsoleFragment fragment = new DebugConsoleFragment();
        Bundle args = new Bundle();

        args.putBoolean(INTENT_KEY_SHOW_EMAIL_BUTTON, showEmailButton);
        args.putBoolean(INTENT_KEY_SHOW_MINIMISE_BUTTON, showMinimiseButton);

        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_debug_console_fragment_container, container, false);

        mTz = Calendar.getInstance().getTimeZone();

        // Read without a null check, so the fragment must be built through a newInstance method
        // that sets arguments.
        final Bundle args = getArguments();

        mStaticMap = new LinkedHashMap<>();

        final boolean showEmail = args.getBoolean(INTENT_KEY_SHOW_EMAIL_BUTTON, true);
        final boolean showMinimise = args.getBoolean(INTENT_KEY_SHOW_MINIMISE_BUTTON, true);


        mConsoleTv = (TextView) view.findViewById(R.id.fragmentDebugTextView);
        mConsoleTv.setText("Init console...");

        mStaticTextView = (TextView) view.findViewById(R.id.fragmentStaticTextView);

        /*
        EMAIL BUTTON
         */
        mEmailButton = (Button) view.findViewById(R.id.fragmentDebugEmailButton);

        // When hidden, no listener is attached and the button stays gone.
        if(showEmail) {
            mEmailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("plain/text");
                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{"console.log@example.com"});
                    i.putExtra(Intent.EXTRA_SUBJECT, "Android console log");
                    // Shares the log text as it stands at the moment of the click.
                    i.putExtra(Intent.EXTRA_TEXT, mConsoleTv.getText());
                    startActivity(Intent.createChooser(i, ""));

                }
            });
        } else {
            mEmailButton.setVisibility(View.GONE);
        }

        /*
        MINIMISE BUTTON
         */
        mScrollView = (ScrollView) view.findViewById(R.id.fragmentDebugScrollView);
        mShowHideButton = (Button) view.findViewById(R.id.showHideButton);
        // Each click toggles by the scroll view's current visibility and persists the new state;
        // on creation the saved state is restored, defaulting to expanded.
        if(showMinimise) {
            mShowHideButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (mScrollView.getVisibility() == View.VISIBLE) {
                        minimise();
                        saveValue(DB_SHARED_KEY_MINIMISE, true);
                    } else {
                       maximise();
                       saveValue(DB_SHARED_KEY_MINIMISE, false);
                    }
                }
            });


            if(getValue(DB_SHARED_KEY_MINIMISE, false)) {
                minimise();
            } else {
                maximise();
            }
        } else {
            // With the toggle hidden, neither minimise nor maximise runs, so the log and email
            // button keep the layout's own visibility.
            mShowHideButton.setVisibility(View.GONE);
        }


        return view;
    }


    /**
     * Minimising hides the email button as well; maximise re-reads the arguments so a disabled
     * email button stays hidden.
     */
    private void minimise() {
        mScrollView.setVisibility(View.GONE);
        mEmailButton.setVisibility(View.GONE);
        mShowHideButton.setText("+");
    }

    private void maximise() {
        mScrollView.setVisibility(View.VISIBLE);
        mEmailButton.setVisibility(getArguments().getBoolean(INTENT_KEY_SHOW_EMAIL_BUTTON, true) ? View.VISIBLE : View.GONE);
        mShowHideButton.setText("-");
    }


    private String getTime() {

        // Milliseconds follow the seconds with a colon, not a dot, e.g. a time part of
        // "14:03:09:045".
        final DateFormat dateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss:SSS");
        dateTimeFormatter.setTimeZone(mTz);
        final Date dateNow = new Date();
        return dateTimeFormatter.format(dateNow);
    }

    private void saveValue(final String key, final boolean value) {
        SharedPreferences sharedPref = getActivity().getSharedPreferences(DB_SHARED_PF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(key, value);
        // commit writes synchronously and returns only once the value is stored.
        editor.commit();
    }


    private boolean getValue(final String key, final boolean defBool) {
        SharedPreferences sharedPref = getActivity().getSharedPreferences(DB_SHARED_PF_NAME, Context.MODE_PRIVATE);
        return sharedPref.getBoolean(key, defBool);
    }


    @Override
    public void addDebug(final String toAdd) {
        // Text of the form "key#S#value" updates the static section instead of the log

        if(toAdd != null) {

            // "volume#S#7" splits into key "volume" and value "7"; input with an empty value
            // ("key#S#", where trailing empties are dropped) or more than one separator yields a
            // length other than 2 and is discarded.
            if (toAdd.contains("#S#")) {
                String[] tempS = toAdd.split("#S#");
                if (tempS.length == 2) {
                    mScrollView.post(() -> addStaticDebug(tempS[0], tempS[1]));
                }
            } else {

                // The append runs on the main thread through the view's queue; the scroll is
                // delayed 400 ms so it comes after the appended text and reaches the new bottom.
                mScrollView.post(() -> {
                    mConsoleTv.append("\n" + getTime() + ": " + toAdd);
                });

                mScrollView.postDelayed(() -> {
                    mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }, 400);


            }

        }


    }




    @Override
    public synchronized void addStaticDebug(String key, String value) {

        // Touches views directly, so callers must be on the main thread (addDebug posts it there);
        // the whole panel is rebuilt each time, e.g. {a=1, b=2} becomes "a:1\nb:2\n".
        mStaticMap.put(key, value);

        mStaticTextView.setText("");

        String tmp = "";
        for(Map.Entry<String, String> entry : mStaticMap.entrySet()) {
            tmp += entry.getKey() + ":" + entry.getValue() + "\n";
        }
        mStaticTextView.setText(tmp);


    }
}
