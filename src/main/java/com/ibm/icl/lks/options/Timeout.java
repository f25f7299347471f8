package com.ibm.icl.lks.options;

/**
 * The {@code TIMEOUT} directive of the options file.
 */
public class Timeout extends OptionsDirective {
}
