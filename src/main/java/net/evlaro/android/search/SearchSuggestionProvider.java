/*
 * Keeps recent search queries for suggestions under this authority, recording the query text only.
 */
package net.evlaro.android.search;

import android.content.SearchRecentSuggestionsProvider;

public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {
    public SearchSuggestionProvider() {
        setupSuggestions("net.evlaro.android.search.SearchSuggestionProvider", DATABASE_MODE_QUERIES);
    }
}
