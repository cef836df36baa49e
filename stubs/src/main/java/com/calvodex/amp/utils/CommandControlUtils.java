// Stand-in for com.calvodex.amp.utils.CommandControlUtils, the maker's AMP SSH command control: the command-control logic is not written yet.
package com.calvodex.amp.utils;

import org.json.JSONObject;

public class CommandControlUtils {
    /** {isSuccess, commandsGroup:[{commandGroupId, ...}]} */
    public static JSONObject getAllCommandsGroup() {
        throw new UnsupportedOperationException("CommandControlUtils.getAllCommandsGroup");
    }

    /** {isSuccess, commands:[{command, commandId}]} */
    public static JSONObject getCommandsForCommandGroup(Long commandGroupId) {
        throw new UnsupportedOperationException("CommandControlUtils.getCommandsForCommandGroup");
    }

    /** {"commandId": {COMMAND, AUDIT_COMMAND_EXECUTION}} for the account on the resource. */
    public static JSONObject getLevelComputedCommands(Long accountId, Long resourceId, String userName) {
        throw new UnsupportedOperationException("CommandControlUtils.getLevelComputedCommands");
    }
}
