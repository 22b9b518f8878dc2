// Stand-in for android-all's EGLContextImpl, put ahead of it on the test class path: Robolectric
// cannot run EGL. getGL() gives null, so android-all's native GLImpl is never loaded.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext
{
	public EGLContextImpl(long context)
	{
	}

	@Override
	public GL getGL()
	{
		return null;
	}
}
