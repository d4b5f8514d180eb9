/*
 * Displays meteo.jpg from the app's files directory in a zoomable view, with an update hh:mm label
 * built from the database property lastupdate. onCreateView reads both once. It then schedules a
 * refresh on a static handler that repeats every 10 seconds. If the image is not there yet, it
 * also polls every second until decoding succeeds. Each time a bitmap is shown, the activity's
 * action bar title is restored. onDestroyView cancels the pending callbacks and drops the bitmap.
 */
package com.mibeto.skyicm.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mibeto.skyicm.R;
import com.mibeto.skyicm.main.SkyICM;
import com.mibeto.skyicm.main.SkyICMDatabaseHandler;
import com.mibeto.skyicm.tools.ZoomableImageView;

import java.util.Calendar;
import java.util.Date;

public class Meteo60Fragment extends Fragment {
    public static final int base=60;

    private static String fragTag;
    /**
     * r, checkRun and both handlers are static, so each onCreateView replaces them and
     * onDestroyView cancels what the latest call posted.
     */
    @Nullable
    private static Runnable r;
    @Nullable
    private static Runnable checkRun;
    String root;
    private static Handler handler;
    private static Handler checkHandler;
    View rootView;
    /**
     * Set only when the retry runnable re-posts itself, so onDestroyView removes r only when a
     * retry is pending.
     */
    boolean handlerTest;
    @Nullable
    private Bitmap bigMeteo1;
    private TextView lastUp;
    private String lastUpStr, lastUpStrTxt;
    private ZoomableImageView image;
    private SkyICMDatabaseHandler db;


    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    @NonNull
    public static Meteo60Fragment newInstance(int sectionNumber) {
        Meteo60Fragment fragment = new Meteo60Fragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        fragTag=fragment.getTag();
        return fragment;
    }

    public Meteo60Fragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        db = new SkyICMDatabaseHandler(getActivity());

        root = getActivity().getApplicationContext().getFilesDir().toString();
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        image = (ZoomableImageView) rootView.findViewById(R.id.bigImage);
        // Must be non-null here, because the equals check below dereferences it.
        lastUpStr=db.getProps().get("lastupdate");
        lastUp=(TextView) rootView.findViewById(R.id.lastUpTV);
        lastUp.setTextSize(10);

        // "123456" marks a missing update time
        if(lastUpStr.equals("123456")){
            lastUpStrTxt=(getString(R.string.aktualizacja)+" --:--");
            lastUp.setText(lastUpStrTxt);
        }else{
            Calendar cal = Calendar.getInstance();
            // The stored value is epoch milliseconds. getHours and getMinutes give local-time
            // fields, zero-padded so that 9 and 5 print as 09:05.
            cal.setTimeInMillis(Long.parseLong(lastUpStr));
            Date date = cal.getTime();
            int mHour=date.getHours();
            int mMinute=date.getMinutes();
            lastUpStrTxt = getString(R.string.aktualizacja)+ " " + String.format("%02d", mHour) + ":" + String.format("%02d", mMinute);
            lastUp.setText(lastUpStrTxt);
        }
        bigMeteo1 = BitmapFactory.decodeFile(root + "/meteo.jpg");

        // Periodically reloads the image and the update time
        checkHandler = new Handler();
        // Unlike the first read, this path also treats a null property like the marker. It
        // re-posts itself every 10 s until onDestroyView removes it.
        checkRun = new Runnable() {
            @Override
            public void run() {
                bigMeteo1 = BitmapFactory.decodeFile(root + "/meteo.jpg");
                lastUpStr = db.getProps().get("lastupdate");
                if (lastUpStr != null && !lastUpStr.equals("123456")) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(Long.parseLong(lastUpStr));
                    Date date = cal.getTime();
                    int mHour = date.getHours();
                    int mMinute = date.getMinutes();
                    lastUpStrTxt = getString(R.string.aktualizacja) + " " + String.format("%02d", mHour) + ":" + String.format("%02d", mMinute);
                    lastUp.setText(lastUpStrTxt);
                } else {
                    lastUpStrTxt=(getString(R.string.aktualizacja)+" --:--");
                    lastUp.setText(lastUpStrTxt);
                }

                // A failed decode leaves the previously shown bitmap in place, while the label
                // above is still refreshed.
                if (bigMeteo1 != null) {
                    ((SkyICM) getActivity()).restoreActionBar(getString(R.string.title_section1));
                    image.setImageBitmap(bigMeteo1);
                }
                checkHandler.postDelayed(checkRun, 10000);
            }
        };
        // The first run happens 10 s after creation; the code above has already shown the initial
        // state.
        checkHandler.postDelayed(checkRun, 10000);

        if (bigMeteo1 == null) {
            // Retries every second until the image file exists
            handler = new Handler();
            // The first run happens at once through post. If the file is already there on that
            // run, nothing is re-posted and handlerTest stays false.
            r = new Runnable() {
                @Override
                public void run() {
                    bigMeteo1 = BitmapFactory.decodeFile(root + "/meteo.jpg");
                    if (bigMeteo1 == null) {
                        handler.postDelayed(r, 1000);
                        handlerTest = true;
                    } else {
                        image.setImageBitmap(bigMeteo1);
                        ((SkyICM) getActivity()).restoreActionBar(getString(R.string.title_section1));
                        // Uses whichever value of lastUpStr was written last, by onCreateView or
                        // by checkRun.
                        if (lastUpStr.equals("123456")) {
                            lastUpStrTxt = (getString(R.string.aktualizacja) + " --:--");
                            lastUp.setText(lastUpStrTxt);
                        } else {
                            Calendar cal = Calendar.getInstance();
                            cal.setTimeInMillis(Long.parseLong(lastUpStr));
                            Date date = cal.getTime();
                            int mHour = date.getHours();
                            int mMinute = date.getMinutes();
                            lastUpStrTxt = getString(R.string.aktualizacja) + " " + String.format("%02d", mHour) + ":" + String.format("%02d", mMinute);
                            lastUp.setText(lastUpStrTxt);
                        }
                    }
                }
            };
            handler.post(r);
        }else{
            ((SkyICM) getActivity()).restoreActionBar(getString(R.string.title_section1));
            image.setImageBitmap(bigMeteo1);
        }
        return rootView;
    }
    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // checkRun is always posted by onCreateView, so removing it stops the 10-second loop. The
        // retry loop is cancelled only if it re-posted.
        checkHandler.removeCallbacks(checkRun);
        if(handlerTest) {
            handler.removeCallbacks(r);
            handlerTest=false;
        }
        // Dropping the reference lets the bitmap be collected; the next onCreateView decodes it
        // again.
        bigMeteo1 = null;
    }

    @Override
    public void onResume() {
        // Section index 0 and title_section1 identify this screen to the activity each time it
        // becomes visible.
        super.onResume();
        ((SkyICM) getActivity()).restoreActionBar( getString(R.string.title_section1));
        ((SkyICM)getActivity()).setCurrentSection(0);
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        // Requires a SkyICM host and the arguments set by newInstance.
        super.onAttach(activity);
        ((SkyICM) activity).onSectionAttached(
                getArguments().getInt(ARG_SECTION_NUMBER));
    }

}
