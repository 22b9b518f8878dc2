// Stand-in for android-all's EGLImpl, put ahead of it on the test class path: Robolectric cannot
// run EGL, whose native half needs a device. One display with a 16-bit and a 32-bit colour config,
// each with a 16-bit depth buffer; window surfaces are plain objects that are tracked until
// destroyed.
package com.google.android.gles_jni;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLImpl implements EGL10
{
	static class Config extends EGLConfig
	{
		final int m_bufferSize, m_depthSize;

		Config(int bufferSize, int depthSize)
		{
			m_bufferSize = bufferSize;
			m_depthSize = depthSize;
		}
	}

	// Best first.
	private final Config[] m_configs = { new Config(32, 16), new Config(16, 16) };
	private final EGLDisplay m_display = new EGLDisplay() {};
	private final Set<EGLSurface> m_surfaces = new HashSet<EGLSurface>();
	private int m_error = EGL_SUCCESS;

	public EGLImpl()
	{
	}

	private boolean succeed()
	{
		m_error = EGL_SUCCESS;
		return true;
	}

	public boolean eglChooseConfig(EGLDisplay display, int[] attrib_list, EGLConfig[] configs, int config_size, int[] num_config)
	{
		int minBufferSize = 0, minDepthSize = 0;
		for(int i = 0; attrib_list != null && attrib_list[i] != EGL_NONE; i += 2)
		{
			if(attrib_list[i] == EGL_BUFFER_SIZE)
				minBufferSize = attrib_list[i + 1];
			else if(attrib_list[i] == EGL_DEPTH_SIZE)
				minDepthSize = attrib_list[i + 1];
		}
		List<Config> matches = new ArrayList<Config>();
		for(Config config : m_configs)
		{
			if(config.m_bufferSize >= minBufferSize && config.m_depthSize >= minDepthSize)
				matches.add(config);
		}
		int count = (configs == null ? matches.size() : Math.min(matches.size(), config_size));
		for(int i = 0; configs != null && i < count; i++)
			configs[i] = matches.get(i);
		num_config[0] = count;
		return succeed();
	}

	public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value)
	{
		if(attribute == EGL_BUFFER_SIZE)
			value[0] = ((Config)config).m_bufferSize;
		else if(attribute == EGL_DEPTH_SIZE)
			value[0] = ((Config)config).m_depthSize;
		else
		{
			m_error = EGL_BAD_ATTRIBUTE;
			return false;
		}
		return succeed();
	}

	public EGLDisplay eglGetDisplay(Object native_display)
	{
		succeed();
		return m_display;
	}

	public boolean eglInitialize(EGLDisplay display, int[] major_minor)
	{
		major_minor[0] = 1;
		major_minor[1] = 0;
		return succeed();
	}

	public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share_context, int[] attrib_list)
	{
		succeed();
		return new EGLContextImpl(1);
	}

	public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object native_window, int[] attrib_list)
	{
		EGLSurface surface = new EGLSurface() {};
		m_surfaces.add(surface);
		succeed();
		return surface;
	}

	public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface)
	{
		if(!m_surfaces.remove(surface))
		{
			m_error = EGL_BAD_SURFACE;
			return false;
		}
		return succeed();
	}

	public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context)
	{
		return succeed();
	}

	public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface)
	{
		if(!m_surfaces.contains(surface))
		{
			m_error = EGL_BAD_SURFACE;
			return false;
		}
		return succeed();
	}

	public boolean eglWaitGL()
	{
		return succeed();
	}

	public int eglGetError()
	{
		int error = m_error;
		m_error = EGL_SUCCESS;
		return error;
	}

	// The rest is not used by the program.
	public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object native_pixmap) { return false; }
	public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attrib_list) { return null; }
	public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object native_pixmap, int[] attrib_list) { return null; }
	public boolean eglDestroyContext(EGLDisplay display, EGLContext context) { return true; }
	public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int config_size, int[] num_config) { return false; }
	public EGLContext eglGetCurrentContext() { return null; }
	public EGLDisplay eglGetCurrentDisplay() { return null; }
	public EGLSurface eglGetCurrentSurface(int readdraw) { return null; }
	public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) { return false; }
	public String eglQueryString(EGLDisplay display, int name) { return null; }
	public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) { return false; }
	public boolean eglReleaseThread() { return true; }
	public boolean eglTerminate(EGLDisplay display) { return true; }
	public boolean eglWaitNative(int engine, Object bindTarget) { return true; }
}
