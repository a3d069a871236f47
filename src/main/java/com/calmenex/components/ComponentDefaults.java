package com.calmenex.components;

/**
 * Defaults for Components and classes that use Components
 */
public final class ComponentDefaults
{
	/**
	 * This is not final, so any code can change it for every later reader.
	 */
	public static int defaultLimit = 5;
}
