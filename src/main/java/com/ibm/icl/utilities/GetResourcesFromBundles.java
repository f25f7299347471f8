/*
 * Looks up a key's string in the i18n/art_i18n bundle for a locale; missing keys throw
 * MissingResourceException.
 */
package com.ibm.icl.utilities;

import java.util.Locale;
import java.util.ResourceBundle;

public class GetResourcesFromBundles {

    static public String GetResource(Locale objRequestLocale, String strKey){
        ResourceBundle rBundle = ResourceBundle.getBundle("i18n/art_i18n", objRequestLocale);
        
        return rBundle.getString(strKey);
    }
}
