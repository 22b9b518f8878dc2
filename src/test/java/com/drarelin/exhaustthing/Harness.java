package com.drarelin.exhaustthing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

// Does the host's part for the tests and the start: launches Main and DownloadActivity, and
// reports Main's surface to its holder's callbacks, as Android does.
abstract class Harness
{
	Application app;
	ActivityController<Main> controller;
	Main main;
	ApplicationListener listener;
	ShadowActivity.IntentForResult request;
	DownloadActivity download;
	int width, height;
	String versionName;

	@Before
	public void host() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		width = app.getResources().getDisplayMetrics().widthPixels;
		height = app.getResources().getDisplayMetrics().heightPixels;
		versionName = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
	}

	File pack()
	{
		return new File(app.getApplicationInfo().dataDir+"/assets/"+height+"_"+versionName+".dat");
	}

	void launch()
	{
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
	}

	// Launches Main, which asks for the download, and starts DownloadActivity as Android does.
	void startDownload()
	{
		launch();
		request = shadowOf(main).getNextStartedActivityForResult();
		controller.pause().stop();
		download = Robolectric.buildActivity(DownloadActivity.class, request.intent).setup().get();
	}

	int awaitResult() throws Exception
	{
		for(long end = System.currentTimeMillis()+10000; !download.isFinishing() && System.currentTimeMillis() < end; Thread.sleep(5))
			shadowOf(Looper.getMainLooper()).idle();
		assertTrue(download.isFinishing());
		return shadowOf(download).getResultCode();
	}

	// Launches Main with its pack in place, so that it creates its ApplicationListener.
	void launchWithPack() throws Exception
	{
		pack().getParentFile().mkdirs();
		Files.write(pack().toPath(), new byte[1]);
		launch();
		listener = (ApplicationListener)shadowOf(surfaceView()).getFakeSurfaceHolder().getCallbacks().iterator().next();
	}

	// Starts the engine on a surface of the display's size.
	void launchEngine() throws Exception
	{
		launchWithPack();
		reportSurface(width, height);
	}

	SurfaceView surfaceView()
	{
		for(int i = main.m_layout.getChildCount()-1; i >= 0; i--)
			if(main.m_layout.getChildAt(i) instanceof SurfaceView)
				return (SurfaceView)main.m_layout.getChildAt(i);
		return null;
	}

	void reportSurface(int w, int h)
	{
		SurfaceView view = surfaceView();
		SurfaceHolder holder = view.getHolder();
		List<SurfaceHolder.Callback> callbacks = new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks());
		for(SurfaceHolder.Callback callback : callbacks)
			callback.surfaceCreated(holder);
		for(SurfaceHolder.Callback callback : callbacks)
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, w, h);
	}

	static void frames(int count)
	{
		for(int i = 0; i < count; i++)
			shadowOf(Looper.getMainLooper()).runOneTask();
	}

	// The engine stand-in's lines that start with prefix.
	static List<String> engine(String prefix)
	{
		List<String> lines = new ArrayList<>();
		for(ShadowLog.LogItem item : ShadowLog.getLogsForTag("engine"))
			if(item.msg.startsWith(prefix))
				lines.add(item.msg);
		return lines;
	}
}
