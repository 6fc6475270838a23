/*
 * Holds acceleration counts for one view: how many queries were materialized to the Hyper target
 * and to the Eqc target, and how many were skipped for each reason. The counts are filled in
 * through the setters and then read back as a total, an accelerated flag, and a ranked list of
 * skip reasons.
 */
package com.elverel.domain.materializedviews;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ViewAccelerationStatus {

    /**
     * Stays null until setViewId is called, which is why the getter returns Integer rather than
     * int.
     */
    private Integer m_viewId = null;
    private String m_viewName = null;

    private Map<String, Integer> m_skipReasonCounts;
    private Integer m_materializedToHyperCount = 0;
    private Integer m_materializedToEqcCount = 0;

    public ViewAccelerationStatus(String viewName) {
        m_viewName = viewName;
        m_skipReasonCounts = new HashMap<>();
    }

    public String getViewName() {
        return m_viewName;
    }

    public Integer getViewId() {
        return m_viewId;
    }

    public void setViewId(int viewId) {
        m_viewId = viewId;
    }

    /**
     * put replaces any earlier count for the same reason rather than adding to it, so a second
     * call with 4 after 3 leaves 4.
     */
    public void addSkipReasonCount(String skippedReason, int count) {
        m_skipReasonCounts.put(skippedReason, count);
    }

    public void setMaterializedToHyperCount(int count) {
        m_materializedToHyperCount = count;
    }

    public void setMaterializedToEqcCount(int count) {
        m_materializedToEqcCount = count;
    }

    /**
     * Both counts start at 0, so the total is 0 until a setter runs; for example, 3 Hyper and 2
     * Eqc give 5.
     */
    public int getNumberOfMaterializedQueries() {
        return m_materializedToHyperCount + m_materializedToEqcCount;
    }

    public boolean isAccelerated() {
        return getNumberOfMaterializedQueries() > 0;
    }

    /**
     * Sorts entries by count, highest first, and keeps at most topNumber keys: {a=5, b=9, c=1}
     * with 2 gives [b, a]. Equal counts come out in HashMap iteration order, and a negative
     * topNumber makes limit throw IllegalArgumentException.
     */
    public List<String> getTopSkipReasons(int topNumber) {
        if (m_skipReasonCounts.size() == 0) {
            return new ArrayList<>();
        } else {
            return m_skipReasonCounts.entrySet().stream()
                    .sorted(Collections.reverseOrder(Map.Entry.comparingByValue()))
                    .limit(topNumber)
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList());
        }
    }
    
    /**
     * Returns the live map, so changes a caller makes alter later getTopSkipReasons results.
     */
    public Map<String,Integer> getSkipResonCounts() {
    	return m_skipReasonCounts;
    }
}
