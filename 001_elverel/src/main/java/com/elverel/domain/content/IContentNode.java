package com.elverel.domain.content;

import java.util.Collection;
import java.util.List;

/**
 * IContentNode represents a hierarchy of IDs of a given content.
 * The hierarchy is a DAG
 */
public interface IContentNode {

    /**
     * In NestedContent nodes, ids, not object identity, decide children() and contains().
     */
    int getId();
    String getName();
    Integer getOwnerId();

    /**
     * Direct children only. descendants() adds every deeper level but excludes this node; all()
     * also includes this node.
     */
    Collection<IContentNode> children();

    Collection<IContentNode> descendants();

    Collection<IContentNode> all();

    /**
     * Compares by id, and null gives false.
     */
    boolean contains(Integer id);

    List<Integer> toIdList();

    List<Integer> toDescendantIdList();
}
