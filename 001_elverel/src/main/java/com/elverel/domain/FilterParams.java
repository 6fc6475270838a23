/*
 * Bundles the filter clauses of one request and offers lookups that pull the value for a named
 * field out of a clause with a given operator. Only conjunction is accepted: the constructor
 * throws when asked for or-combination, so operatorAnd is always true on a built instance. Lookups
 * match clauses on their single fieldShortName only.
 */
package com.elverel.domain;

import com.elverel.domain.user.IAuthenticatedUser;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
* Used to pass in filter parameters from a request to the controller to
* the logic layer to specify how to filter a request.
*/
public class FilterParams {
    /**
    * The specified operator. True means "and", false means "or".
    * NOTE: We only support "and" clauses for now.
    */
    public final boolean operatorAnd;

    /**
    * List of filter clauses.
    */
    public final List<FilterClause> clauses;


    public FilterParams(boolean operatorAnd,
                        List<FilterClause> clauses) {
        if (!operatorAnd) {
            throw new UnsupportedOperationException(
                "operatorAnd must be True in FilterParams"
            );
        }
        this.operatorAnd = operatorAnd;
        this.clauses = clauses;
    }

    public FilterParams(List<FilterClause> clauses) {
        this(true /*operatorAnd*/, clauses);
    }

    /**
     * Uses an empty list, so every lookup on the result returns null, except getSiteId, which
     * still returns the user's site for non-admins.
     */
    public static FilterParams empty() {
        return new FilterParams(Collections.emptyList());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (! (obj instanceof FilterParams)) {
            return false;
        }
        FilterParams other = (FilterParams) obj;
        return operatorAnd == other.operatorAnd && Objects.equals(clauses, other.clauses);
    }

    @Override
    public int hashCode() {
        return Objects.hash(operatorAnd, clauses);
    }

    /**
    * Finds and returns the siteId value from the filter parameters.
    */
    public Integer getSiteId(IAuthenticatedUser user) {
        String field = "siteId";
        Integer siteId = null;

        // The loop does not stop at a match, so the last siteId EQUALS clause wins. The value is
        // parsed even when it will be overridden below, so a non-numeric value throws
        // NumberFormatException for any user.
        for (FilterClause clause: clauses) {
            if (field.equals(clause.fieldShortName)) {
                if (clause.operator == FilterClause.Operator.EQUALS) {
                    siteId = Integer.parseInt(clause.value);
                }
            }
        }

        // If the user is a system admin we don't override the parameter
        // with a site filter.
        if (!user.isSystemAdmin()) {
            // Non-admins always get their own site whatever the filter said: a filter siteId of 7
            // from a user of site 3 returns 3. Admins get the filter value, or null when none was
            // given.
            siteId = user.getSiteId();
        }

        return siteId;
    }

    public Integer getIdValue(String field) {
        if (field != null) {
            for (FilterClause clause: clauses) {
                if (field.equals(clause.fieldShortName)) {
                    if (clause.operator == FilterClause.Operator.EQUALS) {
                        // Unlike getSiteId, this returns the first matching clause; a null or
                        // non-numeric value throws NumberFormatException.
                        return Integer.parseInt(clause.value);
                    }
                }
            }
        }
        return null;
    }

    public String getEqualsValue(String field) {
        if (field != null) {
            for (FilterClause clause: clauses) {
                if (field.equals(clause.fieldShortName)) {
                    if (clause.operator == FilterClause.Operator.EQUALS) {
                        return clause.value;
                    }
                }
            }
        }
        return null;
    }

    public List<String> getInValue(String field) {
        if (field != null) {
            for (FilterClause clause: clauses) {
                if (field.equals(clause.fieldShortName)) {
                    if (clause.operator == FilterClause.Operator.IN) {
                        // May be null when the matching IN clause was built with a single value
                        // instead of a list.
                        return clause.values;
                    }
                }
            }
        }
        return null;
    }

    public String getMatchValue(String field) {
        if (field != null) {
            for (FilterClause clause: clauses) {
                if (field.equals(clause.fieldShortName)) {
                    if (clause.operator == FilterClause.Operator.MATCHES) {
                        return clause.value;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
            return "operatorAnd=" + operatorAnd + ", clauses=" + clauses;
    }
}
