package com.ibm.icl.lks.options;

/**
 * The {@code GROUPCASEINSENSITIVE} directive of the options file.
 */
public class GroupSensitivity extends OptionsDirective {
}
