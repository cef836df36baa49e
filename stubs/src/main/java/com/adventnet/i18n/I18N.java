// Stand-in for com.adventnet.i18n.I18N, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.i18n;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class I18N {

    private static final String BUNDLE = "ApplicationResources";

    /** The key's text from the ApplicationResources bundle (the key itself when absent), formatted with args if given. */
    public static String getMsg(String key, Object... args) {
        String text = key;
        try {
            ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE);
            if (key != null && bundle.containsKey(key)) {
                text = bundle.getString(key);
            }
        } catch (MissingResourceException e) {
            // no bundle on the classpath: the key stands for its text
        }
        return (args == null || args.length == 0 || text == null) ? text : MessageFormat.format(text, args);
    }
}
