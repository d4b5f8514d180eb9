/*
 * Shows meteo84.jpg from the app's files directory, with an update label based on the lastUp84
 * preference. onCreateView deletes the cached file once it is older than the updateFreq database
 * property. It shows the file directly if it is under an hour old; otherwise it asks the SkyICM
 * activity to start its service and polls every second for the file. A single delayed check 30 s
 * later redraws the image if the file is present. Two inner AsyncTasks can scrape an image tag
 * from a page and download a bitmap, and that bitmap is saved through SaveImage84 and stamped in
 * preferences.
 */
package com.mibeto.skyicm.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mibeto.skyicm.R;
import com.mibeto.skyicm.main.SkyICM;
import com.mibeto.skyicm.main.SkyICMDatabaseHandler;
import com.mibeto.skyicm.tools.ZoomableImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class Meteo84Fragment extends Fragment {
    /**
     * Static, so the most recent onCreateView of any instance owns the pending check.
     */
    public static Handler checkHandler;
    public Handler handler;
    @Nullable
    public Runnable r;
    @Nullable
    public static Runnable checkRun;
    public Bitmap bigMeteo1;
    public ZoomableImageView image;
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * rawLink84 and lastUpdate are written by the AsyncTasks. Inside onCreateView, local variables
     * named lastUpdate and lastUpStr shadow these fields.
     */
    String rawLink84, row84, col84, lastUpdate, meteo84url, lastUpStr, currCity;
    TextView lastUpTV;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    Bitmap meteo84;
    SkyICMDatabaseHandler db;
    ImageButton rldBtn;
    /**
     * True only while the retry runnable has a re-post pending; onDestroyView checks it before
     * removing r.
     */
    boolean handlerTest;

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    @NonNull
    public static Meteo84Fragment newInstance(int sectionNumber) {
        Meteo84Fragment fragment = new Meteo84Fragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public Meteo84Fragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        preferences = PreferenceManager.getDefaultSharedPreferences(
                getActivity().getApplicationContext());
        // An empty preference is replaced with the marker, so the Long.parseLong calls below
        // always get a number. The marker parses as 123456 ms since the epoch, which is older than
        // any positive freq, so the file is deleted at the age check.
        String lastUpdate = preferences.getString("lastUp84", "");
        if (lastUpdate == null || lastUpdate.equals("")) {
            lastUpdate = "123456";
        }

        final View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        lastUpTV = (TextView) rootView.findViewById(R.id.lastUpTV);
        final ZoomableImageView image = (ZoomableImageView) rootView.findViewById(R.id.bigImage);
        String root = getActivity().getApplicationContext().getFilesDir().toString();
        db = new SkyICMDatabaseHandler(getActivity().getApplicationContext());

        if (lastUpdate == null) {
            lastUpdate = db.getProps().get("lastupdate");
        }
        // Deletes the cached image once it is older than the update frequency (in hours)
        int frequency = Integer.parseInt(db.getProps().get("updateFreq"));
        // The frequency counts hours of slightly under 3,600,000 ms each; for example, updateFreq
        // 3 gives 10,770,000 ms.
        long freq = frequency * 3590000;
        // Deleting the file makes the decode below return null, which forces the download branch.
        if (System.currentTimeMillis() - Long.parseLong(lastUpdate) >= freq){
            File myDir = new File(root);
            // Creates the files directory if needed so the File lookup below has a parent.
            myDir.mkdirs();
            String fiName = "meteo84.jpg";
            File fileM = new File(myDir, fiName);
            if( fileM.exists()) {
                fileM.delete();
            }
        }
        bigMeteo1 = BitmapFactory.decodeFile(root + "/meteo84.jpg");
        // Both conditions are needed because the file can survive the deletion above when freq
        // exceeds one hour. For example, with updateFreq 3 a 90-minute-old file is kept, but it
        // still triggers a fresh download here.
        if (bigMeteo1 != null && System.currentTimeMillis() - Long.parseLong(lastUpdate) <= 3600000) {
            image.setImageBitmap(bigMeteo1);
            ((SkyICM) getActivity()).restoreActionBar(getString(R.string.title_section2));
        } else {
            // currCity is computed from the city property through SkyICM.doLinka and stored, and
            // the activity is then asked to start its download service.
            currCity = SkyICM.doLinka(db.getProps().get("city"));

            ((SkyICM) getActivity()).startService84();

            // Retries every second until the service has written the image
            handler = new Handler();
            // The first run happens at once through post. handlerTest becomes true only once the
            // runnable has re-posted itself.
            r = new Runnable() {
                @Override
                public void run() {
                    bigMeteo1 = BitmapFactory.decodeFile(root + "/meteo84.jpg");
                    if (bigMeteo1 == null) {
                        handler.postDelayed(r, 1000);
                        handlerTest=true;
                    } else {
                        image.setImageBitmap(bigMeteo1);
                        ((SkyICM) getActivity()).restoreActionBar(getString(R.string.title_section2));
                        // Re-reads lastUp84 because it may have changed since the top of
                        // onCreateView, for example in getMeteo84Bitmap.onPostExecute.
                        preferences = PreferenceManager.getDefaultSharedPreferences(
                                getActivity().getApplicationContext());
                        String lastUpdate = preferences.getString("lastUp84", "");
                        if (lastUpdate != null && !lastUpdate.equals("")) {
                            Calendar cal = Calendar.getInstance();
                            cal.setTimeInMillis(Long.parseLong(lastUpdate));
                            Date date = cal.getTime();
                            int mHour = date.getHours();
                            int mMinute = date.getMinutes();
                            lastUpStr = getString(R.string.aktualizacja) + " " + String.format("%02d", mHour) + ":" + String.format("%02d", mMinute);
                            lastUpTV.setText(lastUpStr);
                        }else{
                            lastUpStr = getString(R.string.aktualizacja) + " --:--";
                            lastUpTV.setText(lastUpStr);
                        }

                    }
                }
            };
            handler.post(r);
        }

        lastUpTV.setTextSize(10);
        // Runs on both branches, so while a download is pending the label shows the time read at
        // the top. The marker still parses and is then replaced with --:--.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(Long.parseLong(lastUpdate));
        Date date = cal.getTime();
        int mHour = date.getHours();
        int mMinute = date.getMinutes();
        String lastUpStr = getString(R.string.aktualizacja) + " " + String.format("%02d", mHour) + ":" + String.format("%02d", mMinute);
        // The marker stands for no time yet.
        if (lastUpdate.equals("123456")) {
            lastUpStr = getString(R.string.aktualizacja) + " --:--";
        }
        lastUpTV.setText(lastUpStr);

        checkHandler = new Handler();
        // Unlike Meteo60Fragment's loop, this runnable does not re-post itself, so it runs once,
        // 30 s after the view is created.
        checkRun = new Runnable() {
            @Override
            public void run() {
                bigMeteo1 = BitmapFactory.decodeFile(root + "/meteo84.jpg");
                if (bigMeteo1 != null) {
                image.setImageBitmap(bigMeteo1);
                ((SkyICM) getActivity()).restoreActionBar(getString(R.string.title_section2));
                }
            }
        };
            checkHandler.postDelayed(checkRun, 30000);

        return rootView;
    }
    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // checkRun is always posted in onCreateView. The one-second retry is removed only when one
        // is pending.
        checkHandler.removeCallbacks(checkRun);
        if(handlerTest) {
            handler.removeCallbacks(r);
            handlerTest=false;
        }
    }
    @Override
    public void onResume() {
        // Section index 1 and title_section2 identify this screen to the activity on every resume.
        super.onResume();
        ((SkyICM) getActivity()).restoreActionBar( getString(R.string.title_section2));
        ((SkyICM)getActivity()).setCurrentSection(1);
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        // Requires a SkyICM host and the arguments set by newInstance.
        super.onAttach(activity);
        ((SkyICM) activity).onSectionAttached(
                getArguments().getInt(ARG_SECTION_NUMBER));
    }

    /**
     * Fetches the page at params[0] with Jsoup and keeps, in rawLink84, the HTML of the second img
     * element whose alt is miasto. Any exception, including fewer than two matches, is printed,
     * and the task returns whatever rawLink84 already held, or null if it was never set.
     */
    public class getParams84 extends AsyncTask<String, Void, String> {
        protected void onPreExecute() {
            super.onPreExecute();
        }
        protected String doInBackground(String... params) {
            try{
                Document doc = Jsoup.connect(params[0]).get();
                Elements meteoLink = doc.select("img[alt=miasto]");
                rawLink84 = meteoLink.get(1).toString();
            }catch (Exception e){
                e.printStackTrace();
            }
            return rawLink84;
        }

    }
    /**
     * Downloads urls[0] on a background thread and decodes the response body. An IOException gives
     * null, and decodeStream also returns null for data it cannot decode, so onPostExecute skips
     * both cases.
     */
    public class getMeteo84Bitmap extends AsyncTask<String, Void, Bitmap> {
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Nullable
        protected Bitmap doInBackground(String... urls) {
            Bitmap bitmap = null;
            try {
                URL url = new URL(urls[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                bitmap = BitmapFactory.decodeStream(input);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return bitmap;
        }
        /**
         * Saves the bitmap as meteo84.jpg and stamps lastUp84 with the current time, which the age
         * checks in onCreateView read; a failed download saves and stamps nothing.
         */
        protected void onPostExecute(@Nullable Bitmap myBitmap){
            super.onPostExecute(myBitmap);
            if (myBitmap == null) {
                return;
            }
            SaveImage84(myBitmap, "meteo84");
            // Stored as epoch milliseconds in a decimal string, the format that Long.parseLong
            // reads back in onCreateView and in the retry runnable.
            lastUpdate = String.valueOf(System.currentTimeMillis());
            preferences = PreferenceManager.getDefaultSharedPreferences(
                    getActivity().getApplicationContext());
            editor = preferences.edit();
            editor.putString("lastUp84", lastUpdate);
            editor.apply();
        }
    }
    /**
     * Writes finalBitmap to name + .jpg in the app's files directory as JPEG at quality 90. With
     * the name meteo84 this is the file that onCreateView and both runnables decode. Any existing
     * file is deleted first, try-with-resources closes the stream, and a write error is printed
     * rather than rethrown.
     */
    private void SaveImage84(@NonNull Bitmap finalBitmap, String name) {
        String root = getActivity().getApplicationContext().getFilesDir().toString();
        File myDir = new File(root);
        myDir.mkdirs();
        String fname = name + ".jpg";
        File file = new File(myDir, fname);
        if (file.exists()) {
            file.delete();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
