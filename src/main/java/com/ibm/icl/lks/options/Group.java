package com.ibm.icl.lks.options;

/**
 * The {@code GROUP} directive of the options file.
 */
public class Group extends OptionsDirective {
}
