package com.ibm.icl.converter.activity;

/**
 * Enumeration specifying the available options that can be used for determining duplicates from a series of activities,
 * from a period of activity.
 */
public enum EnumDuplicateGrouping
{
	/**
	 * These options are handed out through ILicenseActivity.getDUPGroupSetting.
	 */
	NONE,
	USER,
	VENDOR,
	USER_HOST,
	USER_HOST_DISPLAY,
	USER_HOST_DISPLAY_VENDOR
}
