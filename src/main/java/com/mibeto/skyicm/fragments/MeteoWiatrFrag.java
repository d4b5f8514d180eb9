/*
 * Shows a chart image read from the app's files directory, scaled for horizontal scrolling,
 * together with a strip cropped from the shared legend image, which is set only in portrait.
 * onCreateView takes screen size and orientation from the host SkyICM activity, decodes
 * legendO.jpg and meteoWiatr.jpg, scales both and sets them into ImageViews. onAttach reports the
 * section number, onResume sets the action bar title and section index, and onDestroyView clears
 * the bitmap fields. onCreateView, onAttach and onResume all cast the host to SkyICM.
 */
package com.mibeto.skyicm.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mibeto.skyicm.R;
import com.mibeto.skyicm.main.SkyICM;

public class MeteoWiatrFrag extends Fragment {

	/**
	 * The fragment argument representing the section number for a fragment.
	 */
	private static final String ARG_SECTION_NUMBER = "section_number";
	String root;
	/**
	 * The bitmaps live in fields so onDestroyView can release them; lBmp is the scaled legend
	 * strip and scaledBpm the scaled chart.
	 */
	@Nullable Bitmap lBmp, legend, scaledBpm, bmp;
	int width, heigh;

	/**
	 * Returns a new instance of this fragment for the given section number.
	 */
	@NonNull
	public static MeteoWiatrFrag newInstance(int sectionNumber) {
		MeteoWiatrFrag fragment = new MeteoWiatrFrag();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Android recreates fragments through this empty public constructor; the section number
	 * survives in the arguments Bundle.
	 */
	public MeteoWiatrFrag() {
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		root = getActivity().getApplicationContext().getFilesDir().toString();
		View rootView = inflater.inflate(R.layout.fragment_detailed, container,
				false);
		Bitmap b = null;
		RelativeLayout ll = (RelativeLayout) rootView.findViewById(R.id.rl3);
		FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) ll.getLayoutParams();
		// Places the layout below the action bar, using the bar's height when the view is created
		// plus 10 px.
		p.topMargin = getActivity().getActionBar().getHeight() + 10;
		ll.setLayoutParams(p);

		String orientStr = ((SkyICM) getActivity()).orientStr;
		if (orientStr.equals("portrait")) {
			width = ((SkyICM) getActivity()).x;
			heigh = ((SkyICM) getActivity()).y;
		} else {
			width = ((SkyICM) getActivity()).y;
			heigh = ((SkyICM) getActivity()).x;
		}

		// Integer scale factor for the 280 px legend: a width of 1080 yields 3, and widths under
		// 280 yield 0.
		int widthMultipler = width / 280;
		// One legend file serves all the Meteo fragments; if it cannot be decoded, the chart is
		// skipped too.
		legend = BitmapFactory.decodeFile(root + "/legendO.jpg");

		if (legend != null) {
			// Rows 310 to 423, 280 px wide; a legend smaller than 280 x 424 makes createBitmap
			// throw IllegalArgumentException.
			b = Bitmap.createBitmap(legend, 0, 310, 280, 114);
			// Widened to the screen width while the height grows only by the step: 114 * 3 = 342
			// px.
			lBmp = Bitmap.createScaledBitmap(b, width, 114 * widthMultipler,
					true);
			bmp = BitmapFactory.decodeFile(root + "/meteoWiatr.jpg");
			// Without the band picture only the legend strip is shown.
			if (bmp != null) {
				// imageH * bmpW comes before the division by bmpH, so the width is 7/10 of the band's
				// proportional width. E.g. heigh 1920, multiplier 3, 3000 x 500 chart: imageH = 1134,
				// imageW = 1134 * 3000 / 500 * 7 / 10 = 4762.
				int bmpH = bmp.getHeight(), bmpW = bmp.getWidth(), imageH = (((heigh - 100 * widthMultipler)) * 7 / 10), imageW = imageH
						* bmpW / bmpH * 7 / 10;
				// Then width becomes 2800 and the height shrinks by the same factor:
				// imageH = 4000 * 1134 / 4762 * 7 / 10 = 666.
				if (imageW > 4000) {
					imageH = 4000 * imageH / imageW * 7 / 10;
					imageW = 2800;
				}
				scaledBpm = Bitmap.createScaledBitmap(
						bmp, imageW,
						imageH, true);
			}
		}

		HorizontalScrollView view = (HorizontalScrollView) rootView
				.findViewById(R.id.scrollView);
		ImageView image = (ImageView) rootView.findViewById(R.id.imageBig3);
		if (scaledBpm != null)
			image.setImageBitmap(scaledBpm);

		if (orientStr.equals("portrait")) {
			ImageView legendView = (ImageView) rootView
					.findViewById(R.id.legendBig3);
			if (lBmp != null)
				legendView.setImageBitmap(lBmp);
		}
		return rootView;
	}

	@Override
	public void onAttach(@NonNull Activity activity) {
		// After attaching, the section number from newInstance's arguments is given to the host
		// activity.
		super.onAttach(activity);
		((SkyICM) activity).onSectionAttached(getArguments().getInt(
				ARG_SECTION_NUMBER));
	}

	@Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Clearing these lets the bitmaps be collected while there is no view; onCreateView
        // decodes fresh ones.
        lBmp = null;
        scaledBpm = null;
        legend = null;
        bmp = null;
    }
	@Override
    public void onResume()
	{
	  // Runs on every resume, restoring this screen's title and marking section 5 as current.
	  super.onResume();
	  ((SkyICM) getActivity()).restoreActionBar(getString(R.string.title_section6));
	  ((SkyICM) getActivity()).setCurrentSection(5);
	}
}
