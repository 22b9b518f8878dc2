package com.drarelin.exhaustthing;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.LinkedList;
import java.util.Queue;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Owns the SurfaceView and the EGL display, context and surface, and drives the native engine.
 * run() reposts itself on m_handler once per frame. Touch input is queued and handed to native
 * code at the start of each frame.
 */
public class ApplicationListener implements Runnable, SurfaceHolder.Callback, View.OnTouchListener, View.OnKeyListener
{
	// The maximum number of touch events to process per frame.
	// Changing this affects touch granularity.
	static final int MAX_TOUCH_EVENT_PER_FRAME = 10;

	// Display surface and width and height.
	private SurfaceView m_view;
	/**
	 * Set only on the first surfaceChanged. Until then getWidth()/getHeight() return 0.
	 */
	int m_width, m_height;

	// Handler that executes the thread calls.
	Handler m_handler;

	// Context for retrieving resources.
	Context m_context;

	// Parent activity.
	Main m_main;

	// Preferences object for storing data.
	SharedPreferences m_settingsStorage;

	// The path for packaged assets.
	String m_packagePath;

	// The path for downloaded assets.
	String m_downloadedPath;

	// A queue of touch event data to be processed.
	Queue<float[]> m_touchEventQueue;

	// A flag set to true if the native engine needs to be initialized.
	boolean m_initializeNative;

	// A flag set to true if the game has been stopped.
	private boolean m_stopped;

	// Main engine interface used for instantiating and handling a specific platform interface by
	// the engine.
	private CommunityProxy m_communityProxy;

	// The advertisement manager.
	private AdManager m_adManager;

	// The current opengl surface.
	private EGLSurface m_surface;

	// The context.
	private EGLContext m_eglContext;

	// The opengl display.
	private EGLDisplay m_display;

	// Available surface configurations.
	private EGL10 m_egl;
	/**
	 * Filled once in the constructor for getConfigCount()/getConfigBitsPerPelAt().
	 * m_selectedConfig is set by create() and reused to rebuild the surface on resume.
	 */
	private int m_configsCount;
	private EGLConfig[] m_configs; // Cache available configs.
	private EGLConfig m_selectedConfig;

	private boolean m_destroyed;

	/**
	 * The native methods below bind to these libraries. If either fails to load,
	 * UnsatisfiedLinkError is thrown when this class is first used.
	 */
	static
	{
		System.loadLibrary("openal");
		System.loadLibrary("application");
	}

	public ApplicationListener(Main main)
	{
		// Cache the application info instance.
		ApplicationInfo ai = main.getApplicationInfo();

		// Store cached members.
		m_context = main.getApplicationContext();
		m_packagePath = ai.sourceDir;
		// Ends with a slash, e.g. dataDir "/data/data/pkg" gives "/data/data/pkg/assets/".
		m_downloadedPath = ai.dataDir+"/assets/";
		m_settingsStorage = main.getPreferences(Context.MODE_PRIVATE);
		m_main = main;

		// Set up the display view and EGL context.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		m_view = new SurfaceView(m_context);
		m_view.setFocusable(true);
		m_view.setFocusableInTouchMode(true);
		m_view.requestFocus();
		m_view.setLayoutParams(layoutParams);
		m_view.setOnTouchListener(this);
		m_view.setOnKeyListener(this);

		// Bind this class to a surface view.
		SurfaceHolder holder = m_view.getHolder();
		holder.addCallback(this);

		// Create a handler that will be used for executing the thread calls.
		m_handler = new Handler();

		m_egl = (EGL10)EGLContext.getEGL();
		m_display = m_egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		int versions[] = new int[2];
		m_egl.eglInitialize(m_display, versions);

		// Cache the available configurations.
		int configAttribs[] = { EGL10.EGL_BUFFER_SIZE, 16, EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_NONE };
		// Two-pass query: the first call, with a null array, only counts configs with at least
		// 16-bit colour and 16-bit depth. The second fills an array of exactly that size. With no
		// match the array is empty and getConfigCount() returns 0.
		int numConfigs[]    = { 0 };
		m_egl.eglChooseConfig(m_display, configAttribs, null, 0, numConfigs);
		m_configs = new EGLConfig[numConfigs[0]];
        m_egl.eglChooseConfig(m_display, configAttribs, m_configs, numConfigs[0], numConfigs);
		m_configsCount = numConfigs[0];

		// Create a queue to hold the touch events until they are ready to be processed.
		m_touchEventQueue = new LinkedList<float[]>();

		// Set the initialize native flag.
		m_initializeNative = true;

		// Clear the stopped flag.
		m_stopped = false;

		// Create the community proxy instance.
		m_communityProxy = new CommunityProxy(m_context);

		// Determine the last advertisement location.
		Location adLocation;
		LocationManager locManager = (LocationManager)main.getSystemService(Context.LOCATION_SERVICE);
		// May be null, and is passed to AdManager as is.
		adLocation = locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

		// Create the advertisement manager.
		m_adManager = new AdManager(main, adLocation);

		// Clear the destroyed flag.
		m_destroyed = false;
	}

	public void surfaceCreated(SurfaceHolder holder)
	{
	}

	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// Unregisters from the dying holder. onResume() registers on a fresh view.
		holder.removeCallback(this);
	}

	// On a surface change, bind the context and execute the run method.
	// This is necessary since Android destroys the graphics context on pause.
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		// After initialization, ignore surface changes that alter the dimensions.
		if(!m_initializeNative &&
				(!(width == m_width && height == m_height)))
		{
			// After init, only a change with the same size is treated as a resume. For example, a
			// first surface of 480x800 followed by 800x480 is dropped: no surface is rebuilt and
			// no frame is posted.
			return;
		}

		// Initialize engine if not yet performed.
		if(m_initializeNative)
		{
			// Cache the window dimensions.
			m_width = width;
			m_height = height;

			// Call the native initialization method.
			init(m_communityProxy, m_adManager, m_packagePath, m_downloadedPath);
			// This first pass creates no EGL surface itself; that is done in create().
			m_initializeNative = false;
		}
		// Otherwise, resume.
		else
		{
			// Create an OpenGL surface.
			if(!createGLSurface(m_selectedConfig))
			{
				// Returning here posts no frame, so the update loop stays idle until the next
				// accepted surfaceChanged.
				Log.e("FRF", "ApplicationThread:: Unable to create GLSurface!");
				return;
			}

			// Try to make GL context as current.
			if(!m_egl.eglMakeCurrent(m_display, m_surface, m_surface, m_eglContext))
			{
				int err = m_egl.eglGetError();
				Log.e("FRF", "ApplicationThread:: eglMakeCurrent returned failure! (error: "+err+")");
				return;
			}

			// Resume the engine if not stopped.
			if(!m_stopped)
			{
				// When stopped, the engine is not resumed. One frame is still posted below, but
				// run() will not repost it.
				resume();
			}
		}

		// Post the ApplicationListener callback immediately.
		m_handler.post(this);
	}

	// Creates the EGL context and surface with the given color depth.
	public boolean create(int colorDepth)
	{
		// Set up OpenGL configuration attributes.
		int configAttribs[] = { EGL10.EGL_BUFFER_SIZE, 16, EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_NONE };
		// colorDepth replaces the EGL_BUFFER_SIZE minimum while depth stays 16. For example,
		// create(32) asks for at least a 32-bit buffer.
		configAttribs[1] = colorDepth;

		// Determine the best display configuration that matches the required attributes.
		int numConfigs[] = { 1 }; // maximum configurations to search for
		// Only one config is requested. eglChooseConfig returns matches in its own ranking order,
		// so the best one comes back.
		EGLConfig configs[] = new EGLConfig[numConfigs[0]]; // Config array where results will be stored.
		m_egl.eglChooseConfig(m_display, configAttribs, configs, numConfigs[0], numConfigs);
		int err = m_egl.eglGetError();
		if(err != EGL10.EGL_SUCCESS)
		{
			Log.e("FRF", "ApplicationThread:: eglChooseConfig returned failure! (error: "+err+")");
			return false;
		}

		// Check if any config matched.
		if(numConfigs[0] <= 0)
		{
			Log.e("FRF","ApplicationThread:: Invalid display config selected!");
			return false;
		}

		// Select the first config as we know that it is the best match now.
		m_selectedConfig = configs[0];

		// Create a context for rendering.
		m_eglContext = m_egl.eglCreateContext(m_display, m_selectedConfig, EGL10.EGL_NO_CONTEXT, null);
		err = m_egl.eglGetError();
		// Both an error code and EGL_NO_CONTEXT count as failure.
		if(err != EGL10.EGL_SUCCESS || m_eglContext == EGL10.EGL_NO_CONTEXT)
		{
			Log.e("FRF", "ApplicationThread:: Unable to create context! (error: "+err+")");
			return false;
		}

		// Create an OpenGL surface.
		if(!createGLSurface(m_selectedConfig))
		{
			Log.e("FRF", "ApplicationThread:: Unable to create GLSurface!");
			return false;
		}

		// Try to make GL context as current.
		if(!m_egl.eglMakeCurrent(m_display, m_surface, m_surface, m_eglContext))
		{
			err = m_egl.eglGetError();
			Log.e("FRF", "ApplicationThread:: eglMakeCurrent returned failure! (error: "+err+")");
			return false;
		}

		// Return success.
		return true;
	}

	private boolean createGLSurface(EGLConfig config)
	{
		// Get a reference to the application SurfaceView's holder.
		SurfaceHolder holder = m_view.getHolder();

		// Create the surface.
		m_surface = m_egl.eglCreateWindowSurface(m_display, config, holder, null);

		// Check for errors.
		int err = m_egl.eglGetError();
		if(err != EGL10.EGL_SUCCESS || m_surface == null)
		{
			Log.e("FRF", "ApplicationThread:: Unable to create window surface! (error: "+err+")");
			return false;
		}

		// Return success.
		return true;
	}

	private boolean destroyGLSurface()
	{
		// With no surface, as on a pause before the first one or after a dropped resize, there is
		// nothing to destroy.
		if(m_surface == null)
			return true;

		// Destroy the GL surface
		m_egl.eglDestroySurface(m_display, m_surface);

		// Check for errors.
		int err = m_egl.eglGetError();
		// On failure m_surface is not reset, so it still holds the old handle.
		if(err != EGL10.EGL_SUCCESS)
		{
			// An error has occurred.
			Log.e("FRF", "ApplicationThread:: Unable to destroy window surface! (error: "+err+")");
			return false;
		}

		// Reset surface.
		m_surface = null;

		// No error has occurred.
		return true;
	}

	int getWidth()
	{
		// Return the cached value, quietly failing if not yet set.
		return m_width;
	}

	int getHeight()
	{
		// Return the cached value, quietly failing if not yet set.
		return m_height;
	}

	int getScreenDPI()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		Display disp = m_main.getWindowManager().getDefaultDisplay();
		disp.getMetrics(metrics);

		return metrics.densityDpi;
	}

	int getConfigCount()
	{
		return m_configsCount;
	}

	/**
	 * index must lie in [0, getConfigCount()); otherwise the array access throws.
	 */
	int getConfigBitsPerPelAt(int index)
	{
		// Get bits per pixel.
		int attrs[] = new int[1];
		m_egl.eglGetConfigAttrib(m_display, m_configs[index], EGL10.EGL_BUFFER_SIZE, attrs);

		return attrs[0];
	}

	void swapBuffers()
	{
		// Swap the buffers.
		m_egl.eglSwapBuffers(m_display, m_surface);

		// Signal that we are done using the GL context command stream.
		m_egl.eglWaitGL();
	}

	boolean putDataString(String key, String data)
	{
		// Store the data string.
		SharedPreferences.Editor editor = m_settingsStorage.edit();
		editor.putString(key, data);
		// commit() writes synchronously and returns false if the write fails.
		return editor.commit();
	}

	String getDataString(String key)
	{
		// Returns null when the key was never stored.
		return m_settingsStorage.getString(key, null);
	}

	// Defines the thread run method.
	public void run()
	{
		// Process any touch events found in the queue.
		if(m_touchEventQueue.size() > 0)
		{
			// Cache the number of touch events to process this frame to avoid touch granularity issues.
			int touchEventCount = Math.min(m_touchEventQueue.size(), MAX_TOUCH_EVENT_PER_FRAME);

			// Process each event.
			float touchEventData[] = new float[(touchEventCount*4)+1];
			// Layout sent to native code: a count, then 4 floats per event (action, pointer id, x,
			// y). Two events give 9 floats: [2, a0, id0, x0, y0, a1, id1, x1, y1]. At most 10
			// events go per frame; the rest stay queued in order for the next frame.
			touchEventData[0] = touchEventCount;
			float eventData[];
			int dataIndex = 0;
			for(int i = 0;i < touchEventCount;i++)
			{
				eventData = m_touchEventQueue.poll();

				dataIndex = (i*4)+1;

				// Action.
				touchEventData[dataIndex++] = eventData[0];

				// Pointer id.
				touchEventData[dataIndex++] = eventData[1];

				// x.
				touchEventData[dataIndex++] = eventData[2];

				// y.
				touchEventData[dataIndex++] = eventData[3];
			}
			
			// Trigger the touch callback.
			if(touchCallback(touchEventData) == 0)
			{
				Log.w("FRF", "ApplicationListener:: touchCallback returned failure!");
			}
		}

		// Call the ApplicationThread update method to check for user input and render the frame.
		update(m_destroyed ? 1 : 0);

		// If the application was destroyed or stopped, don't schedule another update.
		if(!m_destroyed && !m_stopped)
		{
			// Schedule the next update on the handler.
			m_handler.post(this);
		}
	}

	// Defines the callback that will be called when user touches the display.
	public boolean onTouch(View v, MotionEvent event)
	{
		// Decode the event.
		float eventData[];
		// Masking drops the pointer-index bits so multi-touch actions compare equal to their base
		// constants.
		int action = (event.getAction() & MotionEvent.ACTION_MASK);
		// Actions are encoded for native code as 0 = down, 1 = up and 2 = move.
		if(action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP)
		{
			// Create a new array to store the event.
			eventData = new float[4];

			// Action.
			eventData[0] = (action == MotionEvent.ACTION_DOWN ? 0 : 1);

			// Pointer ID.
			eventData[1] = event.getPointerId(0);

			// x.
			eventData[2] = event.getX(0);

			// y.
			eventData[3] = event.getY(0);

			// Add the touch event to the queue.
			m_touchEventQueue.offer(eventData);
		}
		else if(action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP)
		{
			// The pointer index sits in the high bits. For example, 0x0105 (second pointer down)
			// shifted right by 8 gives index 1.
			int pointerIndex = event.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT;

			// Create a new array to store the event.
			eventData = new float[4];

			// Action.
			eventData[0] = (action == MotionEvent.ACTION_POINTER_DOWN ? 0 : 1);

			// Pointer ID.
			eventData[1] = event.getPointerId(pointerIndex);

			// x.
			eventData[2] = event.getX(pointerIndex);

			// y.
			eventData[3] = event.getY(pointerIndex);

			// Add the touch event to the queue.
			m_touchEventQueue.offer(eventData);
		}
		else if(action == MotionEvent.ACTION_MOVE)
		{
			// Iterate through each pointer provided by the event. Process all successfully provided
			// events.
			int pointerCnt = event.getPointerCount();
			// Each pointer adds its own entry, so a three-finger move queues 3 events. Bursts of
			// moves can exceed the per-frame cap and spill into later frames.
			for(int i_pointer = 0;i_pointer < pointerCnt;i_pointer++)
			{
				// Create a new array to store the event.
				eventData = new float[4];

				// Action.
				eventData[0] = 2;

				// Pointer ID.
				eventData[1] = event.getPointerId(i_pointer);

				// x.
				eventData[2] = event.getX(i_pointer);

				// y.
				eventData[3] = event.getY(i_pointer);

				// Add the touch event to the queue.
				m_touchEventQueue.offer(eventData);
			}
		}
		else
		{
			// Other actions, such as cancel, are not queued and are reported as not consumed.
			Log.w("FRF", "Unknown touch action!");
			return false;
		}

		// Return success.
		return true;
	}

	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		boolean processed = true;
		int action = event.getAction();

		// Decode the event.
		switch(keyCode)
		{
		// Volume keys are left unconsumed so the system still handles them. Every other key, on
		// both down and up, goes to keyCallback.
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_UNKNOWN:
			processed = false;
			break;

		default:
			{
				// Needs to be the same enum value from Android and the enum value defined in our engine.
				keyCallback(action, keyCode);
			}
			break;
		}

		// Return whether or not the key was processed.
		return processed;
	}

	public void onPause()
	{
		// Destroy the OpenGL surface but not the native engine state.
		if(!destroyGLSurface())
		{
			// On failure the view, the callback and the ad stay in place, pause() is skipped, and
			// run() stops reposting.
			Log.e("FRF", "ApplicationListener:: Unable to destroy GLSurface!");
			m_stopped = true;
		}
		else
		{
			// Make the OpenGL context as not current.
			if(!m_egl.eglMakeCurrent(m_display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT))
			{
				int err = m_egl.eglGetError();
				Log.e("FRF", "ApplicationThread:: eglMakeCurrent returned failure! (error: "+err+")");
			}

			// Unbind this class from the surface holder when paused.
			SurfaceHolder holder = m_view.getHolder();
			// The callback is removed before the view, so taking the view off the layout sends no
			// surfaceDestroyed to this listener.
			holder.removeCallback(this);

			// Notify the ad manager.
			m_adManager.onPause();

			// Remove the display view from the layout.
			m_main.m_layout.removeView(m_view);

			// Pause the game if it was not previously stopped.
			if(!m_stopped)
			{
				// Notify the game that the state has been saved.
				pause();
			}

			// Stop the frames; the next accepted surfaceChanged posts them again.
			m_handler.removeCallbacks(this);
		}
	}

	public void onResume()
	{
		// Create a new view and re-bind the context to a surface view.
		m_view = new SurfaceView(m_context);
		m_view.setFocusable(true);
		m_view.setFocusableInTouchMode(true);
		m_view.requestFocus();
		m_view.setOnTouchListener(this);
		m_view.setOnKeyListener(this);
		SurfaceHolder holder = m_view.getHolder();
		holder.addCallback(this);

		// Add the view to the layout.
		m_main.m_layout.addView(m_view);

		// Notify the ad manager.
		if(!m_initializeNative)
		{
			// The ad manager is notified only after the first surfaceChanged has run init().
			m_adManager.onResume();
		}
	}

	/**
	 * The frames stopped at pause, so one more run() is posted if the engine was running. It
	 * passes stop=1 to update and then schedules no further frames.
	 */
	public void onDestroy()
	{
		// Notify the ad manager.
		m_adManager.onDestroy();

		// Set the destroyed flag in this class.
		m_destroyed = true;

		// Post the last frame, unless the engine was never initialized or has stopped.
		if(!m_initializeNative && !m_stopped)
			m_handler.post(this);
	}

	// Stops the application, deinitializes the native engine and finishes the activity.
	public void onKernelStopped()
	{
		// Set the stopped flag.
		m_stopped = true;

		// Deinitialize the native portion of the application.
		if(deinit() != 1)
		{
			// deinit reports success with 1. Any other value is only logged, and the activity
			// finishes regardless.
			Log.e("FRF", "ApplicationHandler:: Unable to deinitialize native engine!");
		}

		// End the activity that declared ApplicationListener.
		m_main.finish();
	}

	// -------------------- NATIVE CALLBACKS ---------------------------
	// Creates the native instance of the application.
	public native int init(Object communityProxy, Object adManager, String packagePath, String downloadedPath);

	// Destroys the native instance of the application.
	public native int deinit();

	// Resumes the application after a pause.
	public native int resume();

	// Updates the application elements and renders the frame.
	public native int update(int stop);

	// Pauses the application and saves state.
	public native int pause();

	// The native method used for handling touches.
	public native int touchCallback(float[] touchEventData);

	// The native method used for handling keys.
	public native int keyCallback(int action, int keyCode);
}
