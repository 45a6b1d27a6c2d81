/*
 * Declares one permission name as a constant inside a nested permission class.
 */
package com.example.androidnative;

public final class Manifest 
{
	public static final class permission 
	{
		public static final String C2D_MESSAGE = "com.example.app.permission.C2D_MESSAGE";
	}
}
