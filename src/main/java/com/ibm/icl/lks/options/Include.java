package com.ibm.icl.lks.options;

/**
 * The {@code INCLUDE} directive of the options file.
 */
public class Include extends OptionsDirective {
}
