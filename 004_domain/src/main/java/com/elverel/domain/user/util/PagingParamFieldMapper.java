/*
 * Turns the last-entity cursors of a paging request into keyset filter clauses and sort clauses
 * for a user query. The constructor runs four steps in a fixed order: it registers per-field
 * keyset rules, loads and sorts the site roles or domains and builds the null/non-null group
 * sequence for lastSignIn, resolves each cursor value into a stored current value, and then builds
 * the where and sort lists. Site role, domain and lastSignIn cursors are paged group by group, and
 * iterateSpecialCaseIds moves to the next role, domain or null group, resets the tie-breaker
 * values and rebuilds the clauses. Generated wheres that repeat a user filter's field and operator
 * are dropped, and siteRole filters in the shared FilterParams are rewritten as siteRoleId
 * filters.
 */
package com.elverel.domain.user.util;

import com.elverel.domain.FilterClause;
import com.elverel.domain.FilterParams;
import com.elverel.domain.LastEntityCursor;
import com.elverel.domain.PagingParamsWithFields;
import com.elverel.domain.SortOrderClause;
import com.elverel.domain.user.dao.IDomainDao;
import com.elverel.domain.user.dao.ISiteRoleDao;
import com.elverel.domain.user.entity.Domain;
import com.elverel.domain.user.entity.SiteRole;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PagingParamFieldMapper
{

    /**
     * Keyset rule for one cursor field: primarySort is the column compared and sorted first,
     * complementaryUnique names the map entry used as tie-breaker, additionalWheres names further
     * map entries to compare, additionalSorts names extra sort columns, and currentValue holds the
     * boundary value, where "0" marks an unset or restarted position.
     */
    private class KeysetFields
    {
        /**
         * When true, constructWheres pins primarySort to currentValue with EQUALS, so the page
         * stays inside one site role or domain.
         */
        public boolean explicitWhereOnPrimary;
        /**
         * When true and no involved value is "0" or "null", a row comparison (primarySort,
         * complementaryUnique) op (currentValue, tie-breaker value) is added.
         */
        public boolean needsKeySet;
        public String primarySort;
        public String complementaryUnique;
        public List<String> additionalWheres;
        public List<String> additionalSorts;
        public String currentValue;

        KeysetFields(Boolean explicit, Boolean keyset, String primary, String complementary, List<String> additionalWheres, List<String> additionalSorts, String currentValue)
        {
            this.explicitWhereOnPrimary = explicit; this.needsKeySet = keyset;
            this.primarySort = primary; this.complementaryUnique = complementary;
            this.additionalWheres = additionalWheres; this.additionalSorts = additionalSorts;
            this.currentValue = currentValue;
        }
    }

    private final ISiteRoleDao m_siteRoleDao;
    private final IDomainDao m_domainDao;
    private final FilterParams m_filterParams;

    /**
     * Position of the current site role in m_siteRolesFromDB; iterateSpecialCaseIds advances it by
     * one per call.
     */
    private int m_currentSiteRoleFromDBIndex = 0;
    private List<SiteRole> m_siteRolesFromDB;

    private List<Domain> m_domainsFromDB;
    private int m_currentDomainFromDBIndex = 0;

    /**
     * Ordered IS_NULL / NOT_NULL filters on lastSignIn; m_currentLastSignOperatorIndex selects the
     * active one.
     */
    private List<FilterClause.Operator> m_lastSignOperator = new ArrayList<>();
    private int m_currentLastSignOperatorIndex = 0;

    /**
     * Looked up by cursor field name and also by the complementaryUnique and additionalWheres
     * names, so every name used there needs an entry.
     */
    private HashMap<String, KeysetFields> m_keysetFieldLinks = new HashMap<>();

    /**
     * Rebuilt from scratch by constructWheresAndSorts; getWheres may remove entries from it.
     */
    private ArrayList<FilterClause> m_wheres = new ArrayList<>();
    private ArrayList<SortOrderClause> m_sorts = new ArrayList<>();
    /**
     * The cursor list inside is read again on every rebuild and on every iterateSpecialCaseIds
     * call.
     */
    public PagingParamsWithFields pagingParams;

    /**
     * The steps run in this order because the start ids index into the sorted lists loaded by
     * constructSpecialCaseSortables, and constructWheres reads the operator list and current
     * values set by the earlier steps.
     */
    public PagingParamFieldMapper(PagingParamsWithFields pagingParams, ISiteRoleDao siteRoleDao, IDomainDao domainDao, FilterParams filterParams)
    {
        this.pagingParams = pagingParams;
        m_siteRoleDao = siteRoleDao;
        m_domainDao = domainDao;
        m_filterParams = filterParams;
        populatekeysetFieldLinks();
        constructSpecialCaseSortables();
        initializeStartIds();
        constructWheresAndSorts();
    }

    private void populatekeysetFieldLinks()
    {
        // Site role paging: fixed to one role id by EQUALS and ordered by username inside it;
        // there is no tie-breaker entry, so username alone moves the page forward.
        m_keysetFieldLinks.put( "siteRole", new KeysetFields( true, false, "siteRoleId", null, Arrays.asList( "username" ), Arrays.asList( "username" ), "0" ) );
        m_keysetFieldLinks.put( "siteRoleId", new KeysetFields( true, false, "siteRoleId", null, Arrays.asList( "username" ), Arrays.asList( "username" ), "0" ) );
        // Domain paging: fixed to one domain id, then a (domainId, username) row comparison pages
        // within it.
        m_keysetFieldLinks.put( "domainName", new KeysetFields( true, true, "domainId", "username", Arrays.asList(), Arrays.asList(), "0" ) );
        m_keysetFieldLinks.put( "domainId", new KeysetFields( true, true, "domainId", "username", Arrays.asList(), Arrays.asList(), "0" ) );
        // lastSignIn uses id as tie-breaker and sorts by lastSignIn, username, id; its null or
        // non-null group is added as a separate clause.
        m_keysetFieldLinks.put( "lastSignIn", new KeysetFields( false, true, "lastSignIn", "id", Arrays.asList(), Arrays.asList( "username" ), "0" ) );
        m_keysetFieldLinks.put( "displayName", new KeysetFields( false, true, "displayName", "username", Arrays.asList(), Arrays.asList(), "0" ) );
        // username as the only cursor pages with username op currentValue through its own
        // additionalWheres entry.
        m_keysetFieldLinks.put( "username", new KeysetFields( false, false, "username", null, Arrays.asList( "username" ), Arrays.asList(), "0" ) );
        // id and suId get no clauses of their own; id's current value serves as the tie-breaker
        // for lastSignIn.
        m_keysetFieldLinks.put( "id", new KeysetFields( false, false, "id", "id", Arrays.asList(), Arrays.asList(), "0" ) );
        m_keysetFieldLinks.put( "suId", new KeysetFields( false, false, "suId", "suId", Arrays.asList(), Arrays.asList(), "0" ) );
    }

    /**
     * Loads the list each special field pages over and sorts it in the cursor's direction, so
     * advancing an index walks roles by display name or domains by name. For lastSignIn it builds
     * the group sequence instead: ascending gives NOT_NULL then IS_NULL, leaving out NOT_NULL when
     * the cursor is already at "null"; descending gives IS_NULL then NOT_NULL only when the cursor
     * is "null" or "0", otherwise just NOT_NULL.
     */
    private void constructSpecialCaseSortables()
    {
        for (LastEntityCursor s : pagingParams.lastEntityCursor )
        {
            if( s.field.equals( "siteRole" ) || s.field.equals( "siteRoleId" ) )
            {
                m_siteRolesFromDB = m_siteRoleDao.getServerAdminAndAllSiteRoles();
                if( s.asc )
                {
                    Collections.sort(m_siteRolesFromDB, (sr1, sr2) -> sr1.getDisplayName().compareTo(sr2.getDisplayName()));
                }
                else
                {
                    Collections.sort(m_siteRolesFromDB, (sr1, sr2) -> sr2.getDisplayName().compareTo(sr1.getDisplayName()));
                }
            }
            else if( s.field.equals( "domainName" ) || s.field.equals( "domainId" ) )
            {
                m_domainsFromDB = m_domainDao.getAllDomains();
                if( s.asc )
                {
                    m_domainsFromDB.sort( (d1, d2) -> d1.getName().compareTo( d2.getName() ) );
                }
                else
                {
                    m_domainsFromDB.sort( (d1, d2) -> d2.getName().compareTo( d1.getName() ) );
                }
            }
            else if( s.field.equals( "lastSignIn" ) )
            {
                FilterClause.Operator isNull = FilterClause.Operator.IS_NULL;
                FilterClause.Operator isNotNull = FilterClause.Operator.NOT_NULL;
                if( s.asc )
                {
                    if( !s.value.equals( "null" ) )
                    {
                        m_lastSignOperator.add( isNotNull );
                    }
                    m_lastSignOperator.add( isNull );
                }
                else
                {
                    if( s.value.equals( "null" ) || s.value.equals( "0" ) )
                    {
                        m_lastSignOperator.add( isNull );
                    }
                    m_lastSignOperator.add( isNotNull );
                }
            }
        }
    }

    /**
     * Stores each cursor's value as its keyset currentValue; site role and domain cursors are
     * translated to a database id and a list position.
     */
    private void initializeStartIds()
    {
        // You need to initialize the last site-unique Id
        // for the unique field
        for (LastEntityCursor s : pagingParams.lastEntityCursor )
        {
            if( s.field.equals( "siteRole" ) || s.field.equals( "siteRoleId" ) )
            {
                initializeSiteRoleStartIds(s);
            }
            else if( s.field.equals( "domainName" ) || s.field.equals( "domainId" ) )
            {
                initializeDomainStartIds(s);
            }
            else if( s.field.equals( "lastSignIn" ) )
            {
                // A space-separated date-time becomes T-separated and gets a trailing Z if it
                // lacks one; the value must be non-empty for the last-character check.
                String correctlyFormattedDate = s.value.replace( " ", "T" );
                if( correctlyFormattedDate.charAt( correctlyFormattedDate.length() - 1 ) != 'Z' )
                {
                    correctlyFormattedDate = correctlyFormattedDate + "Z";
                }
                m_keysetFieldLinks.get( s.field ).currentValue = correctlyFormattedDate;
            }
            else
            {
                m_keysetFieldLinks.get( s.field ).currentValue = s.value;
            }
        }
    }

    private void initializeSiteRoleStartIds( LastEntityCursor s )
    {
        // Do a search for a site role whose
        // display name is the one that
        // was last retrieved. This will
        // be our boundary.
        if( s.field.equals( "siteRole" ) )
        {
            // "0" means start: the first role of the sorted list is the boundary and the index
            // stays 0.
            if (s.value.equals( "0" ))
            {
                m_keysetFieldLinks.get( s.field ).currentValue = String.valueOf( m_siteRolesFromDB.get( 0 ).getId() );
            }
            else
            {
                com.elverel.domain.user.SiteRole sr = com.elverel.domain.user.SiteRole.fromString( s.value );
                if( sr != null )
                {
                    // if has been fromString'ed correctly, then this is an old pagination link
                    // can use the old school way of filter.
                    m_keysetFieldLinks.get( s.field ).currentValue = String.valueOf( sr.getId() );
                    // Records the list position of that role so iterateSpecialCaseIds continues
                    // from the next one; if no id matches, the index keeps its earlier value.
                    for (int i = 0; i < m_siteRolesFromDB.size(); i++)
                    {
                        if( m_siteRolesFromDB.get( i ).getId().equals( sr.getId() ) )
                        {
                            m_currentSiteRoleFromDBIndex = i;
                        }
                    }
                }
                else
                {
                    // Otherwise the value is taken as a display name; the loop does not stop at a
                    // match, so among duplicate display names the last one wins.
                    for (int i = 0; i < m_siteRolesFromDB.size(); i++)
                    {
                        if( m_siteRolesFromDB.get( i ).getDisplayName().equals( s.value ) )
                        {
                            m_currentSiteRoleFromDBIndex = i;
                            m_keysetFieldLinks.get( s.field ).currentValue = String.valueOf( m_siteRolesFromDB.get( i ).getId() );
                        }
                    }
                }
            }
        }
        else if( s.field.equals( "siteRoleId" ) )
        {
           // Integer.valueOf throws NumberFormatException on a non-numeric value; with no matching
           // id, currentValue keeps its previous value, "0" by default.
           for (int i = 0; i < m_siteRolesFromDB.size(); i++)
           {
               if( m_siteRolesFromDB.get( i ).getId().equals( Integer.valueOf( s.value ) ) )
               {
                   m_currentSiteRoleFromDBIndex = i;
                   m_keysetFieldLinks.get( s.field ).currentValue = String.valueOf( m_siteRolesFromDB.get( i ).getId() );
               }
           }
        }
    }

    private void initializeDomainStartIds( LastEntityCursor s )
    {
        // Do a search for a domain whose
        // name is the one that
        // was last retrieved. This will
        // be our boundary.
        if( s.field.equals( "domainName" ) )
        {
            // "0" starts from the first domain of the sorted list, leaving the index at 0.
            if (s.value.equals( "0" ))
            {
                m_keysetFieldLinks.get( s.field ).currentValue = String.valueOf( m_domainsFromDB.get( 0 ).getId() );
            }
            else
            {
                // The loop does not stop at a match, so among duplicate names the last one sets
                // the index and id.
                for (int i = 0; i < m_domainsFromDB.size(); i++)
                {
                    if( m_domainsFromDB.get( i ).getName().equals( s.value ) )
                    {
                        m_currentDomainFromDBIndex = i;
                        m_keysetFieldLinks.get( s.field ).currentValue = String.valueOf( m_domainsFromDB.get( i ).getId() );
                    }
                }
            }
        }
        else if( s.field.equals( "domainId" ) )
        {
            // As with domainName, "0" starts at the first domain.
            if (s.value.equals( "0" ))
            {
                m_keysetFieldLinks.get( s.field ).currentValue = String.valueOf( m_domainsFromDB.get( 0 ).getId() );
            }
            else
            {
                for (int i = 0; i < m_domainsFromDB.size(); i++)
                {
                    if( m_domainsFromDB.get( i ).getId().equals( Integer.valueOf( s.value ) ) )
                    {
                        m_currentDomainFromDBIndex = i;
                        m_keysetFieldLinks.get( s.field ).currentValue = String.valueOf( m_domainsFromDB.get( i ).getId() );
                    }
                }
            }
        }
    }

    /**
     * Clears and rebuilds both lists from the current keyset values, so iterateSpecialCaseIds can
     * call it again after changing them.
     */
    private void constructWheresAndSorts()
    {
        m_wheres.clear();
        m_sorts.clear();
        KeysetFields keysetInfo, keysetComplementary;
        for (LastEntityCursor s : pagingParams.lastEntityCursor)
        {
            // All the sortables listed here that don't have a field called "id" need to be set up
            // For example, lastSignIn is populated by "id" which itself is unique
            // But the way paging works, it is searching like (lastSignIn > newLastSignIn) AND (id > newId)
            // Same rule applies for suId
            // username is special because username has BOTH "id" and "username" field in lastEntityCursors
            // Username only needs to be constructed as a search param if it is the Only LEC field
            // Otherwise, "id" is the filter because both "id" and "username" get incremented as paging occurs
            if( !s.field.equals( "id" ) && !s.field.equals( "suId" ) )
            {
                if( !s.field.equals( "username" ) || pagingParams.lastEntityCursor.size() <= 1)
                {
                    keysetInfo = m_keysetFieldLinks.get( s.field );
                    // complementaryUnique is null for site role and username, giving a null
                    // keysetComplementary; constructWheres only dereferences it for lastSignIn or
                    // needsKeySet entries, which all have a tie-breaker.
                    keysetComplementary = m_keysetFieldLinks.get( keysetInfo.complementaryUnique );

                    constructWheres( s, keysetInfo, keysetComplementary );
                    constructSorts( s, keysetInfo );
                }
            }
        }
    }

    private void constructWheres( LastEntityCursor s, KeysetFields keysetInfo, KeysetFields keysetComplementary )
    {
        // Rewrites user siteRole filters to siteRoleId before any where is built, so
        // validateWheres can compare them with the generated siteRoleId clause.
        convertSiteRoleFilter();

        // Sometimes the user puts specific wheres on the primary fields themselves
        // so ignore what the conventional keyset paging does for sorting on those particular fields.
        if( keysetInfo.explicitWhereOnPrimary )
        {
            m_wheres.add( new FilterClause( keysetInfo.primarySort, FilterClause.Operator.EQUALS, keysetInfo.currentValue ) );
        }

        FilterClause.Operator op;
        // Ascending pages forward with GREATER_THAN, descending with LESS_THAN; the same operator
        // is used for the row comparison and for every additional where.
        if( s.asc )
        {
            op = FilterClause.Operator.GREATER_THAN;
        }
        else
        {
            op = FilterClause.Operator.LESS_THAN;
        }

        if( s.field.equals( "lastSignIn" ) )
        {
            // Restricts the page to the active null or non-null group; this clause carries no
            // value.
            m_wheres.add( new FilterClause( keysetInfo.primarySort, m_lastSignOperator.get(m_currentLastSignOperatorIndex) ) );
            // When there is no usable lastSignIn or id boundary, username alone moves the page
            // forward, but only once a username cursor value exists.
            if( ( s.value.equals( "0" ) || s.value.equals( "null" ) || keysetComplementary.currentValue.equals( "0" ) ) && !m_keysetFieldLinks.get( "username" ).currentValue.equals( "0" ) )
            {
                m_wheres.add( new FilterClause( "username", op, m_keysetFieldLinks.get( "username" ).currentValue ) );
            }
        }

        // Example: displayName ascending with value Ann and username cursor ann1 gives
        // (displayName, username) > (Ann, ann1). For domains the compared value is the domain id
        // held in currentValue, not the name in s.value.
        if(keysetInfo.needsKeySet && !s.value.equals( "0" ) && !s.value.equals( "null" ) && !keysetComplementary.currentValue.equals( "0" ) )
        {
            ArrayList<String> left = new ArrayList<String>();
            left.add(keysetInfo.primarySort);
            left.add(keysetInfo.complementaryUnique);
            ArrayList<String> right = new ArrayList<String>();
            right.add(keysetInfo.currentValue);
            right.add(keysetComplementary.currentValue);
            m_wheres.add( new FilterClause( left, op, right ) );
        }

        // Make sure that no additional wheres are for fields that are currently finished
        for( String additionalWhere : keysetInfo.additionalWheres )
        {
            // Entries still at "0" have no boundary yet, so no where is added for them.
            KeysetFields additionalKeySetInfo = m_keysetFieldLinks.get( additionalWhere );
            if( additionalKeySetInfo.currentValue.equals( "0" ) )
            {
                continue;
            }
            m_wheres.add( new FilterClause( additionalKeySetInfo.primarySort, op, additionalKeySetInfo.currentValue) );
        }
    }

    /**
     * Sort order is primary field, then additional sorts, then tie-breaker, all in the cursor
     * direction; for lastSignIn that is lastSignIn, username, id.
     */
    private void constructSorts( LastEntityCursor s, KeysetFields keysetInfo )
    {
        m_sorts.add( new SortOrderClause( keysetInfo.primarySort, s.asc ) );
        for( String additionalSort : keysetInfo.additionalSorts )
        {
            m_sorts.add( new SortOrderClause( additionalSort, s.asc ) );
        }
        if( keysetInfo.complementaryUnique != null)
        {
            m_sorts.add( new SortOrderClause( keysetInfo.complementaryUnique, s.asc ) );
        }
    }

    public PagingParamsWithFields getPagingParams()
    {
        return pagingParams;
    }

    /**
     * Drops generated wheres that duplicate a user filter on every call, so the returned list can
     * be shorter than the one built during construction.
     */
    public ArrayList<FilterClause> getWheres()
    {
        validateWheres();
        return m_wheres;
    }

    public ArrayList<SortOrderClause> getSorts()
    {
        return m_sorts;
    }

    // In order for the paging params to be valid, one of the special case things must be working
    // or else the query will not use the created paging params
    public boolean iterateSpecialCaseIds()
    {
        // Moves each special cursor to its next group: the next site role or domain in the sorted
        // list, or the next lastSignIn null/non-null filter. Tie-breaker and additional-where
        // values are reset to "0" so the new group is read from its start, then the clauses are
        // rebuilt. Returns false when there is no next group, when no cursor is special, or when
        // validateWheres drops a clause.
        boolean sortingOnSpecialCase = false;
        try
        {
        for (LastEntityCursor s : pagingParams.lastEntityCursor )
        {
            if( s.field.equals( "siteRole" ) || s.field.equals( "siteRoleId" ) )
            {
                sortingOnSpecialCase = true;
                m_currentSiteRoleFromDBIndex++;
                // Going past the last role or domain throws IndexOutOfBoundsException, which the
                // catch below turns into false.
                m_keysetFieldLinks.get( s.field ).currentValue = String.valueOf( m_siteRolesFromDB.get( m_currentSiteRoleFromDBIndex ).getId() );
            }
            else if( s.field.equals( "domainName" ) || s.field.equals( "domainId" ) )
            {
                sortingOnSpecialCase = true;
                m_currentDomainFromDBIndex++;
                m_keysetFieldLinks.get( s.field ).currentValue = String.valueOf( m_domainsFromDB.get( m_currentDomainFromDBIndex ).getId() );
            }
            else if( s.field.equals( "lastSignIn" ) )
            {
                sortingOnSpecialCase = true;
                m_currentLastSignOperatorIndex++;
                // you know you aren't on a special case if this fails
                if( m_currentLastSignOperatorIndex >= m_lastSignOperator.size() )
                {
                    return false;
                }
                // The tie-breaker id is reset below as well, which keeps the row comparison out of
                // the next group's wheres.
                m_keysetFieldLinks.get( s.field ).currentValue = "0";
            }

            // The flag is not reset per cursor, so once a special cursor is seen, later cursors in
            // the loop also get their links reset.
            if( sortingOnSpecialCase )
            {
                KeysetFields keysetInfo = m_keysetFieldLinks.get( s.field );
                // Set values for both the explicit wheres and the complemntary keyset field to 0
                if( keysetInfo.complementaryUnique != null )
                {
                    m_keysetFieldLinks.get( keysetInfo.complementaryUnique ).currentValue = "0";
                }
                for( String additionalWhere : keysetInfo.additionalWheres )
                {
                    m_keysetFieldLinks.get( additionalWhere ).currentValue = "0";
                }
            }
        }
        }
        catch( IndexOutOfBoundsException ex )
        {
             return false;
        }
        constructWheresAndSorts();
        return sortingOnSpecialCase && validateWheres();
    }

    // Sometimes the wheres are the identical to those in the filter so you should skip over them
    private boolean validateWheres()
    {
        // Later user filters on the same field overwrite earlier ones in this map, so only the
        // last operator per field is compared. Example: a user filter siteRoleId EQUALS matches
        // the generated siteRoleId EQUALS clause, which is removed, and false is returned; i--
        // keeps the loop from skipping the element that shifts into the removed slot.
        boolean validWhere = true;
        Map<String, FilterClause.Operator> userFilters = new HashMap<>();
        for( FilterClause filterClause : m_filterParams.clauses )
        {
            userFilters.put( filterClause.fieldShortName, filterClause.operator );
        }
        String fieldName;
        for( int i = 0; i < m_wheres.size(); i++ )
        {
            fieldName = m_wheres.get( i ).fieldShortName;
            if(userFilters.containsKey( fieldName ) && userFilters.get( fieldName ).equals( m_wheres.get( i ).operator ))
            {
                m_wheres.remove( i-- );
                validWhere = false;
            }
        }
        return validWhere;
    }

    private void convertSiteRoleFilter()
    {

        // Loads the roles here only when no site role cursor did so; a list loaded here is left
        // unsorted.
        if( m_siteRolesFromDB == null )
        {
            m_siteRolesFromDB = m_siteRoleDao.getServerAdminAndAllSiteRoles();
        }
        // Edits m_filterParams.clauses in place, so the FilterParams object passed to the
        // constructor carries the rewrite afterwards.
        for( int i = 0; i < m_filterParams.clauses.size(); i++ )
        {
            FilterClause filterClause = m_filterParams.clauses.get( i );

            if( filterClause.fieldShortName != null && filterClause.fieldShortName.equals( "siteRole" ) )
            {
                if( filterClause.value != null )
                {
                    // A single value is replaced only when its id matches a loaded role; ==
                    // compares after unboxing getId().
                    int siteRoleId = getSiteRoleId( filterClause.value );
                    for( int j = 0; j < m_siteRolesFromDB.size(); j++ )
                    {
                        if( m_siteRolesFromDB.get( j ).getId() == siteRoleId )
                        {
                            m_filterParams.clauses.set( i, new FilterClause( "siteRoleId", filterClause.operator, String.valueOf( siteRoleId ) ) );
                        }
                    }
                }
                else if( filterClause.values != null )
                {
                    // A list of values is converted without checking the ids against the loaded
                    // roles.
                    List<String> siteRoleIds = new ArrayList<>();
                    for( String value : filterClause.values )
                    {
                        siteRoleIds.add( String.valueOf( getSiteRoleId( value ) ) );
                    }
                    m_filterParams.clauses.set( i, new FilterClause( "siteRoleId", filterClause.operator, siteRoleIds ) );
                }
            }
        }
    }

    /**
     * The server administrator identifier maps to SERVER_ADMINISTRATOR_ID; any other name must be
     * one that SiteRole.fromString recognizes.
     */
    private int getSiteRoleId( String siteRoleName )
    {
        int siteRoleId = siteRoleName.equals( com.elverel.domain.user.SiteRole.getServerAdministratorStrIdentifier() ) ? com.elverel.domain.user.SiteRole.SERVER_ADMINISTRATOR_ID :  com.elverel.domain.user.SiteRole.fromString( siteRoleName ).getId();

        return siteRoleId;
    }
}
