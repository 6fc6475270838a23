package com.elverel.domain.materializedviews;

import com.elverel.domain.backgroundjobs.ITask;
import com.elverel.domain.materializedviews.service.IMaterializedViewService;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Job arguments for Materialized View Job.
 */
public final class MaterializedViewJobArguments {

    final private List<Object> m_argsList;

    /**
     * Each argument's list position is its constant's ordinal, for example ViewIds is index 6.
     * Reordering or inserting constants shifts every index and misreads existing argument lists.
     * The constants are only used through ordinal(), hence the suppression.
     */
    @SuppressWarnings("unused")
    private static enum MaterializedViewJobArgumentPositions {
        ObjectTypeName,                  // String: the name of the type of object
        ObjectId,                        // Integer: the ID for the object.
        UserId,                          // Integer: the ID for the user who initiated this.
        ObjectChangeTimestamp,           // Timestamp of the object change
        EventTypeName,                   // String: the name of the type of event.
        SiteId,                          // Integer: the object's site id to be used for site context
        ViewIds                          // Set<Integer>: ids for the views for the query to narrow down.
    }

    /**
     * Constructor.
     */
    public MaterializedViewJobArguments(final List<Object> argsAsList) {
        // Seven is the number of positions below. The assert runs only with assertions enabled.
        // Otherwise a short list fails later with IndexOutOfBoundsException on the first access
        // past its end.
        assert argsAsList.size() >= 7;
        // The list is kept by reference, so setViewIds writes into the caller's list. It must
        // therefore support set.
        this.m_argsList = argsAsList;
    }

    /**
     * @return The name of the type of object.
     */
    public ITask.TargetType getObjectType() {
        // valueOf throws IllegalArgumentException for an unknown name and NullPointerException for
        // null. A non-String entry throws ClassCastException.
        return ITask.TargetType.valueOf((String)m_argsList.get(MaterializedViewJobArgumentPositions.ObjectTypeName.ordinal()));
    }

    /**
     * @return The ID of the object that we're building a materialized view for.
     */
    public Integer getObjectId() {
        return (Integer)m_argsList.get(MaterializedViewJobArgumentPositions.ObjectId.ordinal());
    }

    /**
     * @return The ID of the user who initiated this.
     */
    public Integer getUserId() {
        return (Integer)m_argsList.get(MaterializedViewJobArgumentPositions.UserId.ordinal());
    }

    /**
     * @return The timestamp of the object change.
     */
    public Date getObjectChangeTimestamp() {
        return (Date)m_argsList.get(MaterializedViewJobArgumentPositions.ObjectChangeTimestamp.ordinal());
    }

    /**
     * @return the name of the type of the event.
     */
    public IMaterializedViewService.MaterializedViewTriggerEvent getTriggerEvent() {
        return IMaterializedViewService.MaterializedViewTriggerEvent.valueOf((String)m_argsList.get(MaterializedViewJobArgumentPositions.EventTypeName.ordinal()));
    }

    /**
     * @return Return the ID of the site for the job's context
     */
    public Integer getSiteId() {
        return (Integer)m_argsList.get(MaterializedViewJobArgumentPositions.SiteId.ordinal());
    }

    /**
     * @return Return the IDs for the specific views we may want to prune to
     */
    @SuppressWarnings("unchecked")
    public Set<Integer> getViewIds() {
        // The cast is unchecked, so a set holding other element types only fails when its elements
        // are used as Integer.
        return (Set<Integer>)m_argsList.get(MaterializedViewJobArgumentPositions.ViewIds.ordinal());
    }

    /**
     * @param viewIds set of IDs to prune to
     */
    public void setViewIds(Set<Integer> viewIds) {
        m_argsList.set(MaterializedViewJobArgumentPositions.ViewIds.ordinal(), viewIds);
    }
}
