package com.drarelin.exhaustthing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Window;
import android.view.WindowManager;
import android.view.ViewGroup;

import assetserver.AssetServer;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends Harness
{
	File served;
	AssetServer server;

	@Before
	public void serve() throws Exception
	{
		served = Files.createTempDirectory("served").toFile();
		server = new AssetServer(new URL(app.getString(R.string.assets_url)).getPort(), served);
	}

	@After
	public void stop()
	{
		server.stop();
	}

	void servePack(byte[] bytes) throws Exception
	{
		Files.write(new File(served, pack().getName()).toPath(), bytes);
	}

	@Test
	public void firstLaunchIsFullscreenAndAsksForTheDownload()
	{
		launch();
		assertTrue(main.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertSame(main.m_layout, ((ViewGroup)main.findViewById(android.R.id.content)).getChildAt(0));
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(DownloadActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(4, started.requestCode);
		assertEquals(0, main.m_layout.getChildCount());
	}

	@Test
	public void aCompleteDownloadGivesZeroAndMainThenStartsTheEngine() throws Exception
	{
		byte[] bytes = new byte[100000];
		new java.util.Random(1).nextBytes(bytes);
		servePack(bytes);
		startDownload();
		assertEquals(0, awaitResult());
		assertArrayEquals(bytes, Files.readAllBytes(pack().toPath()));

		controller.restart();
		shadowOf(main).receiveResult(request.intent, 0, null);
		controller.resume();
		assertNotNull(surfaceView());
	}

	@Test
	public void aPackMissingOnTheServerGivesOneAndNoFile() throws Exception
	{
		startDownload();
		assertEquals(1, awaitResult());
		assertFalse(pack().exists());
		assertFalse(new File(pack().getPath()+".part").exists());
	}

	@Test
	public void aPackThatCannotBeWrittenGivesTwo() throws Exception
	{
		servePack(new byte[10]);
		// A file where the assets folder should be.
		Files.write(pack().getParentFile().toPath(), new byte[1]);
		startDownload();
		assertEquals(2, awaitResult());
		assertFalse(pack().exists());
	}

	@Test
	public void cancelGivesThreeAndLeavesNoPartialFile() throws Exception
	{
		servePack(new byte[20000000]);
		// Held until the activity has started, then run; cancelled once the partial file exists.
		Runnable[] held = new Runnable[1];
		ShadowPausedAsyncTask.overrideExecutor(task -> held[0] = task);
		startDownload();
		new Thread(held[0]).start();
		File part = new File(pack().getPath()+".part");
		for(long end = System.currentTimeMillis()+10000; !part.exists() && System.currentTimeMillis() < end; )
			Thread.sleep(1);
		download.findViewById(R.id.cancelButton).performClick();
		assertEquals(3, awaitResult());
		assertFalse(pack().exists());
		assertFalse(part.exists());
	}

	@Test
	public void mainHandlesEachResultCode()
	{
		String[] toasts = { "Download complete.", "Unable to download data! Try again later.", "Unable to download data! Try again later.", null, "Unknown Error! Unable to start application." };
		for(int code = 0; code < toasts.length; code++)
		{
			ShadowToast.reset();
			launch();
			shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, code, null);
			assertEquals(toasts[code], ShadowToast.getTextOfLatestToast());
			assertEquals(code != 0, main.isFinishing());
		}
	}
}
