/*
 * Column names for the suggestion cursor that AnthologiesProvider fills. Most are SearchManager
 * suggestion columns, plus one custom production-year column. QUERY_COLLUMNS fixes the order that
 * every row array must follow.
 */
package tv.getsee.mobile.tv.searchable;

import android.app.SearchManager;

/**
 * Columns of the search suggestions cursor.
 */
public interface Suggestions {
    String KEY_ID = SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID;
    String KEY_NAME = SearchManager.SUGGEST_COLUMN_TEXT_1;
    String KEY_DESCRIPTION = SearchManager.SUGGEST_COLUMN_TEXT_2;
    String KEY_COLUMN_DURATION = SearchManager.SUGGEST_COLUMN_DURATION;
    String KEY_ICON = SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE;
    String KEY_PRODUCTION_YEAR = "suggest_production_year";
    String KEY_DATA_TYPE = SearchManager.SUGGEST_COLUMN_CONTENT_TYPE;

    String[] QUERY_COLLUMNS = new String[]{
            KEY_ID,
            KEY_NAME,
            KEY_DESCRIPTION,
            KEY_ICON,
            KEY_DATA_TYPE,
            KEY_PRODUCTION_YEAR,
            KEY_COLUMN_DURATION
    };
}
