/*
 * Supplies the device position to MainActivity as a "latitude,longitude" string. When tracking is
 * enabled, startUpdates registers a listener on the passive provider that keeps the latest fix in
 * lastLocation, and stopUpdates removes that listener. getCoordinates prefers the stored fix and
 * otherwise asks LocationManager for a last known location. Failures are logged and their
 * stack-trace text is passed to the activity's showMinorError, with an empty string returned in
 * place of coordinates.
 */
package com.sydelio.weatherroute.paid;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

class LocationTracker
{
	LocationTracker(MainActivity activity, boolean trackEnabled)
	{
		this.activity = activity;
		this.locationManager = getLocationManager();
		this.trackingEnabled = trackEnabled;
		this.listener = new LocationUpdateListener();
	}

	private LocationManager getLocationManager()
	{
		return (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
	}
	
	/**
	 * Tries the best provider chosen with empty criteria, with disabled providers included because
	 * enabledOnly is false. If that gives no fix, it tries the network provider when it is
	 * enabled, and returns "" if neither has a fix. A fix at 48.2, 16.37 gives "48.2,16.37".
	 */
	private String fetchLastKnownLocation()
	{
		try
		{
			Criteria criteria = new Criteria();
			String provider = locationManager.getBestProvider(criteria, false);
			Location location = locationManager.getLastKnownLocation(provider);
			if (location == null)
			{
				if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
				{
					location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}
			}
			if (location == null)
			{
				return "";
			}
			return Double.toString(location.getLatitude()) + "," + Double.toString(location.getLongitude());
		}
		catch (SecurityException se)
		{
			// Thrown when location permission has not been granted.
			Log.e("NativeMobile", se.toString(), se);
			activity.showMinorError(activity.stackTraceOf(se));
			return "";
		}
		catch (Exception e)
		{
			Log.e("NativeMobile", e.toString(), e);
			activity.showMinorError(activity.stackTraceOf(e));
			return "";
		}
	}

	private final boolean trackingEnabled;

	boolean isTrackingEnabled()
	{
		return trackingEnabled;
	}

	void startUpdates()
	{
		try
		{
			if (!trackingEnabled)
			{
				return;
			}
			// The passive provider only delivers fixes that other apps request; updates arrive at
			// most every 10000 ms and after 100 m of movement.
			locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 10000, 100, listener);
		}
		catch (SecurityException se)
		{
			Log.e("NativeMobile", se.toString(), se);
			activity.showMinorError(activity.stackTraceOf(se));
		}
		catch (Exception e)
		{
			Log.e("NativeMobile", e.toString(), e);
			activity.showMinorError(activity.stackTraceOf(e));
		}
	}

	void stopUpdates()
	{
		// Removes the same listener instance that startUpdates registers.
		locationManager.removeUpdates(listener);
	}

	String getCoordinates()
	{
		if (lastLocation != null)
		{
			return Double.toString(lastLocation.getLatitude()) + "," + Double.toString(lastLocation.getLongitude());
		}
		else
		{
			return fetchLastKnownLocation();
		}
	}

	/**
	 * Written by the listener on each non-null fix and read by getCoordinates; it is null until
	 * the first update arrives.
	 */
	private Location lastLocation;
	private final MainActivity activity;
	private final LocationManager locationManager;
	private final LocationUpdateListener listener;

	private class LocationUpdateListener implements LocationListener
	{
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
		}

		@Override
		public void onProviderEnabled(String provider)
		{
		}

		@Override
		public void onProviderDisabled(String provider)
		{
		}

		@Override
		public void onLocationChanged(Location location)
		{
			if (location != null)
			{
				lastLocation = location;
			}
		}
	}
}
