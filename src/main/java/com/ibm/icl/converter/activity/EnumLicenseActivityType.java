package com.ibm.icl.converter.activity;

/**
 * The various types of events and their corresponding actions that could be tokens from within the log files.
 */
public enum EnumLicenseActivityType
{
	/**
	 * Floating setDetails only ever assigns CHECKOUT or CHECKIN.
	 */
	CHECKOUT,
	CHECKIN,
	DENIED,
	START,
	SWITCHTO
}
