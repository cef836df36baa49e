// Stand-in for com.adventnet.passtrix.utils.I18NUtil, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.utils;

import com.adventnet.i18n.I18N;

import java.text.MessageFormat;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.ResourceBundle;

public class I18NUtil {

    /** The host's messages all come through I18N, so the default bundle holds no entries of its own. */
    private static final ResourceBundle DEFAULT_BUNDLE = new ListResourceBundle() {
        @Override
        protected Object[][] getContents() {
            return new Object[0][];
        }
    };

    public static String getMsg(String key, Object... args) {
        return I18N.getMsg(key, args);
    }

    public static String getMsg(ResourceBundle bundle, String key, Object... args) {
        return bundle.containsKey(key) ? MessageFormat.format(bundle.getString(key), args) : getMsg(key, args);
    }

    public static ResourceBundle getDefaultResourceBundle() {
        return DEFAULT_BUNDLE;
    }

    public static String getBaseLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    public static String getUserLanguageCode(Long userId) {
        return Locale.getDefault().getLanguage();
    }

    /** The id (Ptrx_LanguageMapping.LANGUAGEID) of the user's language: AaaUserProfile.LANGUAGEID; null when the user has none. */
    public static String getLanguageId(String loginName) throws java.sql.SQLException {
        java.util.List<Object[]> rows = com.adventnet.db.api.RelationalAPI.getInstance().executeQuery("SELECT p.LANGUAGEID FROM AaaUserProfile p JOIN AaaLogin l ON l.USER_ID = p.USER_ID WHERE l.NAME = ?", java.util.List.of(loginName)).getRows();
        return rows.isEmpty() || rows.get(0)[0] == null ? null : rows.get(0)[0].toString();
    }
}
