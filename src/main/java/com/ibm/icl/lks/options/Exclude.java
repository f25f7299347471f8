package com.ibm.icl.lks.options;

/**
 * The {@code EXCLUDE} directive of the options file.
 */
public class Exclude extends OptionsDirective {
}
