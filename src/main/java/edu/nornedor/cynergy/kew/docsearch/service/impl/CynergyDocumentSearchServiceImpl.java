/*
 * Looks up a user's saved document search by name, adding the named-search key prefix unless the
 * name already carries that prefix or names the held last search.
 */
package edu.nornedor.cynergy.kew.docsearch.service.impl;

import org.kuali.rice.kew.api.document.search.DocumentSearchCriteria;
import org.kuali.rice.kew.docsearch.service.impl.DocumentSearchServiceImpl;

public class CynergyDocumentSearchServiceImpl extends DocumentSearchServiceImpl {

    private static final String NAMED_SEARCH_ORDER_BASE = "DocSearch.NamedSearch.";
    private static final String LAST_SEARCH_BASE_NAME = "DocSearch.LastSearch.Holding";

    @Override
    public DocumentSearchCriteria getNamedSearchCriteria(String principalId, String searchName) {
        // For example, "open items" becomes "DocSearch.NamedSearch.open items", while
        // "DocSearch.LastSearch.Holding1" passes unchanged.
        searchName =
                (searchName.startsWith(NAMED_SEARCH_ORDER_BASE) || searchName.startsWith(LAST_SEARCH_BASE_NAME)) ?
                        searchName : NAMED_SEARCH_ORDER_BASE + searchName;

        return getSavedSearchCriteria(principalId, searchName);

    }
}
