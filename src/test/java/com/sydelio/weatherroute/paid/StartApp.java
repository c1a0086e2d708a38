/*
 * Drives one full app start the way the system would and prints what a user would see. It sets the
 * last known GPS fix from the position property, runs AsyncTasks in line and starts the activity.
 * It then grants and reports the permission the activity asked for, and sends a connectivity
 * broadcast so the update runs against the server. Finally it prints the three text views and each
 * installed map file with its size.
 */
package com.sydelio.weatherroute.paid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The start: plays the system's part for MainActivity under Robolectric, its host here. Run it
 * with mvn -q test -Dtest=StartApp [-Dposition=LAT,LON] while the maps server is up.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// Expects exactly two comma-separated numbers, such as 47.6,-122.3; anything else fails in
		// parseDouble or at the array index.
		String[] position = System.getProperty("position", "47.6,-122.3").split(",");
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(Double.parseDouble(position[0]));
		location.setLongitude(Double.parseDouble(position[1]));
		shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// Granting what the activity actually requested keeps this in step with MainActivity's
		// permission list.
		String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
		shadowOf(app).grantPermissions(permissions);
		activity.onRequestPermissionsResult(0, permissions, new int[] { PackageManager.PERMISSION_GRANTED });
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Runs the receiver and all the work the update posts back before the output is read.
		shadowOf(Looper.getMainLooper()).idle();

		for (int id : new int[] { R.id.position, R.id.network, R.id.error })
		{
			System.out.println(((TextView) activity.findViewById(id)).getText());
		}
		Path files = activity.getFilesDir().toPath();
		// Sorting gives a stable listing, with each line holding a path such as maps/a.bin and its
		// byte count.
		Files.walk(files.resolve("maps")).filter(Files::isRegularFile).sorted()
				.forEach(path -> System.out.println(files.relativize(path) + " " + path.toFile().length()));
	}
}
