/*
 * Shows a legend picture decoded from legend.jpg in the app's files directory inside a scrolling
 * layout. The hosting SkyICM activity is told the section number in onAttach and is given
 * title_section8 and section index 7 in onResume. onDestroyView drops the bitmap reference.
 */
package com.mibeto.skyicm.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.mibeto.skyicm.R;
import com.mibeto.skyicm.main.SkyICM;
import com.mibeto.skyicm.main.SkyICMDatabaseHandler;

public class LegendFragment extends Fragment {
    public static Handler checkHandler;
    public static Runnable checkRun;
    public Handler handler;
    public Runnable r;
    public ImageView image;
    @Nullable
    public Bitmap bigMeteo1;
    private static final String ARG_SECTION_NUMBER = "section_number";
    String currCity, lastUpdate;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    SkyICMDatabaseHandler db;
    ImageButton rldBtn;

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    @NonNull
    public static LegendFragment newInstance(int sectionNumber) {
        // The section number goes into the arguments bundle because onAttach reads it from there,
        // so the fragment must be created through this method.
        LegendFragment fragment = new LegendFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public LegendFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        preferences = PreferenceManager.getDefaultSharedPreferences(
                getActivity().getApplicationContext());

        final View rootView = inflater.inflate(R.layout.fragment_legend, container, false);
        ScrollView view = (ScrollView) rootView.findViewById(R.id.legendScroll);
        final ImageView image = (ImageView) rootView.findViewById(R.id.legendBigScroll);
        String root = getActivity().getApplicationContext().getFilesDir().toString();
        // decodeFile returns null when the file is missing or cannot be decoded, and
        // setImageBitmap(null) then leaves the view empty.
        bigMeteo1 = BitmapFactory.decodeFile(root + "/legend.jpg");
        image.setImageBitmap(bigMeteo1);

        db = new SkyICMDatabaseHandler(getActivity().getApplicationContext());

        return rootView;
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        // The cast requires a SkyICM host activity, and getArguments must hold the bundle set by
        // newInstance, or this call throws.
        super.onAttach(activity);
        ((SkyICM) activity).onSectionAttached(
                getArguments().getInt(ARG_SECTION_NUMBER));
    }
    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // Clearing the field lets the bitmap be collected while the view is gone; onCreateView
        // decodes it again.
        bigMeteo1 = null;
    }

    @Override
    public void onResume() {
        // Each screen reports its own fixed index: this fragment 7, Meteo60Fragment 0 and
        // Meteo84Fragment 1.
        super.onResume();
        ((SkyICM) getActivity()).restoreActionBar( getString(R.string.title_section8));
        ((SkyICM)getActivity()).setCurrentSection(7);
    }
}
