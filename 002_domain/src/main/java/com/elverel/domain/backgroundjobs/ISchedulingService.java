/*
 * Declares scheduling operations over schedules and the extract, subscription and sync tasks
 * attached to them. Every method takes the acting IAuthenticatedUser first, except the four
 * schedule lookups by id, LUID, name or id set. The two listing methods build a PageOfItems from
 * filter, sort and paging parameters.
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

public interface ISchedulingService {
	/**
	 * Removes the tasks tied to one object, which is named by a task type string together with the
	 * target's id.
	 */
	void deleteTasksByObject(IAuthenticatedUser currentUser, String taskType,
			int targetId);

	void deleteTasksBySite(IAuthenticatedUser currentUser, int dbId);

	ISchedule findScheduleById(int scheduleId);

	ISchedule findScheduleByLuid(String scheduleLuid);

	ISchedule findScheduleByName(String name);

	List<ITask> getDatasourceTasks(IAuthenticatedUser currentUser,
			int curDatasourceId);

	/**
	 * Batch form of the single-id lookup above: instead of one list, it returns the lists grouped
	 * in a map under Integer keys.
	 */
	Map<Integer, List<ITask>> getDatasourceTasks(
			IAuthenticatedUser currentUser, List<Integer> curDatasourceIds);

	List<ITask> getWorkbookTasks(IAuthenticatedUser currentUser,
			int curWorkbookId);

	Map<Integer, List<ITask>> getWorkbookTasks(IAuthenticatedUser currentUser,
			List<Integer> curWorkbookIds);

	List<ISchedule> findAllNonHiddenSchedules(IAuthenticatedUser owner);

	Map<Integer, ISchedule> findSchedulesByIds(Set<Integer> scheduleIds);

	void deleteBackgroundJobsBySite(IAuthenticatedUser currentUser, int dbId);

	PageOfItems<ISchedule> getSchedules(IAuthenticatedUser owner,
			FilterParams filterParams,
			List<SortOrderClause> sortOrderBuilderList,
			PagingParams pagingParams);

	void setPriorityForExtractTask(IAuthenticatedUser owner, int taskId,
			int priority);

	/**
	 * Unlike most ids here, taskId and scheduleId are boxed Integers, so the type admits null; the
	 * filter and sort arguments are named for administrable sites.
	 */
	PageOfItems<ITask> getExtractTasks(IAuthenticatedUser owner, Integer taskId,
			Integer scheduleId,
			FilterParams filterParamsForAdministrableSites,
			List<SortOrderClause> sortOrderBuilderListForAdministrableSites,
			PagingParams pagingParams);

	/**
	 * Takes two users, the acting owner and a separate fsuOwner, along with the target id, the
	 * task and target types, and a schedule id.
	 */
	void createExtractTask(IAuthenticatedUser owner,
			IAuthenticatedUser fsuOwner, int targetId, ITask.TaskType taskType,
			ITask.TargetType targetType, int scheduleId);

	void createActiveDirectorySyncTask(IAuthenticatedUser currentUser,
			int scheduleId);

	/**
	 * One of two runExtractTask overloads: this one names the work by task type, target type and
	 * target id, and the other names it by task id; both take a task key and return an
	 * IBackgroundJob.
	 */
	IBackgroundJob runExtractTask(IAuthenticatedUser owner,
			ITask.TaskType taskType, ITask.TargetType targetType, int targetId,
			String taskKey);

	void setEnabledStatusForSchedule(IAuthenticatedUser user,
			int schedulerId, boolean isEnabled);

	void setScheduleForExtractTask(IAuthenticatedUser user, int targetId,
			int scheduleId);

	ITask findTaskById(IAuthenticatedUser owner, int taskId);

	IBackgroundJob runExtractTask(IAuthenticatedUser owner,
			int taskId, String taskKey);

	ISchedule createSchedule(IAuthenticatedUser owner,
			IScheduleAttributes scheduleAttributes);

	void updateSchedule(IAuthenticatedUser owner, int scheduleId,
			IScheduleAttributes scheduleAttributes);

	void setScheduleActiveState(IAuthenticatedUser owner,
			int scheduleId, boolean enableSchedule);

	/**
	 * Server-schedule and plain-schedule variants come in pairs, here and in the subscription
	 * runners below, each taking the same int schedule id.
	 */
	List<ITask> findExtractTasksByServerSchedule(IAuthenticatedUser owner,
			int scheduleId);

	List<ITask> findExtractTasksBySchedule(IAuthenticatedUser owner,
			int scheduleId);

	void runSubscriptionsForServerSchedule(IAuthenticatedUser owner,
			int scheduleId);

	void runSubscriptionsForSchedule(IAuthenticatedUser owner,
			int scheduleId);

	void deleteSchedule(IAuthenticatedUser owner, int scheduleId);

	/**
	 * Unlike the other schedule operations, which take the int id, this one identifies the
	 * schedule by its LUID string, and it returns an int.
	 */
	int runSchedule(IAuthenticatedUser owner, String scheduleLuid);

	/**
	 * Takes a boxed Integer task id, where the other task operations take an int.
	 */
	void deleteExtractTask(IAuthenticatedUser owner, Integer taskId);

	void setScheduleName(IAuthenticatedUser owner, int scheduleId,
			String scheduleName);
}
