/*
 * Declares the service contract for workbooks and their views: lookups, filtered, sorted and paged
 * listings, tags, comments, thumbnails, ownership, deletion, usage counts, subscriptions, extract
 * tasks and stored versions. It extends the like-named interface in the workbooks subpackage, so
 * implementers must also supply its members. Every call declared here takes the acting
 * IAuthenticatedUser except getWorkbook(int, String), reencryptEncryptedKeychains and
 * getCommentsForViews. The tag, description, name, tab, move, owner, update, transfer and
 * single-item delete calls also take an IPendingItemsTracker, placed before the user.
 */
package com.elverel.domain.content;

import com.elverel.domain.FilterParams;
import com.elverel.domain.ImageData;
import com.elverel.domain.PageOfItems;
import com.elverel.domain.PagingParams;
import com.elverel.domain.SortOrderClause;
import com.elverel.domain.authorization.Cap;
import com.elverel.domain.backgroundjobs.ISubscription;
import com.elverel.domain.backgroundjobs.ITask;
import com.elverel.domain.search.IPendingItemsTracker;
import com.elverel.domain.user.IAuthenticatedUser;
import com.elverel.domain.user.IUser;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

/**
 * It shares its simple name with the interface it extends, so the parent is named in full in the
 * extends clause; importing it would clash with this declaration.
 */
public interface IWorkbookService extends com.elverel.domain.content.workbooks.IWorkbookService {

	/**
	 * The workbook is keyed by an int id here; the overloads below take a name, a site id with a
	 * name, or a project id with a name.
	 */
	IWorkbook getWorkbook(IAuthenticatedUser authenticatedUser, int workbookId);

	/**
	 * The luid travels as a String named workbookId and is paired with an explicit siteId, unlike
	 * the int-id overload.
	 */
	IWorkbook getWorkbookByLuid(IAuthenticatedUser authenticatedUser, String workbookId, int siteId);

	/**
	 * The workbook id is a String here, not the int used by getWorkbook. The method is declared to
	 * throw Exception, so callers must catch or rethrow.
	 */
	WorkbookFileData getWorkbookFile(IAuthenticatedUser authenticatedUser, String workbookId,
			boolean filterOwner, boolean includeAll, String viewId, String viewUrl) throws Exception;

	IWorkbook getWorkbook(IAuthenticatedUser user, String workbookName);

	/**
	 * This is the only workbook lookup with no authenticated user; siteId and the name are its
	 * only inputs.
	 */
	IWorkbook getWorkbook(int siteId, String workbookName);

	IWorkbook getWorkbook(IAuthenticatedUser user, int projectId, String workbookName);

	/**
	 * Paged listings take filterParams, then sort clauses, then pagingParams, and return one
	 * PageOfItems; the view listings below keep the same order.
	 */
	PageOfItems<IWorkbook> getWorkbooksForUser(IAuthenticatedUser authenticatedUser,
			FilterParams filterParams, List<SortOrderClause> sortOrders,
			PagingParams pagingParams);

	/**
	 * Gets all the workbooks associated with a particular user.
	 */
	List<IWorkbook> getWorkbooksForUserSite(IAuthenticatedUser authenticatedUser);

	/**
	 * One overload takes a list of Cap values; the other takes raw startIndex and pageSize
	 * instead.
	 */
	List<IWorkbook> getWorkbooksForProject(IAuthenticatedUser authenticatedUser,
			int projectId, List<Cap> checkCaps);

	List<IWorkbook> getWorkbooksForProject(IAuthenticatedUser authenticatedUser, int projectId, int startIndex, int pageSize);

	/**
	 * Tags come as a Set, so one call cannot pass the same tag string twice. Add and remove take
	 * an int id, while getWorkbookTags takes a long.
	 */
	void addWorkbookTags(IPendingItemsTracker pendingItemsTracker, IAuthenticatedUser authenticatedUser,
			int workbookId, Set<String> tags);

	List<String> getWorkbookTags(IAuthenticatedUser authenticatedUser, long workbookId);

	void removeWorkbookTags(IPendingItemsTracker pendingItemsTracker, IAuthenticatedUser authenticatedUser,
			int workbookId, Set<String> tags);

	/**
	 * The id is a boxed Integer, so the type allows null; the other overload uses the workbook
	 * name.
	 */
	ImageData getWorkbookThumbnail(IAuthenticatedUser authenticatedUser,
			Integer workbookId, Date lastupdated);

	ImageData getWorkbookThumbnail(IAuthenticatedUser authenticatedUser, String workbookName);

	/**
	 * This returns the default view's id as a String; getDefaultView below returns the IView
	 * itself.
	 */
	String getDefaultViewId(IAuthenticatedUser authenticatedUser, int workbookId);

	IView getDefaultView(IAuthenticatedUser authenticatedUser, int workbookId);

	void moveWorkbook(IPendingItemsTracker pendingItemsTracker, IAuthenticatedUser authenticatedUser,
			int workbookId, int projectId);

	/**
	 * workbookId is a boxed Integer here, while the neighbouring setters take an int.
	 */
	void setDisplayTabs(IPendingItemsTracker pendingItemsTracker, IAuthenticatedUser authenticatedUser, Integer workbookId,
			boolean showTabs);

	void setWorkbookDescription(IPendingItemsTracker pendingItemsTracker, IAuthenticatedUser authenticatedUser,
			int workbookId, String description);

	/**
	 * Renames a given workbook
	 */
	void setWorkbookName(IPendingItemsTracker pendingItemsTracker, IAuthenticatedUser authenticatedUser,
			int workbookId, String name);

	void deleteWorkbook(IPendingItemsTracker pendingItemsTracker, IAuthenticatedUser authenticatedUser, int workbookId);

	/**
	 * This takes the same parameters as deleteWorkbook, with the id named id.
	 */
	void deleteWorkbookInternal(IPendingItemsTracker pendingItemsTracker, IAuthenticatedUser authenticatedUser,
			int id);

	void setWorkbookOwner(IPendingItemsTracker pendingItemsTracker, IAuthenticatedUser authenticatedUser,
			int workbookId, int ownerUserId);

	/**
	 * This sets project, owner and tab flag in one call and returns an IWorkbook, unlike the
	 * single-field setters, which return void.
	 */
	IWorkbook updateWorkbook(IPendingItemsTracker pendingItemsTracker, IAuthenticatedUser authenticatedUser,
			int id, int projectId, int ownerId, boolean showTabs);

	/**
	 * @return ids of the workbooks the user marked as favorite
	 */
	Set<Integer> getFavoriteWorkbookIds(IAuthenticatedUser user);

	/**
	 * @return ids of the views the user marked as favorite
	 */
	Set<Integer> getFavoriteViewIds(IAuthenticatedUser user);

	/**
	 * A view can be fetched by its int id or by a single String passed to getView, getViewByLuid
	 * or getViewByPath.
	 */
	IView getView(IAuthenticatedUser user, int viewId);

	IView getView(IAuthenticatedUser user, String workbookName);

	IView getViewByLuid(IAuthenticatedUser user, String viewName);

	IView getViewByPath(IAuthenticatedUser user, String viewPath);

	PageOfItems<IView> getViewsForUser(IAuthenticatedUser authenticatedUser, FilterParams filterParams,
			List<SortOrderClause> sortOders, PagingParams pagingParams);

	/**
	 * The result is a SortedSet, so views come in the order its comparator defines and equal views
	 * appear once; the overload below adds includeHiddenViews.
	 */
	SortedSet<IView> getViewsForWorkbook(IAuthenticatedUser authenticatedUser, int workbookId);

	SortedSet<IView> getViewsForWorkbook(IAuthenticatedUser authenticatedUser, int workbookId, boolean includeHiddenViews);

	PageOfItems<IView> getViewsForUserSite(IAuthenticatedUser authenticatedUser, FilterParams filterParams,
			List<SortOrderClause> sortOders, PagingParams pagingParams);

	/**
	 * This takes an explicit siteId in addition to the user.
	 */
	int getViewsOnSiteCount(IAuthenticatedUser authenticatedUser, int siteId);

	void addViewTags(IPendingItemsTracker pendingItemsTracker, IAuthenticatedUser authenticatedUser,
			int viewId, Set<String> tags);

	/**
	 * Tag and comment getters take long view ids, while addViewTags and removeViewTags take int.
	 */
	List<String> getViewTags(IAuthenticatedUser authenticatedUser, long viewId);

	void removeViewTags(IPendingItemsTracker pendingItemsTracker, IAuthenticatedUser authenticatedUser,
			int viewId, Set<String> tags);

	void addViewComment(
			IAuthenticatedUser authenticatedUser, long viewId, String comment);

	List<String> getViewComments(IAuthenticatedUser authenticatedUser, long viewId);

	ImageData getViewThumbnail(
			IAuthenticatedUser authenticatedUser, Integer viewId, Date lastupdated);

	ImageData getViewThumbnail(
			IAuthenticatedUser authenticatedUser, String viewName, String workbookName);

	ImageData getWorkbookPreviewImage(
			IAuthenticatedUser authenticatedUser, String workbookName, Date lastupdated);

	void deleteView(IPendingItemsTracker pendingItemsTracker, IAuthenticatedUser authenticatedUser, int viewId);

	/**
	 * Get all the custom data connections associated with this workbook, including those from underlying embedded
	 * data sources.
	 */
	List<IDataConnection> getDataConnectionsForWorkbook(IAuthenticatedUser authenticatedUser, int workbookId);

	/**
	 * Gets a data connection belonging to workbook id and data connection luid
	 */
	IDataConnection getDataConnectionForWorkbookByConnectionLuid(IAuthenticatedUser authenticatedUser,
			int workbookId, String dataconnectionLuid);

	/**
	 * Re-encrypt typed Keychain records from an old set of encryption keys into a new set of encryption keys
	 */
	int reencryptEncryptedKeychains(int siteId, IEncryptionProperty oldEncryption);

	/**
	 * These batch lookups take and return a Collection rather than a List, so the signature
	 * promises no order.
	 */
	Collection<IWorkbook> getWorkbooksForIds(IAuthenticatedUser authenticatedUser,
			Collection<Integer> workbookIds);

	Collection<IView> getViewsForIds(IAuthenticatedUser authenticatedUser, Collection<Integer> viewIds);

	/**
	 * This takes no user; the map is keyed by Integer with each value a Collection of Strings.
	 */
	Map<Integer, Collection<String>> getCommentsForViews(Collection<Integer> viewIds);

	/**
	 * Both option maps are String to String. The method is declared to throw Exception and returns
	 * an IWorkbook.
	 */
	IWorkbook publishWorkbook(IAuthenticatedUser authenticatedUser, Map<String, String> workbookOptions,
			Map<String, String> connectionOptions, String filePath,
			String fileName) throws Exception;

	/**
	 * Returns a page of views on the given site.
	 */
	List<IView> getViews(IAuthenticatedUser authenticatedUser,
			int siteId, int startIndex, int pageSize);

	/**
	 * Returns a page of workbooks on the given site.
	 */
	List<IWorkbook> getWorkbooks(IAuthenticatedUser authenticatedUser, int siteId, int startIndex, int pageSize);

	/**
	 * These id listings share one shape: user, a Collection of Integer ids, startIndex and
	 * pageSize, returning a List of Integer.
	 */
	List<Integer> getWorkbookIdsForInternalOperation(IAuthenticatedUser user, Collection<Integer> workbookIds, int startIndex,
			int pageSize);

	List<Integer> getViewIdsForInternalOperation(IAuthenticatedUser user, Collection<Integer> viewIds, int startIndex,
			int pageSize);

	List<Integer> getDataConnectionIdsForWorkbookIndexing(IAuthenticatedUser user, Collection<Integer> workbookIds, int startIndex,
			int pageSize);

	/**
	 * Gets a page of ids of the workbooks owned by the given users.
	 */
	List<Integer> getWorkbookIdsOwnedByUserIdsForIndexing(IAuthenticatedUser user, Collection<Integer> userIds, int startIndex,
			int pageSize);

	/**
	 * These totals are long, while getWorkbooksInProjectCount and getWorkbooksCount return int.
	 */
	long getAllWorkbooksCount(IAuthenticatedUser user);

	long getAllViewsCount(IAuthenticatedUser user);

	/**
	 * Each map is keyed by an Integer id with an Integer value, and takes a FilterParams.
	 */
	Map<Integer, Integer> getProjectIdToWorkbookCountMap(IAuthenticatedUser user, FilterParams filterParams);

	Map<Integer, Integer> getProjectIdToViewCountMap(IAuthenticatedUser user, FilterParams filterParams);

	Map<Integer, Integer> getOwnerIdToWorkbookCountMap(IAuthenticatedUser user, FilterParams filterParams);

	/**
	 * Gets the map of owner ids to view counts
	 */
	Map<Integer, Integer> getOwnerIdToViewCountMap(IAuthenticatedUser user, FilterParams filterParams);

	/**
	 * Retrieves counts for tags on workbooks
	 */
	Map<String, Integer> getTagToWorkbookCountMap(IAuthenticatedUser user, FilterParams filterParams);

	/**
	 * Retrieves counts for tags on views
	 */
	Map<String, Integer> getTagToViewCountMap(IAuthenticatedUser user, FilterParams filterParams);

	/**
	 * Retrieves View max stats map for the given statFields
	 * @param fields The set of ViewStatField strings to get results for
	 * @return <String, Long> Map with key equal to the statField String representation
	 */
	Map<String, Long> getViewMaxStatsMap(IAuthenticatedUser user, FilterParams filterParams, Collection<String> fields);

	/**
	 * Retrieves Workbook max stats map for the given statFields
	 * @param statFields The set of WorkbookStatField strings to view
	 * @return <String, Long> Map with key equal to the statField String representation
	 */
	Map<String, Long> getWorkbookMaxStatsMap(IAuthenticatedUser user, FilterParams filterParams, Collection<String> statFields);

	/**
	 * Obtains allowed actions for a given view
	 */
	Map<ContentAction, Boolean> getViewActions(IAuthenticatedUser user, int viewId);

	/**
	 * Obtains allowed actions for a given workbook
	 */
	Map<ContentAction, Boolean> getWorkbookActions(IAuthenticatedUser user, int workbookId);

	/**
	 * Each per-user deletion takes the target userId apart from the acting user and has no
	 * IPendingItemsTracker.
	 */
	void deleteSharedViewsByUser(IAuthenticatedUser user, int userId);

	void deleteViewsStatsByUser(IAuthenticatedUser user, int userId);

	void deleteUserDefaultCustomizedViewsByUser(IAuthenticatedUser user, int userId);

	void deleteCustomizedViewsByUser(IAuthenticatedUser user, int userId);

	void deleteSheetImagesByUser(IAuthenticatedUser user, int userId);

	/**
	 * taskType is the TaskType nested in ITask.
	 */
	boolean isExtractOperationAllowed(IAuthenticatedUser user, int workbookId, ITask.TaskType taskType);

	/**
	 * Per-workbook paged listings take the workbook id as a boxed Integer.
	 */
	PageOfItems<ITask> getExtractTasksForWorkbook(IAuthenticatedUser user,
			Integer workbookId, FilterParams filterParams, List<SortOrderClause> sortOrder, PagingParams pagingParams);

	boolean isUserOwnerOfAnyWorkbook(IAuthenticatedUser user, int userId);

	PageOfItems<ISubscription> getSubscriptionsForWorkbook(IAuthenticatedUser user, Integer workbookId,
			FilterParams filterParams, List<SortOrderClause> sortOrder, PagingParams pagingParams);

	IWorkbook getWorkbookForTask(IAuthenticatedUser user, int workbookId, int taskId);

	/**
	 * This takes both the calling IAuthenticatedUser and a separate IUser, plus one Cap and
	 * paging.
	 */
	PageOfItems<IWorkbook> getWorkbooksForUserWithCapability(
			IAuthenticatedUser currentUser, IUser user, Cap cap, PagingParams pagingParams);

	PageOfItems<IWorkbook> getWorkbooksOwnedByUser(IAuthenticatedUser currentUser, PagingParams pagingParams);

	/**
	 * Owners are given as int user ids, current owner first, then the new one.
	 */
	void transferWorkbooksAndViewsOwnership(IPendingItemsTracker pendingItemsTracker, IAuthenticatedUser user,
			int currentOwner, int newOwner);

	/**
	 * schedule is a boxed Integer, so the type allows null; both subscription calls return an int.
	 */
	int createSubscriptionForWorkbook(IAuthenticatedUser currentUser, int workbookId, String subject,
			Integer schedule, int userId);

	int createSubscriptionForView(IAuthenticatedUser currentUser, int viewId, String subject,
			Integer schedule, int userId);

	ICustomizedView getCustomizedView(IAuthenticatedUser user, int customizedViewId);

	/**
	 * createrId is an int, and viewName narrows the list further.
	 */
	List<ICustomizedView> getCustomizedViewsForWorkbookByCreatorAndName(IAuthenticatedUser user, int workbookId,
			int createrId, String viewName);

	/**
	 * The page holds Integer ids, not workbook objects.
	 */
	PageOfItems<Integer> getWorkbookPublisherIds(IAuthenticatedUser user, PagingParams pagingParams);

	/**
	 * The map is keyed by Integer, and getIsVisible is passed as a plain flag.
	 */
	Map<Integer, IView> getDefaultViewsForWorkbooks(IAuthenticatedUser user, Collection<Integer> workbookIds,
			boolean getIsVisible);

	List<ILimitedWorkbook> getLimitedWorkbooksForViewIds(IAuthenticatedUser user, List<Integer> viewIds);

	int getWorkbooksInProjectCount(IAuthenticatedUser user, int projectId);

	int getWorkbooksCount(IAuthenticatedUser user, int siteId);

	/**
	 * Each Integer key maps to a List of Integer.
	 */
	Map<Integer, List<Integer>> getConnectedWorkbookIdsForDatasourceIds(IAuthenticatedUser user,
			Collection<Integer> dataSourceIds);

	List<Integer> getExistingWorkbookIds(IAuthenticatedUser user, Collection<Integer> workbookIds);

	List<Integer> getExistingViewIds(IAuthenticatedUser user, Collection<Integer> viewIds);

	/**
	 * Versions come back as a PageOfItems of IResourceVersion, with filter and paging but no sort
	 * clauses.
	 */
	PageOfItems<IResourceVersion> getWorkbookVersions(IAuthenticatedUser user, int workbookId,
			FilterParams filterParams, PagingParams pagingParams);

	/**
	 * overwrite is a boxed Boolean and keychains a List of KeychainAttributes; the call is
	 * declared to throw Exception.
	 */
	void revertWorkbook(IAuthenticatedUser user, int workbookId, int versionId,
			IRevertResourceParams revertParams, List<KeychainAttributes> keychains, Boolean overwrite)
			throws Exception;

	/**
	 * Removes the stored content of a workbook version.
	 * @throws Exception - Throws an exception if the deletion fails
	 */
	void removeWorkbookVersionContent(IAuthenticatedUser user, int resourceId,
			int versionId) throws Exception;

	/**
	 * Removes the stored content of all workbook versions on the user's site.
	 */
	void removeAllWorkbookVersionsOnSite(IAuthenticatedUser user);

	/**
	 * This takes a Collection of Integer project ids and returns nothing.
	 */
	void invalidateCacheForAllViewsInProjects(
			IAuthenticatedUser currentUser, Collection<Integer> projectIds);

	/**
	 * The result is a Set, so KeychainAttributes that are equal by equals appear once.
	 */
	Set<KeychainAttributes> getWorkbookVersionUniqueEditableCredentials(
			IAuthenticatedUser currentUser, int resourceId, int versionId)
			throws Exception;

	/**
	 * The id here is a String named viewId with a boxed Integer versionId, and it ends with a
	 * viewUrl as getWorkbookFile does.
	 */
	WorkbookFileData getWorkbookVersionFile(
			IAuthenticatedUser currentUser, String viewId, Integer versionId,
			boolean includeExtract, String viewUrl) throws Exception;

	/**
	 * Enum.name() returns a constant's identifier exactly, for example
	 * ViewStatField.hitsTotal.name() is hitsTotal, which fits the String-keyed max-stats maps.
	 */
	public static enum ViewStatField {
		hitsTotal, hitsLastOneMonthTotal, hitsLastThreeMonthsTotal, hitsLastTwelveMonthsTotal, favoritesTotal
	}

	/**
	 * This has the five ViewStatField names plus subscriptionsTotal; the two enums are distinct
	 * types even where the names match.
	 */
	public static enum WorkbookStatField {
		hitsTotal, hitsLastOneMonthTotal, hitsLastThreeMonthsTotal, hitsLastTwelveMonthsTotal, favoritesTotal, subscriptionsTotal
	}
}
