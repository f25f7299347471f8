package com.ibm.icl.converter.activity;

/**
 * The various licensing types.
 */
public enum EnumLicenseType
{
	/**
	 * The ELM constructors resolve their licenseType string against these names.
	 */
	LKS_FLOATING,
	TOKENS,
	ELM_FLOATING,
	ELM_AU
}
