/*
 * Runs MainActivity under Robolectric from end to end: the first-start install, an update applied
 * or rolled back, the network text and the position text. AsyncTasks run on the calling thread,
 * and a local HttpServer answers the manifest and map requests. Going online therefore drives the
 * whole chain, from the connectivity broadcast through download, install and error report, before
 * the asserts read the files, preferences and views.
 */
package com.sydelio.weatherroute.paid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Each job through MainActivity as the app joins it; the maps server is played on the manifest
 * URL's port.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;

	@Before
	public void runTasksInLine()
	{
		// When the executor runs each task at once, execute finishes the background work before it
		// returns, so one looper idle is enough to deliver results.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopServer()
	{
		if (server != null)
		{
			// Stops at once so that the next test can bind the same port.
			server.stop(0);
		}
	}

	/** Serves name and body pairs; any other name is not found. */
	private void serve(String... files) throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8642), 0);
		server.createContext("/", exchange ->
		{
			byte[] body = null;
			// Example: with "c.bin","C", a request for /c.bin gets 200 with body C, and a request
			// for /gone.bin gets 404.
			for (int i = 0; i < files.length; i += 2)
			{
				if (exchange.getRequestURI().getPath().equals("/" + files[i]))
				{
					body = files[i + 1].getBytes();
				}
			}
			// A length of -1 tells HttpServer that no body follows.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null)
			{
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
	}

	private String text(MainActivity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private String read(String path) throws Exception
	{
		return new String(Files.readAllBytes(new File(app.getFilesDir(), path).toPath()));
	}

	private void broadcastConnectivity()
	{
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Idling runs the broadcast receiver and whatever it posts back to the main thread,
		// including onPostExecute, before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private MainActivity goOnline()
	{
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		broadcastConnectivity();
		return activity;
	}

	@Test
	public void installsBundledMapsOnFirstStartOnly() throws Exception
	{
		Robolectric.setupActivity(MainActivity.class);
		assertEquals("bundled map a\n", read("maps/a.bin"));
		assertEquals("bundled map b\n", read("maps/sub/b.bin"));
		new File(app.getFilesDir(), "maps/a.bin").delete();
		// The second start finds maps present and copies nothing, so the deleted file stays gone.
		Robolectric.setupActivity(MainActivity.class);
		assertFalse(new File(app.getFilesDir(), "maps/a.bin").exists());
	}

	@Test
	public void updatesMapsFromNewerManifest() throws Exception
	{
		// x/d.bin resolves beside the manifest to /x/d.bin and lands in the nested maps/x folder.
		serve("manifest", "1\nc.bin,maps/c.bin\nx/d.bin,maps/x/d.bin", "c.bin", "C", "x/d.bin", "D");
		goOnline();
		assertEquals("C", read("maps/c.bin"));
		assertEquals("D", read("maps/x/d.bin"));
		// The install copies over the existing tree, so bundled files that the manifest does not
		// name survive.
		assertEquals("bundled map a\n", read("maps/a.bin"));
		assertFalse(new File(app.getFilesDir(), "update").exists());
		assertEquals(1, app.getSharedPreferences("assets", Context.MODE_PRIVATE).getInt("version", 0));
	}

	@Test
	public void failedUpdateInstallsNothingAndShowsError() throws Exception
	{
		// gone.bin is not served, so its 404 makes openStream throw FileNotFoundException after
		// c.bin has already been staged.
		serve("manifest", "2\nc.bin,maps/c.bin\ngone.bin,maps/gone.bin", "c.bin", "C");
		MainActivity activity = goOnline();
		// c.bin was downloaded into update but never installed, and update was then cleared.
		assertFalse(new File(app.getFilesDir(), "maps/c.bin").exists());
		assertFalse(new File(app.getFilesDir(), "update").exists());
		assertEquals(0, app.getSharedPreferences("assets", Context.MODE_PRIVATE).getInt("version", 0));
		assertTrue(text(activity, R.id.error).contains("FileNotFoundException"));
	}

	@Test
	public void showsNetworkStateUntilDestroyed()
	{
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
		broadcastConnectivity();
		assertEquals("Online", text(controller.get(), R.id.network));
		// Before this, the shadow's default active network counted as online.
		shadowOf(manager).setActiveNetworkInfo(null);
		broadcastConnectivity();
		assertEquals("Offline", text(controller.get(), R.id.network));
		controller.pause().stop().destroy();
		// Destroy must have unregistered the monitor's receiver.
		assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
	}

	private Location location(String provider, double lat, double lon)
	{
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(lon);
		return location;
	}

	@Test
	public void showsLastKnownPositionThenPassiveFix()
	{
		LocationManager manager = app.getSystemService(LocationManager.class);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(LocationManager.GPS_PROVIDER, 47.6, -122.3));
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// setup ran onResume, which read the last known GPS fix in lat,lon form.
		assertEquals("47.6,-122.3", text(controller.get(), R.id.position));
		// Called directly, without granting the permission, to start the tracker's updates.
		controller.get().onRequestPermissionsResult(0, null, null);
		shadowOf(manager).simulateLocation(location(LocationManager.PASSIVE_PROVIDER, 1.5, 2.5));
		shadowOf(Looper.getMainLooper()).idle();
		// The position view is refreshed only in onResume, so a pause and a resume are needed to
		// see the new fix.
		controller.pause().resume();
		assertEquals("1.5,2.5", text(controller.get(), R.id.position));
	}
}
