package com.ralvenex.myco.location;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * A list of locations that travels as one bundle, which holds a list with one bundle per location.
 */
public class LocationList extends ArrayList<Location> {

    private static final String EXTRA_LOCATION_LIST = "com.ralvenex.myco.location.extra.LOCATION_LIST";

    /**
     * Constructor for empty list.
     */
    public LocationList() { }

    /**
     * Constructor for LocationList from a bundle.
     * @param bundle - the bundle to be unpacked.
     */
    public LocationList(Bundle bundle) {
        // A bundle without the list key gives an empty list, not an error.
        ArrayList<Bundle> bundleList = bundle.getParcelableArrayList(EXTRA_LOCATION_LIST);
        if (null != bundleList) {
            for (Bundle locationBundle : bundleList) {
                // The type key picks the class. Bundles with a missing or unknown type are
                // skipped, so the result can be shorter than the list that was sent.
                switch (Location.getType(locationBundle)) {
                    case Location.LocationType.IR_LOCATION:
                        add(new IrLocation(locationBundle));
                        break;
                    case Location.LocationType.DECT_LOCATION:
                        add(new DectLocation(locationBundle));
                        break;
                    case Location.LocationType.WIFI_ACCESS_POINT:
                        add(new WifiAccessPoint(locationBundle));
                        break;
                    case Location.LocationType.DECT_BASE_STATION:
                        add(new DectBaseStation(locationBundle));
                        break;
                }
            }
        }
    }

    /**
     * Used only by the LocationManager to construct a Bundle to be put in an Intent.
     * @return a Bundle containing this object.
     */
    public Bundle toBundle(){
        Bundle bundle = new Bundle();
        ArrayList<Bundle> bundleList = new ArrayList<>();
        for (Location location : this) {
            bundleList.add(location.toBundle());
        }
        bundle.putParcelableArrayList(EXTRA_LOCATION_LIST,bundleList);
        return bundle;
    }

}
