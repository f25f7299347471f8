package com.ibm.icl.lks.options;

/**
 * The {@code INCLUDEALL} directive of the options file.
 */
public class IncludeAll extends OptionsDirective {
}
