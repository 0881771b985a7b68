/*
 * Holds a place attachment as plain data: its coordinates and place id, shown as a list row and
 * written to a stream or a Parcel.
 */
package com.syvitix.androidgvnu;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * The place a post was written at; its row shows the coordinates. A place of the places list has
 * its id; a point on the map has none (0).
 */
public class GeoAttachment extends Attachment {
	public double lat, lon;
	public int id;

	public GeoAttachment() {
	}

	@Override
	public View getViewForList(Context context, View reuse) {
		// Locale.US keeps a decimal point in every locale, and five decimals give, for example,
		// "55.75000, 37.62000".
		return getCommonView(context, reuse, R.drawable.ic_attach_geo, context.getString(R.string.attach_place), String.format(Locale.US, "%.5f, %.5f", lat, lon));
	}

	@Override
	public void serialize(DataOutputStream os) throws IOException {
		os.writeInt(7);
		// The fields follow the leading number in the order lat, lon, id, and whatever reads the
		// stream must take them in that order.
		os.writeDouble(lat);
		os.writeDouble(lon);
		os.writeInt(id);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// CREATOR must read these back in this same order.
		dest.writeDouble(lat);
		dest.writeDouble(lon);
		dest.writeInt(id);
	}

	public static final Parcelable.Creator<GeoAttachment> CREATOR = new Parcelable.Creator<GeoAttachment>() {
		@Override
		public GeoAttachment createFromParcel(Parcel in) {
			GeoAttachment a = new GeoAttachment();
			a.lat = in.readDouble();
			a.lon = in.readDouble();
			a.id = in.readInt();
			return a;
		}

		@Override
		public GeoAttachment[] newArray(int size) {
			return new GeoAttachment[size];
		}
	};
}
