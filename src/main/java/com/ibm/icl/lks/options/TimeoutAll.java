package com.ibm.icl.lks.options;

/**
 * The {@code TIMEOUTALL} directive of the options file.
 */
public class TimeoutAll extends OptionsDirective {
}
