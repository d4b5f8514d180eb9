/*
 * Builds the settings screen from properties stored by SkyICMDatabaseHandler and writes changes
 * back to it. Most switches persist their new state right away, and some also act at once: they
 * start or stop location updates, change screen orientation, enable or disable the custom widget
 * component, or send widget update broadcasts. The city names, GPS timeout and update frequency
 * are saved only when the save button is pressed, and the city names are checked through the host
 * activity first. Every path casts the host activity to SkyICM, so the fragment only works inside
 * that activity. It should be created through newInstance, because onAttach reads the section
 * number from its arguments.
 */
package com.mibeto.skyicm.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.mibeto.skyicm.R;
import com.mibeto.skyicm.main.SkyICM;
import com.mibeto.skyicm.main.SkyICMDatabaseHandler;

import java.io.File;

public class SettingsFragment extends Fragment implements View.OnClickListener {
    /**
     * Bundle key for the section number that newInstance stores and onAttach reads back.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Created anew in each onCreateView and shared by the listeners and onClick, which all read
     * and write settings through it.
     */
    SkyICMDatabaseHandler db;
    TextView customCityNameView;
    EditText gpsEdit;
    EditText updateEdit;
    Button saveBtn;
    EditText cityEdit;
    EditText customCityEdit;
    TextView cityNameView;
    TextView timeoutView;
    /**
     * Automatic location mode. When checked, the city field is disabled and the GPS timeout field
     * is enabled; when unchecked, the reverse.
     */
    public Switch sw;
    Switch wifiSw;
    Switch customSw;
    TextView cityStatus;
    TextView customCityStatus;
    Switch noBarSw;
    Switch orientSw;

    public SettingsFragment() {

    }

    /**
     * Stores the section number as a fragment argument so it is restored with the fragment; the
     * empty constructor stays public because the framework re-creates fragments through it.
     */
    @NonNull
    public static SettingsFragment newInstance(int sectionNumber) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built on the application context, so the handler does not keep a reference to the
        // activity.
        db = new SkyICMDatabaseHandler(getActivity().getApplicationContext());
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        // The cast to FrameLayout.LayoutParams requires the parent of mainLL to be a FrameLayout,
        // or this throws ClassCastException; the margin of 10 is in raw pixels, not dp.
        LinearLayout ll = (LinearLayout) rootView.findViewById(R.id.mainLL);
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) ll.getLayoutParams();
        p.topMargin = 10;
        ll.setLayoutParams(p);

        sw = (Switch) rootView.findViewById(R.id.switch1);
        sw.setTextOff("OFF");
        sw.setTextOn("ON");
        wifiSw = (Switch) rootView.findViewById(R.id.switch2);
        wifiSw.setTextOff("OFF");
        wifiSw.setTextOn("ON");
        noBarSw = (Switch) rootView.findViewById(R.id.switch4);
        noBarSw.setTextOff("OFF");
        noBarSw.setTextOn("ON");
        customSw = (Switch) rootView.findViewById(R.id.switch3);
        customSw.setTextOff("OFF");
        customSw.setTextOn("ON");
        orientSw = (Switch) rootView.findViewById(R.id.switch5);
        orientSw.setTextOff("OFF");
        orientSw.setTextOn("ON");

        // These setChecked calls come before any listener is attached at the end of this method,
        // so loading the stored state writes nothing back and requests no permissions.
        if (db.getProps().get("useWifiOnly").equals("1")) {
            wifiSw.setChecked(true);
        } else {
            wifiSw.setChecked(false);
        }

        cityNameView = (TextView)rootView.findViewById(R.id.cityNameTV);
        timeoutView = (TextView)rootView.findViewById(R.id.timeoutTV);
        customCityNameView = (TextView)rootView.findViewById(R.id.customCityNameTV);
        cityStatus = (TextView)rootView.findViewById(R.id.cityStatusTv);
        cityStatus.setTextColor(Color.GRAY);
        customCityStatus = (TextView)rootView.findViewById(R.id.customCityStatusTv);
        customCityStatus.setTextColor(Color.GRAY);
        cityEdit = (EditText) rootView.findViewById(R.id.CityEdit);
        customCityEdit = (EditText)rootView.findViewById(R.id.customCityEdit);
        updateEdit = (EditText) rootView.findViewById(R.id.updateFreqEdit);
        updateEdit.setSingleLine();
        updateEdit.setBackgroundColor(Color.TRANSPARENT);
        updateEdit.setText(db.getProps().get("updateFreq").toString());
        // Caps the update frequency field at two characters, e.g. "15"; the GPS timeout field
        // below is capped at one character, e.g. "5".
        InputFilter[] uLimit = {new InputFilter.LengthFilter(2)};
        updateEdit.setFilters(uLimit);
        gpsEdit = (EditText) rootView.findViewById(R.id.gpsTimeout);
        gpsEdit.setSingleLine();
        gpsEdit.setBackgroundColor(Color.TRANSPARENT);
        gpsEdit.setText(db.getProps().get("gpsTimeout"));
        InputFilter[] tLimit = {new InputFilter.LengthFilter(1)};
        gpsEdit.setFilters(tLimit);
        cityEdit.setSingleLine();
        cityEdit.setBackgroundColor(Color.TRANSPARENT);
        cityEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        cityEdit.setText(db.getProps().get("city"));
        customCityEdit.setSingleLine();
        customCityEdit.setBackgroundColor(Color.TRANSPARENT);
        customCityEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        // "no" is the stored value for the custom widget being off; any other value is taken as
        // the custom city name. When off, the field shows the main city and stays grayed out.
        if (db.getProps().get("customWidget").equals("no")) {
            customCityEdit.setText(db.getProps().get("city").toString());
            customCityEdit.setEnabled(false);
            customSw.setChecked(false);
            customCityNameView.setEnabled(false);
            customCityNameView.setTextColor(getResources().getColor(R.color.gray));
            customCityEdit.setTextColor(getResources().getColor(R.color.gray));
        }else {
            customCityEdit.setText(db.getProps().get("customWidget").toString());
            customCityEdit.setEnabled(true);
            customSw.setChecked(true);
            customCityNameView.setEnabled(true);
            customCityNameView.setTextColor(getResources().getColor(R.color.black));
            customCityEdit.setTextColor(getResources().getColor(R.color.black));
        }

        if (db.getProps().get("widgetNoBar").equals("1")) {
            noBarSw.setChecked(true);
        }else {
            noBarSw.setChecked(false);
        }

        if (db.getProps().get("orientation").equals("1")) {
            orientSw.setChecked(true);
        }else {
            orientSw.setChecked(false);
        }

        saveBtn = (Button) rootView.findViewById(R.id.saveBtn);
        saveBtn.setOnClickListener(this);

        // Sets the initial enabled and colour state for auto mode; the sw listener repeats the
        // same logic, so the two blocks must stay in step.
        if (db.getProps().get("auto").equals("1")) {
            cityNameView.setEnabled(false);
            cityEdit.setEnabled(false);
            cityNameView.setTextColor(getResources().getColor(R.color.gray));
            cityEdit.setTextColor(getResources().getColor(R.color.gray));
            sw.setChecked(true);
            gpsEdit.setEnabled(true);
            timeoutView.setEnabled(true);
            timeoutView.setTextColor(getResources().getColor(R.color.black));
            gpsEdit.setTextColor(getResources().getColor(R.color.black));
        } else {
            cityNameView.setEnabled(true);
            cityEdit.setEnabled(true);
            cityNameView.setTextColor(getResources().getColor(R.color.black));
            cityEdit.setTextColor(getResources().getColor(R.color.black));
            sw.setChecked(false);
            gpsEdit.setEnabled(false);
            timeoutView.setEnabled(false);
            timeoutView.setTextColor(getResources().getColor(R.color.gray));
            gpsEdit.setTextColor(getResources().getColor(R.color.gray));
        }

        // Turning auto mode on stores "1", grays out the manual city and enables the timeout;
        // turning it off stops location updates and does the reverse.
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                {
                    cityNameView.setEnabled(false);
                    cityEdit.setEnabled(false);
                    cityNameView.setTextColor(getResources().getColor(R.color.gray));
                    cityEdit.setTextColor(getResources().getColor(R.color.gray));
                    sw.setChecked(true);
                    // From Android M onward, location needs a runtime permission, so the request
                    // is made through the activity with request code 0 instead of starting updates
                    // directly; on older versions the permission is granted at install.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
                    }else {
                        ((SkyICM)getActivity()).startLocationUpdates();
                    }
                    db.setAuto("1");
                    gpsEdit.setEnabled(true);
                    timeoutView.setEnabled(true);
                    timeoutView.setTextColor(getResources().getColor(R.color.black));
                    gpsEdit.setTextColor(getResources().getColor(R.color.black));
                }
                else
                {
                    ((SkyICM)getActivity()).stopLocationUpdates();
                    cityNameView.setEnabled(true);
                    cityEdit.setEnabled(true);
                    cityNameView.setTextColor(getResources().getColor(R.color.black));
                    cityEdit.setTextColor(getResources().getColor(R.color.black));
                    sw.setChecked(false);
                    db.setAuto("0");
                    gpsEdit.setEnabled(false);
                    timeoutView.setEnabled(false);
                    timeoutView.setTextColor(getResources().getColor(R.color.gray));
                    gpsEdit.setTextColor(getResources().getColor(R.color.gray));
                }
            }
        });

        // Stores "1" or "0" for wifi-only use as soon as the switch changes; nothing else reacts
        // here.
        wifiSw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                {
                    db.setUseWifi("1");
                }
                else
                {
                    db.setUseWifi("0");
                }
            }
        });

        // Turning the switch on only unlocks the field and enables the widget component; the
        // custom city is written to the database only when save is pressed. Turning it off stores
        // "no" at once and resets the field to the main city.
        customSw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                {
                    customCityEdit.setEnabled(true);
                    customSw.setChecked(true);

                    customCityNameView.setEnabled(true);
                    customCityNameView.setTextColor(getResources().getColor(R.color.black));
                    customCityEdit.setTextColor(getResources().getColor(R.color.black));
                    PackageManager pm = getActivity().getApplicationContext().getPackageManager();
                    // Enabling or disabling this component controls whether the custom widget is
                    // available; DONT_KILL_APP keeps the app process running through the change.
                    ComponentName cn=new ComponentName("com.mibeto.skyicm", "com.mibeto.skyicm.widgets.SkyICMcustomWidget");
                    pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                }
                else
                {
                    db.setCustomWidget("no");
                    customCityEdit.setText(db.getProps().get("city").toString());
                    customCityEdit.setEnabled(false);
                    customSw.setChecked(false);

                    customCityNameView.setEnabled(false);
                    customCityNameView.setTextColor(getResources().getColor(R.color.gray));
                    customCityEdit.setTextColor(getResources().getColor(R.color.gray));
                    PackageManager pm = getActivity().getApplicationContext().getPackageManager();
                    ComponentName cn=new ComponentName("com.mibeto.skyicm", "com.mibeto.skyicm.widgets.SkyICMcustomWidget");
                    pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                }
            }
        });

        // The orientation lock is stored and applied to the host activity at once: portrait when
        // on, unspecified (free rotation) when off.
        orientSw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                {
                    db.setOrientationLock("1");
                    ((SkyICM)getActivity()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                else
                {
                    db.setOrientationLock("0");
                    ((SkyICM)getActivity()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                }
            }
        });

        // Both update broadcasts are sent in either state, so the standard widget and the custom
        // widget both redraw with the new bar setting.
        noBarSw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                {
                    db.setWidgetNoBar("1");
                    Intent intent = new Intent();
                    intent.setAction("android.appwidget.action.SKYICM_WIDGET_UPDATE");
                    getActivity().getApplicationContext().sendBroadcast(intent);
                    Intent intent2 = new Intent();
                    intent2.setAction("android.appwidget.action.SKYICM_CUSTOM_WIDGET_UPDATE");
                    getActivity().getApplicationContext().sendBroadcast(intent2);
                }
                else
                {
                    db.setWidgetNoBar("0");
                    Intent intent = new Intent();
                    intent.setAction("android.appwidget.action.SKYICM_WIDGET_UPDATE");
                    getActivity().getApplicationContext().sendBroadcast(intent);
                    Intent intent2 = new Intent();
                    intent2.setAction("android.appwidget.action.SKYICM_CUSTOM_WIDGET_UPDATE");
                    getActivity().getApplicationContext().sendBroadcast(intent2);
                }
            }
        });

        return rootView;
    }

    /**
     * Handles the save button in three independent steps: custom widget city, then either the GPS
     * timeout or the manual city depending on auto mode, then the update frequency.
     */
    @Override
    public void onClick(View v) {
        if (customSw.isChecked()) {
            // An empty field and the literal "no" both turn off the custom widget setting.
            // Rejecting "no" as a city name keeps a city called "no" from being read back as
            // "off".
            if (!(customCityEdit.getText().toString().equals("")) && !(customCityEdit.getText().toString().equals("no"))) {
                if (((SkyICM) getActivity()).cityCheckerCustom(customCityEdit.getText().toString())) {
                    db.setCustomWidget(customCityEdit.getText().toString());
                    customCityStatus.setText(getString(R.string.zapisano));
                    // The Handler is created on the UI thread, where onClick runs, so the status
                    // text is cleared on that thread 3000 ms later.
                    Handler h = new Handler();
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            customCityStatus.setText("");
                        }
                    };
                    h.postDelayed(r, 3000);
                } else {
                    customCityStatus.setText(getString(R.string.noCityShort));
                    Handler h = new Handler();
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            customCityStatus.setText("");
                        }
                    };
                    h.postDelayed(r, 3000);
                }
            } else {
                db.setCustomWidget("no");
            }
        }


        // In auto mode only the timeout is saved and the city field is ignored; in manual mode
        // only the city is checked and the timeout is left untouched.
        if (sw.isChecked()) {
            // A timeout of "0" is stored, but setTimeout is not called; an emptied field keeps the
            // stored timeout.
            if (gpsEdit.getText().toString().equals("0")) {
                db.setGPSTimeout(gpsEdit.getText().toString());
            }
            else if (!gpsEdit.getText().toString().equals("")) {
                db.setGPSTimeout(gpsEdit.getText().toString());
                ((SkyICM)getActivity()).setTimeout();
            }
        }
        else {
            // Checking the city is left to the host activity. On success both meteo.jpg and
            // meteo84.jpg are deleted; on failure only meteo.jpg is deleted, and the message stays
            // on screen because no timer is set to clear it.
            if (((SkyICM) getActivity()).cityChecker(cityEdit.getText().toString())) {

                cityStatus.setText(getString(R.string.zapisano));
                Handler h = new Handler();
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        cityStatus.setText("");
                    }
                };
                h.postDelayed(r, 3000);

                String root = getActivity().getApplicationContext().getFilesDir().toString();
                File myDir = new File(root);
                // mkdirs makes sure the files directory exists before the deletes; the exists
                // checks keep a missing file from being treated as an error.
                myDir.mkdirs();
                String fname = "meteo.jpg";
                File file = new File(myDir, fname);
                if (file.exists()) file.delete();
                File file2 = new File(myDir, "meteo84.jpg");
                if (file2.exists()) file2.delete();
            } else {
                cityStatus.setText(getString(R.string.noCityShort));
                String root = getActivity().getApplicationContext().getFilesDir().toString();
                File myDir = new File(root);
                myDir.mkdirs();
                String fname = "meteo.jpg";
                File file = new File(myDir, fname);
                if (file.exists()) file.delete();
            }
        }


        // The schedule is reset only when the frequency has actually changed; an emptied field
        // keeps the stored one.
        if (!updateEdit.getText().toString().equals("") && !(updateEdit.getText().toString().equals(db.getProps().get("updateFreq")))) {
            // The new frequency is written before the broadcasts go out, so a receiver that reads
            // it from the database sees the new value. The cancel broadcast is sent before the
            // start broadcast.
            db.setUpdateFreq(updateEdit.getText().toString());
            Intent cancelIntent = new Intent("android.appwidget.action.SKYICM_UPDATE_SCHD_CANCEL");
            cancelIntent.setAction("android.appwidget.action.SKYICM_UPDATE_SCHD_CANCEL");
            getActivity().getApplicationContext().sendBroadcast(cancelIntent);
            Intent startIntent = new Intent("android.appwidget.action.SKYICM_UPDATE_SCHD_START");
            startIntent.setAction("android.appwidget.action.SKYICM_UPDATE_SCHD_START");
            getActivity().getApplicationContext().sendBroadcast(startIntent);
        }
    }

    /**
     * getArguments is non-null only when the fragment was built through newInstance, and the cast
     * requires the host to be SkyICM; either failing throws at attach time.
     */
    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        ((SkyICM) activity).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
    }

    /**
     * Each time the screen comes back, the title and current section are reset. The section is set
     * to 8 here, not to the number passed to newInstance.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((SkyICM)getActivity()).restoreActionBar(getString(R.string.title_section9));
        ((SkyICM)getActivity()).setCurrentSection(8);
    }

}
