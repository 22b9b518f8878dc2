package com.drarelin.exhaustthing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import assetserver.AssetServer;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The program's start: launches Main in its host, Robolectric, and does the host's part only.
 * It serves an asset pack from the asset server stand-in, hands DownloadActivity's result back to
 * Main, reports the SurfaceView's surface to its holder's callbacks, lets a few frames run and
 * prints what happened. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start extends Harness
{
	@Test
	public void start() throws Exception
	{
		// The asset server, with a pack for this screen height and version.
		File served = Files.createTempDirectory("assets").toFile();
		Files.write(new File(served, pack().getName()).toPath(), new byte[200000]);
		AssetServer server = new AssetServer(new URL(app.getString(R.string.assets_url)).getPort(), served);

		// Granted at install, as Android does.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);

		startDownload();
		System.out.println("Main started "+request.intent.getComponent().getShortClassName()+" for result, request code "+request.requestCode);
		System.out.println(((TextView)download.findViewById(R.id.titleTextView)).getText());
		int result = awaitResult();
		ProgressBar progress = download.findViewById(R.id.downloadProgressBar);
		System.out.println("DownloadActivity finished with result "+result+" after "+progress.getProgress()+" of "+progress.getMax()+" bytes");
		server.stop();

		controller.restart();
		shadowOf(main).receiveResult(request.intent, result, null);
		System.out.println("Toast: "+ShadowToast.getTextOfLatestToast());
		if(main.isFinishing())
		{
			System.out.println("Main finished");
			return;
		}
		controller.resume();

		// Android reports the new surface to the holder's callbacks; a few frames, then the last
		// one after Main is destroyed.
		reportSurface(width, height);
		for(int task = 0; task < 100 && engine("update").size() < 3; task++)
			frames(1);
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();

		for(String line : engine(""))
			System.out.println("engine: "+line);
	}
}
