/*
 * Reads schedule rows through a JdbcTemplate built on the injected DataSource. findScheduleById
 * maps at most one row to an ISchedule. Each other interface method throws
 * UnsupportedOperationException whatever its arguments, so any caller that reaches one fails at
 * run time.
 */
package com.elverel.domain.backgroundjobs;

import com.elverel.domain.FilterParams;
import com.elverel.domain.PageOfItems;
import com.elverel.domain.PagingParams;
import com.elverel.domain.SortOrderClause;
import com.elverel.domain.user.IAuthenticatedUser;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Schedules, rows of the schedules table (id, name, priority). Only the lookup by id that the
 * Active Directory group sync worker makes is offered; tasks and schedule management are not.
 */
@Service
public class SchedulingService implements ISchedulingService {

    private final JdbcTemplate m_jdbc;

    public SchedulingService(DataSource dataSource) {
        m_jdbc = new JdbcTemplate(dataSource);
    }

    /** The schedule, or null if there is none with this id. */
    @Override
    public ISchedule findScheduleById(int scheduleId) {
        // The list from query is empty for an unknown id, and findFirst with orElse(null) turns
        // that into null.
        return m_jdbc.query("SELECT id, name, priority FROM schedules WHERE id = ?", (rs, row) -> new ISchedule() {
            // These field initializers run inside the row mapper, copying each column while the
            // ResultSet is still on this row; the getters never touch rs, which is closed once the
            // query finishes.
            private final int m_id = rs.getInt("id");
            private final String m_name = rs.getString("name");
            // getInt gives 0 for a NULL column, so a schedule with no stored priority reports 0.
            private final int m_priority = rs.getInt("priority");

            public int getId() {
                return m_id;
            }

            public String getName() {
                return m_name;
            }

            public int getPriority() {
                return m_priority;
            }
        }, scheduleId).stream().findFirst().orElse(null);
    }

    /**
     * Like every method below it, this throws UnsupportedOperationException before touching any
     * argument or the database.
     */
    @Override public void deleteTasksByObject(IAuthenticatedUser currentUser, String taskType, int targetId) { throw new UnsupportedOperationException(); }
    @Override public void deleteTasksBySite(IAuthenticatedUser currentUser, int dbId) { throw new UnsupportedOperationException(); }
    @Override public ISchedule findScheduleByLuid(String scheduleLuid) { throw new UnsupportedOperationException(); }
    @Override public ISchedule findScheduleByName(String name) { throw new UnsupportedOperationException(); }
    @Override public List<ITask> getDatasourceTasks(IAuthenticatedUser currentUser, int curDatasourceId) { throw new UnsupportedOperationException(); }
    @Override public Map<Integer, List<ITask>> getDatasourceTasks(IAuthenticatedUser currentUser, List<Integer> curDatasourceIds) { throw new UnsupportedOperationException(); }
    @Override public List<ITask> getWorkbookTasks(IAuthenticatedUser currentUser, int curWorkbookId) { throw new UnsupportedOperationException(); }
    @Override public Map<Integer, List<ITask>> getWorkbookTasks(IAuthenticatedUser currentUser, List<Integer> curWorkbookIds) { throw new UnsupportedOperationException(); }
    @Override public List<ISchedule> findAllNonHiddenSchedules(IAuthenticatedUser owner) { throw new UnsupportedOperationException(); }
    @Override public Map<Integer, ISchedule> findSchedulesByIds(Set<Integer> scheduleIds) { throw new UnsupportedOperationException(); }
    @Override public void deleteBackgroundJobsBySite(IAuthenticatedUser currentUser, int dbId) { throw new UnsupportedOperationException(); }
    @Override public PageOfItems<ISchedule> getSchedules(IAuthenticatedUser owner, FilterParams filterParams, List<SortOrderClause> sortOrderBuilderList, PagingParams pagingParams) { throw new UnsupportedOperationException(); }
    @Override public void setPriorityForExtractTask(IAuthenticatedUser owner, int taskId, int priority) { throw new UnsupportedOperationException(); }
    @Override public PageOfItems<ITask> getExtractTasks(IAuthenticatedUser owner, Integer taskId, Integer scheduleId, FilterParams filterParamsForAdministrableSites, List<SortOrderClause> sortOrderBuilderListForAdministrableSites, PagingParams pagingParams) { throw new UnsupportedOperationException(); }
    @Override public void createExtractTask(IAuthenticatedUser owner, IAuthenticatedUser fsuOwner, int targetId, ITask.TaskType taskType, ITask.TargetType targetType, int scheduleId) { throw new UnsupportedOperationException(); }
    @Override public void createActiveDirectorySyncTask(IAuthenticatedUser currentUser, int scheduleId) { throw new UnsupportedOperationException(); }
    @Override public IBackgroundJob runExtractTask(IAuthenticatedUser owner, ITask.TaskType taskType, ITask.TargetType targetType, int targetId, String taskKey) { throw new UnsupportedOperationException(); }
    @Override public void setEnabledStatusForSchedule(IAuthenticatedUser user, int schedulerId, boolean isEnabled) { throw new UnsupportedOperationException(); }
    @Override public void setScheduleForExtractTask(IAuthenticatedUser user, int targetId, int scheduleId) { throw new UnsupportedOperationException(); }
    @Override public ITask findTaskById(IAuthenticatedUser owner, int taskId) { throw new UnsupportedOperationException(); }
    @Override public IBackgroundJob runExtractTask(IAuthenticatedUser owner, int taskId, String taskKey) { throw new UnsupportedOperationException(); }
    @Override public ISchedule createSchedule(IAuthenticatedUser owner, IScheduleAttributes scheduleAttributes) { throw new UnsupportedOperationException(); }
    @Override public void updateSchedule(IAuthenticatedUser owner, int scheduleId, IScheduleAttributes scheduleAttributes) { throw new UnsupportedOperationException(); }
    @Override public void setScheduleActiveState(IAuthenticatedUser owner, int scheduleId, boolean enableSchedule) { throw new UnsupportedOperationException(); }
    @Override public List<ITask> findExtractTasksByServerSchedule(IAuthenticatedUser owner, int scheduleId) { throw new UnsupportedOperationException(); }
    @Override public List<ITask> findExtractTasksBySchedule(IAuthenticatedUser owner, int scheduleId) { throw new UnsupportedOperationException(); }
    @Override public void runSubscriptionsForServerSchedule(IAuthenticatedUser owner, int scheduleId) { throw new UnsupportedOperationException(); }
    @Override public void runSubscriptionsForSchedule(IAuthenticatedUser owner, int scheduleId) { throw new UnsupportedOperationException(); }
    @Override public void deleteSchedule(IAuthenticatedUser owner, int scheduleId) { throw new UnsupportedOperationException(); }
    @Override public int runSchedule(IAuthenticatedUser owner, String scheduleLuid) { throw new UnsupportedOperationException(); }
    @Override public void deleteExtractTask(IAuthenticatedUser owner, Integer taskId) { throw new UnsupportedOperationException(); }
    @Override public void setScheduleName(IAuthenticatedUser owner, int scheduleId, String scheduleName) { throw new UnsupportedOperationException(); }
}
