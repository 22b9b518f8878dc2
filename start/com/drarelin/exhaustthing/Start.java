package com.drarelin.exhaustthing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import assetserver.AssetServer;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The program's start: launches Main in its host, Robolectric, and does the host's part only.
 * It serves an asset pack from the asset server stand-in, hands DownloadActivity's result back to
 * Main, reports the SurfaceView's surface to its holder's callbacks, lets a few frames run and
 * prints what happened. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void start() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		int width = app.getSystemService(WindowManager.class).getDefaultDisplay().getWidth();
		int height = app.getSystemService(WindowManager.class).getDefaultDisplay().getHeight();
		String versionName = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;

		// The asset server, with a pack for this screen height and version.
		File served = Files.createTempDirectory("assets").toFile();
		Files.write(new File(served, height+"_"+versionName+".dat").toPath(), new byte[200000]);
		AssetServer server = new AssetServer(new URL(app.getString(R.string.assets_url)).getPort(), served);

		// Granted at install, as Android does.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);

		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		Main main = controller.get();
		ShadowActivity.IntentForResult download = shadowOf(main).getNextStartedActivityForResult();
		System.out.println("Main started "+download.intent.getComponent().getShortClassName()+" for result, request code "+download.requestCode);
		controller.pause().stop();

		ActivityController<DownloadActivity> downloadController = Robolectric.buildActivity(DownloadActivity.class, download.intent).setup();
		DownloadActivity downloadActivity = downloadController.get();
		System.out.println(((android.widget.TextView)downloadActivity.findViewById(R.id.titleTextView)).getText());
		for(long end = System.currentTimeMillis()+10000; !downloadActivity.isFinishing() && System.currentTimeMillis() < end; Thread.sleep(10))
			shadowOf(Looper.getMainLooper()).idle();
		android.widget.ProgressBar progress = downloadActivity.findViewById(R.id.downloadProgressBar);
		int result = shadowOf(downloadActivity).getResultCode();
		System.out.println("DownloadActivity finished with result "+result+" after "+progress.getProgress()+" of "+progress.getMax()+" bytes");
		downloadController.pause().stop().destroy();
		server.stop();

		controller.restart();
		shadowOf(main).receiveResult(download.intent, result, null);
		System.out.println("Toast: "+ShadowToast.getTextOfLatestToast());
		if(main.isFinishing())
		{
			System.out.println("Main finished");
			return;
		}
		controller.resume();

		// Android reports the new surface to the holder's callbacks.
		SurfaceView view = null;
		for(int i = 0; i < main.m_layout.getChildCount(); i++)
			if(main.m_layout.getChildAt(i) instanceof SurfaceView)
				view = (SurfaceView)main.m_layout.getChildAt(i);
		SurfaceHolder holder = view.getHolder();
		for(SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(holder);
		for(SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
		// A few frames, then the last one after Main is destroyed.
		for(int task = 0; task < 100 && ShadowLog.getLogsForTag("engine").size() < 5; task++)
			shadowOf(Looper.getMainLooper()).runOneTask();
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();

		for(ShadowLog.LogItem item : ShadowLog.getLogsForTag("engine"))
			System.out.println("engine: "+item.msg);
	}
}
