/*
 * When the dialog is made, reads the country's cities from the database, optionally prepends a
 * blank city titled R.string.city_none, and shows their titles as an item list. A tap passes the
 * City at the same index to the callback, when one is set.
 */
package com.syvitix.androidgvnu.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.syvitix.androidgvnu.R;
import com.syvitix.androidgvnu.data.database.City;

import java.util.ArrayList;

/**
 * A dialog that lists the cities of a country (arg "country") under the title "hint", and hands
 * the chosen one to its callback. With "show_none", a first entry of id 0 clears the choice.
 */
public class CitySelectFragment extends DialogFragment {
	public interface CityCallback {
		void onItemSelected(City item);
	}

	private CityCallback callback;

	public void setCallback(CityCallback cb) {
		callback = cb;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final ArrayList<City> cities = City.getCities(getArguments().getInt("country"));
		if (getArguments().getBoolean("show_none")) {
			City none = new City();
			none.title = getString(R.string.city_none);
			// The none entry keeps id 0 and sits at index 0, so titles and cities share indices.
			cities.add(0, none);
		}
		String[] titles = new String[cities.size()];
		for (int i = 0; i < titles.length; i++)
			titles[i] = cities.get(i).title;
		return new AlertDialog.Builder(getActivity()).setTitle(getArguments().getString("hint")).setItems(titles, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (callback != null)
					callback.onItemSelected(cities.get(which));
			}
		}).create();
	}
}
