/*
 * Full-screen activity that starts the app only once its downloaded data is present. Each resume
 * asks DownloadActivity.assetExists whether data exists for the display height and the package
 * version name. If it is missing, DownloadActivity is launched for a result; otherwise an
 * ApplicationListener is created once and told to resume. Pause and destroy are forwarded to the
 * listener when one exists. onActivityResult turns the download outcome into a toast, a finish, or
 * both.
 */
package com.drarelin.exhaustthing;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class Main extends Activity
{
    RelativeLayout m_layout;
    /**
     * Stays null until a resume finds the data, so the download path resumes and pauses without a
     * listener; hence the null checks in onPause and onDestroy.
     */
    private ApplicationListener m_app;
    boolean m_checkMac = false;
    String m_macAddress = "YOUR_MAC_ADDRESS";
    boolean m_checkDate = false;
    Calendar m_expiryDate = new GregorianCalendar(2011, 5, 8, 23, 59);
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Hide titlebar and make fullscreen.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        m_layout = new RelativeLayout(getApplicationContext());
        // Window features are requested before setContentView, as Android requires.
        setContentView(m_layout);
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
    }
    
    @Override
    public void onRestart()
    {
        super.onRestart();
    }
    
    @Override
    public void onResume()
    {
        // Raises both the Java and the OS priority of the calling thread while the activity is in
        // front; onPause restores both defaults.
        Thread.currentThread().setPriority(7);
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
        
        try
        {
            // Start the download activity first if the data for this screen height and version is missing.
            if(!DownloadActivity.assetExists(this.getApplicationInfo(), this.getWindowManager().getDefaultDisplay().getHeight(), this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName))
            {
                Intent downloadActivity = new Intent(getApplicationContext(), DownloadActivity.class);
                // The same request code, 4, is what onActivityResult matches.
                startActivityForResult(downloadActivity, 4);
            }
            else
            {
                // Built only on the first resume that finds the data, then reused across later
                // resumes.
                if(m_app == null)
                    m_app = new ApplicationListener(this);
                
                m_app.onResume();
            }
        }
        catch(PackageManager.NameNotFoundException e)
        {
            Log.e("FRF", "Main:: Unable to find applications package name!");
            // super.onResume below still runs after this finish, because the superclass call is
            // required on every path.
            this.finish();
        }
        
        super.onResume();
    }
    
    @Override
    public void onPause()
    {
        if(m_app != null)
            m_app.onPause();
        
        super.onPause();
        
        // Undoes the priorities set in onResume, after the listener and superclass have paused.
        Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
    }
    
    @Override
    public void onDestroy()
    {
        if(m_app != null)
        {
            m_app.onDestroy();
            // Dropping the reference makes any later onResume build a new listener.
            m_app = null;
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results for other request codes fall through to the superclass unhandled.
        if(requestCode == 4)
        {
            // A complete download keeps this activity open. Returning to it runs onResume again,
            // which checks the data again and then starts the listener.
            if(resultCode == DownloadActivity.RESULT_DOWNLOADED)
            {
                //Download is now complete. Nothing else to do.
                Toast toast = Toast.makeText(getApplicationContext(), "Download complete.", Toast.LENGTH_LONG);
                toast.show();
            }
            else if(resultCode == DownloadActivity.RESULT_CANCELLED)
            {
                //Close without starting.
                this.finish();
            }
            else if(resultCode == DownloadActivity.RESULT_UNREACHABLE || resultCode == DownloadActivity.RESULT_UNWRITABLE)
            {
                //Download failed. Nothing we can do about this but try again later.
                Toast toast = Toast.makeText(getApplicationContext(), "Unable to download data! Try again later.", Toast.LENGTH_LONG);
                toast.show();
                
                // An unreachable source and an unwritable destination get the same message and
                // both close the activity.
                this.finish();
            }
            else
            {
                //Something somewhere went wrong, but we have no idea what.
                Toast toast = Toast.makeText(getApplicationContext(), "Unknown Error! Unable to start application.", Toast.LENGTH_LONG);
                toast.show();
                
                // Any result code not listed above, whether or not DownloadActivity defines it,
                // ends the activity.
                this.finish();
            }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
}
