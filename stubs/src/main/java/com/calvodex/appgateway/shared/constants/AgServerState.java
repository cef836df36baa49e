// Stand-in for com.calvodex.appgateway.shared.constants.AgServerState, the application-gateway server states: 1 is pending verification (the stored code the module checks); the other codes are this stand-in's.
package com.calvodex.appgateway.shared.constants;

import com.adventnet.passtrix.I18NUserUtil;

public enum AgServerState {
    PENDING_VERIFICATION(1, "java.application_gateway.pending_verification"),
    ENABLED(2, "java.PMPUtils.enabled"),
    DISABLED(3, "java.PMPUtils.disabled");

    private final int code;
    private final String i18nKey;

    AgServerState(int code, String i18nKey) {
        this.code = code;
        this.i18nKey = i18nKey;
    }

    public int get() { return code; }

    /** The localized name of the state with this code. */
    public static String getString(int code) {
        for (AgServerState state : values()) {
            if (state.code == code) {
                return I18NUserUtil.getMsg(state.i18nKey, new Object[0]);
            }
        }
        throw new IllegalArgumentException("Unknown gateway state " + code);
    }
}
