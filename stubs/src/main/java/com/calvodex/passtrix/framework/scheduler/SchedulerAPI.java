// Stand-in for the host server's scheduler API (returned by PasstrixAPIFactory.getSchedulerAPI): schedules are Calendar rows (name, workflow, repeat
// frequency HOURLY, DAILY or MONTHLY, SKIP_FREQUENCY periods skipped between runs) with one Task_Input instance each (next SCHEDULE_TIME, ADMIN_STATUS 3 enabled,
// 4 disabled). The task engine runs each due, enabled instance with its workflow's task (the module's registration "tasks": workflow -> PMPTask class).
package com.calvodex.passtrix.framework.scheduler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.passtrix.tasks.PMPTask;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SchedulerAPI {
    private static final Logger LOGGER = Logger.getLogger(SchedulerAPI.class.getName());
    private static final String INSTANCE = "SELECT c.SCHEDULE_ID, c.SCHEDULE_NAME, c.DAYOFMONTH, t.SCHEDULE_TIME FROM Task_Input t JOIN Calendar c ON c.SCHEDULE_ID = t.SCHEDULE_ID WHERE t.INSTANCE_ID = ?";
    private JSONObject tasks = new JSONObject();

    private static DataSet query(String sql, Object... params) throws SQLException {
        return RelationalAPI.getInstance().executeQuery(sql, Arrays.asList(params));
    }

    private static void update(String sql, Object... params) throws SQLException {
        RelationalAPI.getInstance().executeUpdate(sql, Arrays.asList(params));
    }

    private static DataSet instance(Long instanceId) throws SQLException {
        DataSet row = query(INSTANCE, instanceId);
        if (!row.next()) {
            throw new IllegalArgumentException("No schedule instance " + instanceId);
        }
        return row;
    }

    /** Adds the schedule and its enabled instance at the context's first time; answers the instance id. */
    public Long createSchedule(ScheduleContext context) throws SQLException {
        DataSet calendar = query("INSERT INTO Calendar (SCHEDULE_NAME, WORKFLOW_NAME, REPEAT_FREQUENCY, SKIP_FREQUENCY, DAYOFMONTH) VALUES (?, ?, ?, ?, ?) RETURNING SCHEDULE_ID",
                context.getScheduleName(), context.getWorkFlowName(), context.getRepeatFrequency(), context.getSkipFrequency(), context.getDayOfMonth());
        calendar.next();
        DataSet instance = query("INSERT INTO Task_Input (SCHEDULE_ID, SCHEDULE_TIME, ADMIN_STATUS) VALUES (?, ?, 3) RETURNING INSTANCE_ID", calendar.getAsLong("SCHEDULE_ID"), context.getScheduleTime());
        instance.next();
        return instance.getAsLong("INSTANCE_ID");
    }

    public boolean isScheduleAvailableInSchedule(String scheduleName, int scheduleType, boolean orgSpecific) throws SQLException {
        return query("SELECT 1 FROM Calendar WHERE SCHEDULE_NAME = ?", scheduleName).next();
    }

    /** Deletes the schedule with its instance (and the rows kept for the instance). */
    public void deleteScheduleBySchName(String scheduleName, boolean orgSpecific, int scheduleType) throws SQLException {
        update("DELETE FROM Calendar WHERE SCHEDULE_NAME = ?", scheduleName);
    }

    public void updateAdminStatus(Object first, Long taskInstanceId, int adminStatus, Object last) throws SQLException {
        update("UPDATE Task_Input SET ADMIN_STATUS = ? WHERE INSTANCE_ID = ?", adminStatus, taskInstanceId);
    }

    public void updateScheduleName(String oldName, String newName) throws SQLException {
        update("UPDATE Calendar SET SCHEDULE_NAME = ? WHERE SCHEDULE_NAME = ?", newName, oldName);
    }

    public String getScheduleNameByInstanceId(Long instanceId) throws SQLException {
        return instance(instanceId).getAsString("SCHEDULE_NAME");
    }

    public Long getScheduleIdByInstanceId(Long instanceId) throws SQLException {
        return instance(instanceId).getAsLong("SCHEDULE_ID");
    }

    public Timestamp getScheduleTimeByInstanceId(Long instanceId) throws SQLException {
        return (Timestamp) instance(instanceId).getValue("SCHEDULE_TIME");
    }

    /** {status: "Success", DAYOFMONTH} of the schedule, or {status: "Failed"} when there is none. */
    public JSONObject getCalendarbySchId(Long scheduleId) throws SQLException {
        DataSet calendar = query("SELECT DAYOFMONTH FROM Calendar WHERE SCHEDULE_ID = ?", scheduleId);
        return calendar.next() ? new JSONObject().put("status", "Success").put("DAYOFMONTH", calendar.getValue("DAYOFMONTH") == null ? 1 : calendar.getValue("DAYOFMONTH")) : new JSONObject().put("status", "Failed");
    }

    /** Starts the task engine: every interval seconds it runs the due instances with the registered tasks. */
    public void startTaskEngine(JSONObject tasks, int seconds) {
        this.tasks = tasks == null ? new JSONObject() : tasks;
        Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "task-engine");
            t.setDaemon(true);
            return t;
        }).scheduleWithFixedDelay(this::runDueTasks, seconds, seconds, TimeUnit.SECONDS);
    }

    /** Runs each enabled instance whose time has come, after moving its time on by its repeat frequency. */
    public synchronized void runDueTasks() {
        try {
            List<Object[]> due = query("SELECT t.INSTANCE_ID, c.WORKFLOW_NAME, c.REPEAT_FREQUENCY, c.SKIP_FREQUENCY FROM Task_Input t JOIN Calendar c ON c.SCHEDULE_ID = t.SCHEDULE_ID WHERE t.ADMIN_STATUS = 3 AND t.SCHEDULE_TIME <= now()").getRows();
            for (Object[] task : due) {
                update("UPDATE Task_Input SET SCHEDULE_TIME = SCHEDULE_TIME + make_interval(" + ("MONTHLY".equalsIgnoreCase((String) task[2]) ? "months" : "DAILY".equalsIgnoreCase((String) task[2]) ? "days" : "hours") + " => ?) WHERE INSTANCE_ID = ?", ((Number) task[3]).intValue() + 1, task[0]);
                try {
                    ((PMPTask) Class.forName(tasks.getString((String) task[1])).getDeclaredConstructor().newInstance()).executePMPTask((Long) task[0]);
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Task of schedule instance " + task[0] + " failed", e);
                }
            }
        } catch (SQLException e) {
            LOGGER.log(Level.WARNING, "Reading the due schedules failed", e);
        }
    }
}
