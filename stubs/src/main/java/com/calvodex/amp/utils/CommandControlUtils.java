// Stand-in for com.calvodex.amp.utils.CommandControlUtils, the maker's AMP SSH command control: reads its tables
// AMP_SSH_COMMANDS, AMP_COMMANDS_GROUP, AMP_COMMANDS_GROUP_MEMBERS and the account/resource group mappings.
package com.calvodex.amp.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommandControlUtils {
    private static final String LEVEL = "SELECT c.COMMAND_ID, c.COMMAND, bool_or(COALESCE(g.AUDIT_COMMAND_EXECUTION, false)) FROM AMP_SSH_COMMANDS c"
            + " JOIN AMP_COMMANDS_GROUP_MEMBERS m ON m.COMMAND_ID = c.COMMAND_ID JOIN AMP_COMMANDS_GROUP g ON g.COMMAND_GROUP_ID = m.COMMAND_GROUP_ID";

    private static List<Object[]> rows(String sql, Object... params) {
        try (DataSet ds = RelationalAPI.getInstance().executeQuery(sql, Arrays.asList(params))) {
            return ds.getRows();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** {isSuccess, commandsGroup:[{commandGroupId, commandGroupName, description}]} */
    public static JSONObject getAllCommandsGroup() {
        JSONArray groups = new JSONArray();
        for (Object[] r : rows("SELECT COMMAND_GROUP_ID, COMMAND_GROUP_NAME, DESCRIPTION FROM AMP_COMMANDS_GROUP ORDER BY COMMAND_GROUP_NAME")) {
            groups.put(new JSONObject().put("commandGroupId", r[0]).put("commandGroupName", r[1]).put("description", r[2]));
        }
        return new JSONObject().put("isSuccess", true).put("commandsGroup", groups);
    }

    /** {isSuccess, commands:[{commandId, commandName, command}]} */
    public static JSONObject getCommandsForCommandGroup(Long commandGroupId) {
        JSONArray commands = new JSONArray();
        for (Object[] r : rows("SELECT c.COMMAND_ID, c.COMMAND_NAME, c.COMMAND FROM AMP_SSH_COMMANDS c JOIN AMP_COMMANDS_GROUP_MEMBERS m ON m.COMMAND_ID = c.COMMAND_ID WHERE m.COMMAND_GROUP_ID = ?", commandGroupId)) {
            commands.put(new JSONObject().put("commandId", r[0]).put("commandName", r[1]).put("command", r[2]));
        }
        return new JSONObject().put("isSuccess", true).put("commands", commands);
    }

    /**
     * {"commandId": {COMMAND, AUDIT_COMMAND_EXECUTION}}: the commands of the groups mapped to the account, or, when the
     * account has none, to the resource; audited when any of its groups there audits.
     */
    public static JSONObject getLevelComputedCommands(Long accountId, Long resourceId, String userName) {
        List<Object[]> rows = rows(LEVEL + " JOIN AMP_ACCOUNT_COMMAND_GROUP_MAPPING a ON a.COMMAND_GROUP_ID = g.COMMAND_GROUP_ID WHERE a.ACCOUNT_ID = ? GROUP BY 1, 2", accountId);
        if (rows.isEmpty()) {
            rows = rows(LEVEL + " JOIN AMP_RESOURCE_COMMAND_GROUP_MAPPING r ON r.COMMAND_GROUP_ID = g.COMMAND_GROUP_ID WHERE r.RESOURCE_ID = ? GROUP BY 1, 2", resourceId);
        }
        JSONObject commands = new JSONObject();
        for (Object[] r : rows) {
            commands.put(String.valueOf(r[0]), new JSONObject().put("COMMAND", r[1]).put("AUDIT_COMMAND_EXECUTION", r[2]));
        }
        return commands;
    }
}
