/*
 * Reads one pickup location (its id, owning shop id, name and details) from JSON into four string
 * fields. A missing key is logged and parsing stops there, so later fields stay null.
 */
package com.taltevik.sale.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class PickupLocationItem implements Serializable
{
    private String locationDetails, locationName, pickupLocationId, shopId;

    /**
     * Fields are read in order; if "location_name" is missing, only the ids are set.
     */
    public PickupLocationItem(JSONObject jPickupLocationItem)
    {
        try
        {
            this.setPickupLocationId(jPickupLocationItem.getString("pickup_location_id"));
            this.setShopId(jPickupLocationItem.getString("shop_id"));
            this.setLocationName(jPickupLocationItem.getString("location_name"));
            this.setLocationDetails(jPickupLocationItem.getString("location_details"));
        }
        catch (Exception e)
        {
            // Not rethrown, so the caller always gets an object back, possibly with null fields.
            Log.e("Data Error", "Could not parse malformed JSON: \"" + jPickupLocationItem + "\"");
        }
    }

    public String getLocationDetails()
    {
        return locationDetails;
    }

    public String getLocationName()
    {
        return locationName;
    }

    public String getPickupLocationId()
    {
        return pickupLocationId;
    }

    public String getShopId()
    {
        return shopId;
    }

    public void setLocationDetails(String locationDetails)
    {
        this.locationDetails = locationDetails;
    }

    public void setLocationName(String locationName)
    {
        this.locationName = locationName;
    }

    public void setPickupLocationId(String pickupLocationId)
    {
        this.pickupLocationId = pickupLocationId;
    }

    public void setShopId(String shopId)
    {
        this.shopId = shopId;
    }
}
