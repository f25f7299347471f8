package com.ibm.icl.lks.options;

/**
 * The {@code EXCLUDEALL} directive of the options file.
 */
public class ExcludeAll extends OptionsDirective {
}
