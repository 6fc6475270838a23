package com.elverel.domain.content;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Queues;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.NotImplementedException;

/**
 * Static inner builder class to build {@code IContentNode}s. {@code IContentNode} is a hierarchy object that contains
 * the id, name, of the base node, and all of its children and their children recursively. {@code IContentNode} is a
 * DAG (directed acyclic graph), since a child node may have multiple parents.
 *
 * It is the responsibility of the user of {@code NestedContent.ContentTreeBuilder}, when building a {@code IContentNode} from a list,
 * to guarantee that the list represents a DAG. The builder does not prevent cycles, and does not verify that the list
 * forms a DAG. It only creates the links in the {@code IContentNode} based on the order of the list.
 * Once the {@code INestedContentBuilder}'s build() method is called the builder will be reset
 *
 * Sample use case (error handling ignored): building a hierarchy of IContentNodes as described in the table
 *
 *       Parent Id   + child Id
 *          1        +   2
 *          2        +   3
 *          4        +   5
 *          1        +   4
 *          4        +   6
 *          2        +   7
 *          1        +   8
 *
 * {@code
 * NestedContent.ITopLevelContentBuilder nestedContentBuilder = NestedContent.startNewTree();
 * IContentNode node = nestedContentBuilder.addTopLevelContent(1)
 *                                         .addNestedContent(1, 2)
 *                                         .addNestedContent(2, 3)
 *                                         .addNestedContent(4, 5)
 *                                         .addNestedContent(1, 4)
 *                                         .addNestedContent(4, 6)
 *                                         .addNestedContent(2, 7)
 *                                         .addNestedContent(1, 8)
 *                                         .build();
 * }
 */
public final class NestedContent {

    /**
     * Each call returns a fresh builder with its own empty map.
     */
    public static ITopLevelContentBuilder startNewTree() {
        return new ContentTreeBuilder();
    }

    /**
     * First step of the builder: a tree must get a top-level node before nested content can be
     * added.
     */
    public interface ITopLevelContentBuilder{
        INestedContentBuilder addTopLevelContent(int id, String name, Integer ownerId);
        INestedContentBuilder addTopLevelContent(int id, String name);
        INestedContentBuilder addTopLevelContent(int id);
    }

    public interface INestedContentBuilder {

        INestedContentBuilder addNestedContent(int parentId, int id, String name, Integer ownerId);
        INestedContentBuilder addNestedContent(int parentId,int id, String name);
        INestedContentBuilder addNestedContent(int parentId, int id);
        /**
         * Copies another hierarchy's ids, names and owners under parentId. The original nodes are
         * not shared.
         */
        INestedContentBuilder addNestedContent(int parentId, IContentNode subHierarchy);
        IContentNode build();
    }

    /**
     * Links are not stored in the nodes. Every node holds the same multimap, keyed by parent id,
     * and looks up its children by its own id when asked. So the order of adds does not matter: in
     * the class example, 4->5 is added before 1->4 and still ends up under 1.
     */
    private static class ContentTreeBuilder implements ITopLevelContentBuilder, INestedContentBuilder{

        /**
         * The null key holds top-level nodes. Every other key is a parent id, with children in
         * insertion order.
         */
        private ListMultimap<Integer, ContentNode> m_multimap = ArrayListMultimap.create();

        @Override
        public INestedContentBuilder addTopLevelContent(int id, String name, Integer ownerId){
            // Passing the shared map lets this node find children that are added later.
            m_multimap.put(null, new ContentNode(id, name, ownerId, m_multimap));
            return this;
        }

        @Override
        public INestedContentBuilder addTopLevelContent(int id, String name){
            m_multimap.put(null, new ContentNode(id, name, null, m_multimap));
            return this;
        }

        @Override
        public INestedContentBuilder addTopLevelContent(int id){
            m_multimap.put(null, new ContentNode(id, null, null, m_multimap));
            return this;
        }

        @Override
        public INestedContentBuilder addNestedContent(int parentNodeId, int id, String name, Integer ownerId) {
            // parentNodeId need not exist yet. An id that is never reached from the top node is
            // kept but never iterated.
            m_multimap.put(parentNodeId, new ContentNode(id, name, ownerId, m_multimap));
            return this;
        }

        @Override
        public INestedContentBuilder addNestedContent(int parentNodeId, int id, String name) {
            m_multimap.put(parentNodeId, new ContentNode(id, name, null, m_multimap));
            return this;
        }

        @Override
        public INestedContentBuilder addNestedContent(int parentNodeId, int id) {
            m_multimap.put(parentNodeId, new ContentNode(id, null, null, m_multimap));
            return this;
        }

        @Override
        public INestedContentBuilder addNestedContent(int parentNodeId, IContentNode node) {
            m_multimap.put(parentNodeId, new ContentNode(node.getId(), node.getName(), node.getOwnerId(), m_multimap));

            // Breadth-first walk of the source hierarchy. Each copied child is filed under its
            // parent's id.
            Queue<IContentNode> queue = Queues.newArrayDeque();
            Set<Integer> seen = new HashSet<>();
            queue.add(node);
            seen.add(node.getId());
            while (!queue.isEmpty()){
                IContentNode parent = queue.poll();
                for (IContentNode child : parent.children()){
                    ContentNode copy = new ContentNode(child.getId(), child.getName(), child.getOwnerId(), m_multimap);
                    m_multimap.put(parent.getId(), copy);
                    if (seen.add(child.getId())) {
                        queue.add(child);
                    }
                }
            }
            return this;
        }

        @Override
        public IContentNode build() {
            // Returns only the first top-level node; later ones are never returned. With no
            // top-level node, get(0) throws IndexOutOfBoundsException. The map is replaced, not
            // cleared, because the returned nodes still read the old map; clear() would empty
            // their children.
            IContentNode topLevelNode = m_multimap.get(null).get(0);

            //reset
            m_multimap = ArrayListMultimap.create();

            return topLevelNode;
        }
    }

    /**
     * A node is only an id, a name, an owner and a reference to the builder's shared map. Two
     * nodes with the same id in one map report the same children.
     */
    private static class ContentNode implements IContentNode {
        private int m_id;
        private String m_name;
        private Integer m_ownerId;
        private ListMultimap<Integer, ContentNode> m_map = ArrayListMultimap.create();

        /**
         * The map argument replaces the default created in the field initializer.
         */
        public ContentNode(int id, String name, Integer ownerId, ListMultimap<Integer, ContentNode> map) {
            m_id = id;
            m_name = name;
            m_ownerId = ownerId;
            m_map = map;
        }

        public int getId() {
            return m_id;
        }

        public String getName() {
            return m_name;
        }

        public Integer getOwnerId() {
            return m_ownerId;
        }

        /**
         * Read-only view of the live list for this id in the shared map.
         */
        public Collection<IContentNode> children(){
            return Collections.unmodifiableList(m_map.get(getId()));
        }

        /**
         * Excludes this node. It is empty exactly when children() is empty.
         */
        public Collection<IContentNode> descendants() {
            return new NestedContentCollection(children());
        }

        /**
         * Starts from this node, so the result is never empty and this node comes first.
         */
        public Collection<IContentNode> all() {
            return new NestedContentCollection(Collections.singleton(this));
        }

        /**
         * A null id gives false before any traversal.
         */
        public boolean contains(Integer id) {
            return id != null && all().stream().anyMatch(n -> id.equals(n.getId()));
        }

        /**
         * Breadth-first order. For the class example, node 1 gives [1,2,4,8,3,7,5,6] and
         * toDescendantIdList gives [2,4,8,3,7,5,6].
         */
        public List<Integer> toIdList(){
            return all().stream().map(n -> n.getId()).collect(Collectors.toList());
        }

        public List<Integer> toDescendantIdList(){
            return descendants().stream().map(n -> n.getId()).collect(Collectors.toList());
        }
    }

    /**
     * Represents a Collection of IContentNode created with the NestedContent.ContentTreeBuilder.
     * It iterates over a hierarchical structure (DAG) starting from the given source nodes.
     *
     * The collection has the following functionality:
     * - iterator over the source nodes and their descendants in a BFS way
     * - {@link NestedContentCollection#size()} returns the count of all nodes reached by that iteration.
     * - {@link NestedContentCollection#contains(Object)} allows you to verify whether a node is part of this
     *   collection
     * All other operations are not valid and not implemented
     */
    private static class NestedContentCollection implements Collection<IContentNode> {

        /**
         * Source nodes only. Descendants are found lazily on each traversal, never stored.
         */
        private Collection<IContentNode> m_nodes;
        /**
         * Cached count, null until size() first runs.
         */
        private Integer m_size;

        public NestedContentCollection(Collection<IContentNode> nodes) {
            m_nodes = nodes;
        }

        @Override
        public int size() {
            // Counts every visit. A node reached through two parents is counted once per path, and
            // a cycle never ends. The default stream() calls size() first, so the first stream
            // walks the graph twice.
            if (m_size == null) {
                m_size = 0;
                Queue<IContentNode> queue = Queues.newArrayDeque();
                queue.addAll(m_nodes);
                while (!queue.isEmpty()) {
                    IContentNode next = queue.poll();
                    queue.addAll(next.children());
                    m_size++;
                }
            }
            return m_size;
        }

        @Override
        public boolean isEmpty() {
            return m_nodes.isEmpty();
        }

        @Override
        public boolean contains(Object o) {
            // Any argument that is not an IContentNode throws ClassCastException instead of
            // returning false.
            IContentNode node = (IContentNode) o;
            if (node == null){
                return false;
            }
            // Matches by id, not by object identity, so a copy with the same id counts as
            // contained.
            return this.stream().anyMatch(n -> n.getId() == node.getId());
        }

        @Override
        public Iterator<IContentNode> iterator() {
            // Each call starts a fresh breadth-first walk from the source nodes, so iterators do
            // not share state.
            Queue<IContentNode> queue = Queues.newArrayDeque();
            queue.addAll(m_nodes);
            return new Iterator<IContentNode>() {
                @Override
                public boolean hasNext() {
                    return !queue.isEmpty();
                }

                @Override
                public IContentNode next() {
                    // Call only after hasNext() returns true. Children are queued only when their
                    // parent is returned.
                    IContentNode next = queue.poll();
                    queue.addAll(next.children());
                    return next;
                }
            };
        }

        @Override
        public Object[] toArray() {
            return this.stream().toArray();
        }

        @Override
        public <T> T[] toArray(T[] array) {
            List<IContentNode> list = this.stream().collect(Collectors.toList());
            return list.toArray(array);
        }

        @Override
        public boolean add(IContentNode iContentNode) {
            // Mutating methods throw commons-lang NotImplementedException. The collection is a
            // read-only view derived from the shared map.
            throw new NotImplementedException();
        }

        @Override
        public boolean remove(Object o) {
            throw new NotImplementedException();
        }

        @Override
        public boolean containsAll(Collection<?> collection) {
            return false;
        }

        @Override
        public boolean addAll(Collection<? extends IContentNode> collection) {
            throw new NotImplementedException();
        }

        @Override
        public boolean removeAll(Collection<?> collection) {
            throw new NotImplementedException();
        }

        @Override
        public boolean retainAll(Collection<?> collection) {
            return false;
        }

        @Override
        public void clear() {
            throw new NotImplementedException();
        }
    }
}
