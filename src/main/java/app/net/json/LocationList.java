/*
 * Gson-mapped list of named locations under the "location" key, with an add method that locks the
 * list and an index lookup that returns null for positions ListUtils.isValidIndex rejects.
 * Location carries an id, a name, a background and a text gravity.
 */
package app.net.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import app.recycler.ListUtils;

import java.util.ArrayList;
import java.util.List;

public class LocationList {

	/**
	 * List of locations.
	 */
	@Expose
	@SerializedName("location")
	private final List<Location> locations = new ArrayList<Location>();


	public int getLocationCount() {
		return locations.size();
	}

	public void addLocation(Location locationData) {
		synchronized (locations) {
			locations.add(locationData);
		}
	}

	/**
	 * Position checks are delegated to ListUtils.isValidIndex; a rejected position gives null
	 * instead of throwing.
	 */
	public Location getLocation(int position) {
		return ListUtils.isValidIndex(locations,  position) ? locations.get(position) : null;
	}


	public static final class Location {
		/** Location ID */
		@Expose
		@SerializedName("id")
		private String locationId;

		/** Name of the location */
		@Expose
		@SerializedName("name")
		private String locationName;

		/**
		 * backgroundColor and gravity have setters but no getters in this class.
		 */
		@Expose
		@SerializedName("background")
		private int backgroundColor;

		@Expose
		@SerializedName("txt.gravity")
		private int gravity;

		/**
		 * Two locations are equal when both id and name match, with null matching only null;
		 * background colour and gravity are ignored, so two entries differing only in colour are
		 * equal.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}
			if (!(obj instanceof Location)) {
				return false;
			}

			final Location data = (Location)obj;
			return (locationId == null ? data.locationId == null : locationId.equals(data.locationId))
					&& (locationName == null ? data.locationName == null : locationName.equals(data.locationName));
		}



		public void setLocationId(String strLocationId)
		{
			locationId = strLocationId;
		}

		public void setLocationName(String strLocationName)
		{
			locationName = strLocationName;
		}

		public void setBackgroundColor(int nBgColor)
		{
			backgroundColor = nBgColor;
		}

		public void setGravity(int nAlignment)
		{
			gravity = nAlignment;
		}

		public String getLocationId()
		{
			return locationId;
		}

		public String getLocationName()
		{
			return locationName;
		}
	}
}
