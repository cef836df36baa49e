// Stand-in for com.calvodex.pamai.connector.PAMCommonAccessUtil, the maker's AI module implementation of PAMAIAccessInterface: the AI module is not written yet.
package com.calvodex.pamai.connector;

public class PAMCommonAccessUtil implements PAMAIAccessInterface {
    private static final PAMCommonAccessUtil INSTANCE = new PAMCommonAccessUtil();

    public static PAMCommonAccessUtil getInstance() {
        return INSTANCE;
    }
}
