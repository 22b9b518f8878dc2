package com.drarelin.exhaustthing;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the asset pack for the screen height and version into the folder that
 * ApplicationListener hands the engine, then returns to Main with one of the result codes that
 * Main.onActivityResult reads.
 */
public class DownloadActivity extends Activity
{
	// Result codes read by Main.onActivityResult.
	static final int RESULT_DOWNLOADED = 0;
	static final int RESULT_UNREACHABLE = 1;
	static final int RESULT_UNWRITABLE = 2;
	static final int RESULT_CANCELLED = 3;

	// The pack, and the temporary file that is renamed to it only once complete.
	File m_packFile;
	File m_tempFile;

	ProgressBar m_progressBar;

	DownloadTask m_task;

	// The asset pack for this screen height and version, in the folder for downloaded assets.
	static File packFile(ApplicationInfo ai, int screenHeight, String versionName)
	{
		return new File(ai.dataDir+"/assets/"+screenHeight+"_"+versionName+".dat");
	}

	// Returns true if the asset pack for this screen height and version has been downloaded.
	static boolean assetExists(ApplicationInfo ai, int screenHeight, String versionName)
	{
		return packFile(ai, screenHeight, versionName).exists();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_layout);

		// The pack for this screen height and version, as Main looks for it.
		try
		{
			m_packFile = packFile(getApplicationInfo(), this.getWindowManager().getDefaultDisplay().getHeight(), this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName);
		}
		catch(PackageManager.NameNotFoundException e)
		{
			Log.e("FRF", "DownloadActivity:: Unable to find applications package name!");
			// Main reports any other code as an unknown error.
			setResult(-1);
			finish();
			return;
		}
		m_tempFile = new File(m_packFile.getPath()+".part");
		String packName = m_packFile.getName();

		((TextView)findViewById(R.id.titleTextView)).setText("Downloading "+packName);
		m_progressBar = (ProgressBar)findViewById(R.id.downloadProgressBar);
		findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// onCancelled deletes the partial file once the download has stopped.
				m_task.cancel(true);
			}
		});

		m_task = new DownloadTask();
		m_task.execute(getString(R.string.assets_url)+packName);
	}

	// Downloads the pack into the temporary file and gives back a result code.
	class DownloadTask extends AsyncTask<String, Integer, Integer>
	{
		@Override
		protected Integer doInBackground(String... url)
		{
			HttpURLConnection connection = null;
			try
			{
				connection = (HttpURLConnection)new URL(url[0]).openConnection();
				if(connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					return RESULT_UNREACHABLE;
				int length = connection.getContentLength();
				InputStream input = connection.getInputStream();

				OutputStream output;
				try
				{
					m_tempFile.getParentFile().mkdirs();
					output = new FileOutputStream(m_tempFile);
				}
				catch(IOException e)
				{
					return RESULT_UNWRITABLE;
				}

				try
				{
					byte buffer[] = new byte[8192];
					int read, total = 0;
					while(!isCancelled() && (read = input.read(buffer)) != -1)
					{
						output.write(buffer, 0, read);
						total += read;
						publishProgress(total, length);
					}
				}
				finally
				{
					output.close();
				}
				return RESULT_DOWNLOADED;
			}
			catch(IOException e)
			{
				Log.e("FRF", "DownloadActivity:: Unable to download "+url[0]+": "+e);
				return RESULT_UNREACHABLE;
			}
			finally
			{
				if(connection != null)
					connection.disconnect();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... progress)
		{
			m_progressBar.setMax(progress[1]);
			m_progressBar.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			if(result == RESULT_DOWNLOADED && !m_tempFile.renameTo(m_packFile))
				result = RESULT_UNWRITABLE;
			m_tempFile.delete();

			setResult(result);
			finish();
		}

		@Override
		protected void onCancelled()
		{
			m_tempFile.delete();

			setResult(RESULT_CANCELLED);
			finish();
		}
	}
}
