/*
 * Builds the SQL selection used to search requests by text across up to four columns: request id,
 * subject, requester and priority. The singleton loads which columns are enabled from the
 * selection saved on AppDelegate. setSearchFilters rebuilds the selection from new choices and
 * passes it to sdpUtil. getSelectionArguments makes one argument per filterCount, which the other
 * methods set to the number of enabled columns.
 */
package com.calvodex.scp.util;

import com.calvodex.scp.R;

public enum  RequestSearchFilters {
    INSTANCE;

    AppDelegate appDelegate = AppDelegate.delegate;
    SCPUtil sdpUtil = SCPUtil.INSTANCE;

    private int filterCount = 4;
    private StringBuilder selectionString;

    private boolean filterRequestId;
    private boolean filterSubject;
    private boolean filterRequester;
    private boolean filterPriority;

    private String orQuery = " OR ";
    private String likeQuery = " like ? ";


    RequestSearchFilters() {
        loadFilterDetails();
    }

    public void loadFilterDetails() {

        selectionString = new StringBuilder();
        String selection = appDelegate.selectionString;
        // With no saved selection, all four columns are enabled and the default string from
        // resources is used and handed to sdpUtil. filterCount is set to 4 without inspecting that
        // string.
        if (selection == null) {
            setFilterAttributes(true, true, true, true);
            filterCount = 4;
            selection = appDelegate.getString(R.string.default_search_selection_string);
            sdpUtil.setSearchFilters(selection);
        } else {
            setFilterAttributes(selection);
        }

        selectionString.append(selection);
    }

    private void setFilterAttributes(boolean requestId, boolean subject, boolean requester, boolean priority) {
        filterRequestId = requestId;
        filterSubject = subject;
        filterRequester = requester;
        filterPriority = priority;
    }

    /**
     * Derives the flags by substring search. A saved string of "SUBJECT like ?  OR PRIORITY like ?
     * " enables subject and priority, and getValue raises filterCount to 2.
     */
    private void setFilterAttributes(String selection) {

        filterCount = 0;

        filterRequestId = getValue(selection, "WORKORDERID");
        filterSubject = getValue(selection, "SUBJECT");
        filterRequester = getValue(selection, "REQUESTER");
        filterPriority = getValue(selection, "PRIORITY");

    }

    private boolean getValue(String selection, String subString) {
        boolean isChecked;
        if (selection.contains(subString)) {
            isChecked = true;
            filterCount++;
        } else {
            isChecked = false;
        }
        return isChecked;
    }

    /**
     * For example, choosing subject and priority only gives "SUBJECT like ? " followed by " OR
     * PRIORITY like ? ", and filterCount ends at 2. With no column chosen the selection is empty
     * and the count is 0.
     */
    private void constructSelectionString() {

        StringBuilder tempSelectionString = new StringBuilder();
        filterCount = 0;

        try {
            if (filterRequestId) {
                tempSelectionString.append(constructQuery(filterCount++, "WORKORDERID"));
            }
            if (filterSubject) {
                tempSelectionString.append(constructQuery(filterCount++, "SUBJECT"));
            }
            if (filterRequester) {
                tempSelectionString.append(constructQuery(filterCount++, "REQUESTER"));
            }
            if (filterPriority) {
                tempSelectionString.append(constructQuery(filterCount++, "PRIORITY"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        selectionString = tempSelectionString;
    }

    private String constructQuery(int index, String column) {
        if (index > 0) {
            return orQuery + column + likeQuery;
        }

        return column + likeQuery;
    }

    public String getSelectionString() {
        return selectionString.toString();
    }

    /**
     * Wraps the constraint in % for a contains match. For example, "abc" yields two copies of
     * "%abc%" when filterCount is 2, and a count of 0 gives an empty array.
     */
    public String[] getSelectionArguments(CharSequence constraint) {
        String[] selectionArgs = new String[filterCount];
        for (int i = 0; i < filterCount; i++) {
            selectionArgs[i] = "%" + constraint + "%";
        }
        return selectionArgs;
    }

    public boolean getFilterRequestId() {
        return filterRequestId;
    }

    public boolean getFilterSubject() {
        return filterSubject;
    }

    public boolean getFilterRequester() {
        return filterRequester;
    }

    public boolean getFilterPriority() {
        return filterPriority;
    }

    public void setSearchFilters(boolean requestId, boolean subject, boolean requester, boolean priority) {
        setFilterAttributes(requestId, subject, requester, priority);
        constructSelectionString();
        sdpUtil.setSearchFilters(selectionString.toString());
    }
}
