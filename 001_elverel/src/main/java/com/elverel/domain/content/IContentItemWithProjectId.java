package com.elverel.domain.content;

/**
 * IContentItem already declares getParentProjectId with the same nullable Integer type.
 */
@Deprecated
public interface IContentItemWithProjectId extends IContentItem {
    // parentProjectId is nullable since not all IContentItems will have a parent project (eg. VirtualConnection)
    Integer getParentProjectIdLegacy();
}
