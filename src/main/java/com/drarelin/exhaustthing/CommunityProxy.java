package com.drarelin.exhaustthing;

import android.content.Context;

// Handed to the native engine in init, which uses it to instantiate and handle a specific platform
// interface.
public class CommunityProxy
{
	// Context for retrieving resources.
	Context m_context;

	public CommunityProxy(Context context)
	{
		m_context = context;
	}
}
