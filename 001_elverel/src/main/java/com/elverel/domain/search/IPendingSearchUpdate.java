/*
 * Describes a queued search-index update: entity type and id, the operation, attempt count, next
 * attempt time, creation time and a cancelled flag. IndexOperation pairs a base type with
 * recursive and list flags, and getCorrespondingListOperation maps single-item operations to their
 * bulk form.
 */
package com.elverel.domain.search;

import java.util.Date;

import org.apache.commons.lang.NotImplementedException;

public interface IPendingSearchUpdate {

  /**
   * These constants only name the boolean arguments of the IndexOperation constructor.
   */
  boolean RECURSIVE = true;
  boolean NON_RECURSIVE = false;

  boolean LIST_OP = true;
  boolean NON_LIST_OP = false;


  public int getId();

  public SearchIndexEntityType getEntityType();

  public IndexOperation getOperation();

  public int getObjectId();

  public int getAttemptsCount();

  public Date getNextAttemptAt();

  public Date getCreatedAt();

  /**
   * The Boolean is boxed, so unboxing a null throws NullPointerException.
   */
  public Boolean getIsCancelled();

  public enum IndexOperationType {
    UPDATE,
    DELETE,
    GROUP_USER_COUNT;
  }

  public enum IndexOperation {
    UPDATE(IndexOperationType.UPDATE, NON_RECURSIVE, NON_LIST_OP),
    UPDATE_CHILDREN(IndexOperationType.UPDATE, RECURSIVE, NON_LIST_OP),

    DELETE_NON_RECURSIVE(IndexOperationType.DELETE, NON_RECURSIVE, NON_LIST_OP),
    DELETE(IndexOperationType.DELETE, RECURSIVE, NON_LIST_OP),
    DELETE_LIST(IndexOperationType.DELETE, RECURSIVE, LIST_OP),

    /**
     * The literal false arguments are the same values as NON_RECURSIVE and NON_LIST_OP.
     */
    UPDATE_GROUP_USER_COUNT(IndexOperationType.GROUP_USER_COUNT, false, false),
    UPDATE_GROUP_USER_COUNT_LIST(IndexOperationType.GROUP_USER_COUNT, false, true),
    UPDATE_LIST(IndexOperationType.UPDATE, NON_RECURSIVE, LIST_OP),
    UPDATE_CHILDREN_LIST(IndexOperationType.UPDATE, RECURSIVE, LIST_OP);

    private final IndexOperationType m_type;
    private final boolean m_isRecursive;
    private final boolean m_isListOp;

    IndexOperation(IndexOperationType type, boolean isRecursive, boolean isList) {
      m_type = type;
      m_isRecursive = isRecursive;
      m_isListOp = isList;
    }

    public boolean isRecursive() {
      return m_isRecursive;
    }

    public boolean isDeleteOperation() {
      return m_type == IndexOperationType.DELETE;
    }

    public boolean isListOperation() {
      return m_isListOp;
    }

    public boolean isGroupUserCountOperation() {
      return m_type == IndexOperationType.GROUP_USER_COUNT;
    }

    /**
     * For example, DELETE maps to DELETE_LIST. DELETE_NON_RECURSIVE and every list operation reach
     * the default branch and throw NotImplementedException, so callers must avoid those.
     */
    public IndexOperation getCorrespondingListOperation() {
      switch (this) {
        case UPDATE:
          return UPDATE_LIST;
        case UPDATE_GROUP_USER_COUNT:
          return UPDATE_GROUP_USER_COUNT_LIST;
        case DELETE:
          return DELETE_LIST;
        case UPDATE_CHILDREN:
          return UPDATE_CHILDREN_LIST;
        default:
          throw new NotImplementedException("This index operation cannot be done in bulk");
      }
    }
  }

}
