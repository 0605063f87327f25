package com.jalrovel.accelerator;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

public class GPSInfo implements LocationListener
{
	double Lat = 0,Lon = 0;
	float mSpeed = 0,mAccuracy = 999,mBearing = 0;
	/**
	 * 0 means no fix since start or since the provider was disabled.
	 */
	int changeLoc = 0;
	String StatusLabel = "No GPS info";
	
	public void onLocationChanged(Location location) {
	            	// called when the listener is notified with a location update from the GPS
					Lat = location.getLatitude();
    	            Lon = location.getLongitude();
    	            mSpeed = location.getSpeed();
        	        mAccuracy = location.getAccuracy();
        	        mBearing = location.getBearing();
					
					// Each fix flips changeLoc between 1 and 2, so a caller can spot a new fix by
					// comparing it with the value it last read.
					if (changeLoc==1)
					{
						changeLoc = 2;
					}
					else
					{
						changeLoc = 1;
					}
	}

	/**
	 * Position, speed and accuracy keep their last values here; only changeLoc and the label
	 * change.
	 */
	public void onProviderDisabled(String provider) {
    	            // called when the GPS provider is turned off (user turning off the GPS on the phone)
					changeLoc = 0;
					StatusLabel = "GPS Disabled";
	}

	public void onProviderEnabled(String provider) {
    	            // called when the GPS provider is turned on (user turning on the GPS on the phone)
					StatusLabel = "GPS Enabled";
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
    	            // called when the status of the GPS provider changes
	}
	
	public String GetGPSStatusLabel()
	{	   
		return StatusLabel; 
	}

	/**
	 * Boxes the field, so this never returns null.
	 */
	public Double GetGPSLat()
	{	   
		return Lat; 
	}
	public Double GetGPSLon()
	{	   
		return Lon; 
	}
	public float GetSpeed()
	{	   
		return mSpeed; 
	}
	public float GetAccuracy()
	{	   
		return mAccuracy; 
	}
	public int GetchangeLoc()
	{	   
		return changeLoc; 
	}
	
	public float GetBearing()
	{	   
		return mBearing; 
	}
}
