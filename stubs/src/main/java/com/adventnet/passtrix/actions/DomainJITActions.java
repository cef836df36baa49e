// Stand-in for com.adventnet.passtrix.actions.DomainJITActions, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.actions;

import org.json.JSONObject;

public class DomainJITActions {
    public DomainJITActions(JSONObject taskData) {
    }

    public JSONObject executeNativeConnector() {
        throw new UnsupportedOperationException("DomainJITActions.executeNativeConnector");
    }
}
