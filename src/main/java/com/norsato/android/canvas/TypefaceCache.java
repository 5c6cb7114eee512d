package com.norsato.android.canvas;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class TypefaceCache 
{
	// Cache of all Typefaces that we load
	private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();
	
	// Loads a Typefaces from the given context, returns null for any kind of error
	public static Typeface loadTypeface( Context context, String fileName )
	{
		Typeface result = null;
		
		// The lock makes the check, load and put one step, so two threads can't both load the same
		// file.
		synchronized(cache)
		{
			// Null or empty names return null without touching the cache.
			if (fileName == null || fileName.length() == 0 || fileName.compareTo("") == 0) {
				return result;
			}
			if( !cache.containsKey( fileName ) )
			{
				try
				{
					Typeface typeface = Typeface.createFromAsset (context.getAssets(), fileName);
					cache.put( fileName, typeface );
				}
				catch( Exception e )
				{
					// Failed loads are not cached, so a bad name is retried on every call.
					return null;
				}
			}
			
			result = cache.get( fileName );
		}
		
		return result;
	}
}
