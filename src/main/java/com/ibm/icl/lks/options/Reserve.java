package com.ibm.icl.lks.options;

/**
 * The {@code RESERVE} directive of the options file.
 */
public class Reserve extends OptionsDirective {
}
