package com.calvodex.scp.util;

/**
 * Intent extra keys, request and result codes, and HTTP verb names. Bundle keys are
 * case-sensitive, so values that differ only in case, like "current_businessUnit_name" and
 * "current_businessunit_name", are separate keys. Change a value only together with every reader
 * and writer of that key. Int codes from 1000 upward are compared against each other in activity
 * results, so a new code must not reuse an existing number.
 */
public class IntentKeys {

    /**
     * Verb strings are upper case and sent as they stand.
     */
    public static final String PUT_REQUEST = "PUT";
    public static final String POST_REQUEST = "POST";
    public static final String GET_REQUEST = "GET";
    public static final String DELETE_REQUEST = "DELETE";

    /**
     * Values for the key QUICK_ACTION
     */
    public static final String QUICK_ACTION = "quickaction";
    /**
     * Extra key, next to QUICK_ACTION.
     */
    public static final String PLANTYPE = "plantype";
    /**
     * The constant named ID stores under "file_id", so readers must use this constant, not the
     * literal "id".
     */
    public static final String ID = "file_id";


    /**
     * camelCase value, unlike most snake_case keys here.
     */
    public static final String ADDITIONALCOSTLIST = "additionalCostList";
    /**
     * Extra key "done_or_cancel".
     */
    public static final String DONEORCANCEL="done_or_cancel";

    /**
     * Values for the key IS_DISPLAY
     */
    public static final String IS_DISPLAY = "is_display";

    /**
     * Values for the key IS_ADDED
     */
    public static final String IS_ADDED = "is_added";

    /**
     * Values for the key IS_AFTER_DELETE
     */
    public static final String IS_AFTER_DELETE = "is_after_delete";

    /**
     * Values for the key IS_FORWARD
     */
    public static final String IS_FORWARD = "is_forward";

    /**
     * Values for the key MULTIPLE
     */
    public static final String MULTIPLE = "multiple";

    /**
     * Values for the key LOGOUT
     */
    public static final String LOGOUT = "logout";

    /**
     * Values for the key STATUS
     */
    public static final String STATUS = "status";

    /**
     * Values for the key RESULT
     */
    public static final String RESULT = "result";

    /**
     * Values for the key WORKERORDERID_LIST
     */
    public static final String WORKERORDERID_LIST = "workerorderid_list";

    /**
     * Values for the key DOMAIN_NAME
     */
    public static final String DOMAIN_NAME = "domain_name";


    /**
     * Values for the key REQUESTER_DETAIL
     */
    public static final String REQUESTER_DETAIL = "requester_detail";

    /**
     * Values for the key REQUESTER_SITE
     */
    public static final String REQUESTER_SITE = "requester_site";

    /**
     * Values for the key REQUESTER_EMAIL
     */
    public static final String REQUESTER_EMAIL = "requester_email";

    /**
     * Values for the key VIEW_EMPTY
     */
    public static final String VIEW_EMPTY = "empty_view";

    /**
     * Values for the key TIME_FORMAT
     */
    public static final String TIME_FORMAT = "time_format";
    /**
     * Values for the key CONTRACT_STATUS
     */
    public static final String CONTRACT_STATUS = "contract_status";

    /**
     * Values for the key CONTRACT_DETAIL
     */
    public static final String CONTRACT_DETAIL = "contract_detail";

    /**
     * Values for the key ACCOUNT_DETAIL
     */
    public static final String ACCOUNT_DETAIL = "account_detail";


    /**
     * Values for the key MARKASBILLABLE
     */
    public static final String MARKASBILLABLE = "isBillable";

    /**
     * camelCase key. Match its case exactly when reading.
     */
    public static final String IS_ALLOWED_TO_EDIT_TOTALCOST = "isAllowedToEditTotalCost";
    /**
     * Values for the key CURRENT_ACCOUNT_ID
     */
    public static final String CURRENT_ACCOUNT_ID = "current_account_id";

    /**
     * The value mixes case ("name_Id"), so do not retype it by hand.
     */
    public static final String CURRENT_ACCOUNT_NAMEANDID = "current_account_name_Id";
    /**
     * Values for the key CURRENT_ACCOUNT_IDS
     */
    public static final String CURRENT_ACCOUNT_IDS = "current_account_ids";

    /**
     * Values for the key CURRENT_POSITION
     */
    public static final String CURRENT_POSITION = "current_position";

    /**
     * Values for the key CONTRACT_ACCOUNT_NAMES
     */
    public static final String CONTRACT_ACCOUNT_NAMES = "contract_account_names";

    /**
     * Values for the key CURRENT_ACCOUNT_NAME
     */
    public static final String CURRENT_ACCOUNT_NAME = "current_businessUnit_name";

    /**
     * Values for the key CURRENT_ACCOUNT_NAMES
     */
    public static final String CURRENT_ACCOUNT_NAMES = "current_account_names";

    /**
     * Values for the key CURRENT_BUSINESSUNIT_NAME
     */
    public static final String CURRENT_BUSINESSUNIT_NAME = "current_businessunit_name";

    /**
     * Values for the key CURRENT_BUSINESSUNIT_NAMES
     */
    public static final String CURRENT_BUSINESSUNIT_NAMES = "current_businessunit_names";

    /**
     * Values for the key SHOWING_SEARCH_DROPDOWN
     */
    public static final String SHOWING_SEARCH_DROPDOWN = "Showing Search Dropdown";

    /**
     * Values for the key CONVERSATION_TYPE
     */
    public static final String CONVERSATION_TYPE = "conversation_type";

    /**
     * Values for the key CONVERSATION_DETAILS
     */
    public static final String CONVERSATION_DETAILS = "conversation_details";

    /**
     * Values for the key CONVERSATION_TIME
     */
    public static final String CONVERSATION_TIME = "conversation_time";

    /**
     * Values for the key WORKLOG_POSITION
     */
    public static final String WORKLOG_POSITION = "worklog_position";

    /**
     * Values for the key DELETE_WORKLOG
     */
    public static final String DELETE_WORKLOG = "delete_worklog";

    /**
     * Values for the key ISADDWORKLOG
     */
    public static final String ISADDWORKLOG = "is_add_worklog";

    /**
     * The value is upper case and equals the constant's name.
     */
    public static final String CONVERSATION_ARRAYLIST = "CONVERSATION_ARRAYLIST";

    /**
     * Values for the key WORKLOG_DETAIL
     */
    public static final String WORKLOG_DETAIL = "worklog_detail";
    /**
     * Values for the key WORKLOG_COST_DETAILS
     */
    public static final String WORKLOG_COST_DETAILS = "worklog_cost_details";
    /**
     * Worklog extras: list, hours, minutes, and the three charge amounts.
     */
    public static final String WORKLOG_LIST = "worklog_list";
    public static final String WORK_HOURS = "work_hours";
    public static final String WORK_MINS = "work_mins";
    public static final String TECH_CHARGE = "tech_charge";
    public static final String OTHER_CHARGES = "other_charges";
    public static final String TOTAL_CHARGES = "total_charges";


    /**
     * Values for the key DESCRIPTION
     */
    public static final String DESCRIPTION = "description";

    /**
     * Values for the key RESULT_DETAIL
     */
    public static final String RESULT_DETAIL = "result_detail";

    /**
     * Values for the key CONVERSATION_ID
     */
    public static final String CONVERSATION_ID = "conversation_id";

    /**
     * Values for the key WORKLOG_ID
     */
    public static final String WORKLOG_ID = "worklog_id";

    /**
     * Values for the key NOTES_DETAIL
     */
    public static final String NOTES_DETAIL = "notes_detail";

    /**
     * Values for the key GROUP_NAME
     */
    public static final String GROUP_NAME = "group_name";
    /**
     * Values for the key TECHNICIAN_NAME
     */
    public static final String TECHNICIAN_NAME = "technician_name";
    /**
     * Values for the key TECHNICIAN_COST_PER_HOUR
     */
    public static final String TECHNICIAN_COST_PER_HOUR = "technician_cost_per_hour";

    /**
     * Values for the key CURRENCYSYMBOL
     */
    public static final String CURRENCYSYMBOL = "currencySymbol";

    /**
     * Result code paired with REQ_TOTAL_CHARGE (1012).
     */
    public static final  int  RES_TOTAL_CHARGE=1013;

    /**
     * Value 1000, not Activity.RESULT_OK (-1), so compare results against this constant, not the
     * platform one.
     */
    public static final int RESULT_OK = 1000;

    /**
     * Extra key for the note returned after adding.
     */
    public static final String ADDED_NOTE = "added_note";


    /**
     * Values for the key WORKLOG_ITEM
     */
    public static final String WORKLOG_ITEM = "worklog_item";

    /**
     * Values for the key HOUR_INDEX
     */
    public static final int HOUR_INDEX = 0;

    /**
     * Values for the key MIN_INDEX
     */
    public static final int MIN_INDEX = 1;

    /**
     * Values for the key REQ_ADD_NOTE
     */
    public static final int REQ_ADD_NOTE = 1001;

    /**
     * Request code whose reply is RES_TOTAL_CHARGE (1013).
     */
    public static final int REQ_TOTAL_CHARGE = 1012;

    /**
     * 1020 sits in the same range as the request codes but is distinct from REQ_ADD_NOTE (1001).
     */
    public static final int ADD_NOTE = 1020;


    /**
     * Values for the key RES_ADD_NOTE_OK
     */
    public static final int RES_ADD_NOTE_OK = 1002;

    /**
     * Values for the key RES_ADD_NOTE_FAIL
     */
    public static final int RES_ADD_NOTE_FAIL = 1003;

    /**
     * Values for the key REQ_EDIT_NOTE
     */
    public static final int REQ_EDIT_NOTE = 1004;

    /**
     * Values for the key REQ_REQUESTER_NAME
     */
    public static final int REQ_REQUESTER_NAME = 1005;

    /**
     * Values for the key RES_REQUESTER_NAME
     */
    public static final int RES_REQUESTER_NAME = 1006;

    /**
     * Values for the key REQ_EDIT_WORKLOG
     */
    public static final int REQ_EDIT_WORKLOG = 1007;

    /**
     * Values for the key REQ_ADD_WORKLOG
     */
    public static final int REQ_ADD_WORKLOG = 1008;

    /**
     * Values for the key REQ_ASSIGN_TECH
     */
    public static final int REQ_ASSIGN_TECH = 1009;

    /**
     * Values for the key REQ_DRAG_DROP
     */
    public static final int REQ_DRAG_DROP = 1010;

    /**
     * Values for the key RES_DRAG_DROP
     */
    public static final int RES_DRAG_DROP = 1011;

    /**
     * Values for the key DRAG_DROP_DETAIL
     */
    public static final String DRAG_DROP_DETAIL = "drag_drop_detail";


    /**
     * Values for the key REQ_ADDITIONAL_COST_NAME
     */
    public static final int REQ_ADDITIONAL_COST_NAME = 1018;

    /**
     * Values for the key RES_ADDITIONAL_COST_NAME
     */
    public static final int RES_ADDITIONAL_COST_NAME = 1019;

    /**
     * Values for the key RES_ASSIGN_REQUESTS
     */
    public static final int RES_ASSIGN_REQUESTS = 1017;

    /**
     * Values for the key WORKER_ID
     */
    public static final String WORKER_ID = "workerOrderId";

    /**
     * Values for the key WORKLOGID
     */
    public static final String WORKLOGID = "WORKLOGID";

    /**
     * Values for the key SAML_URL
     */
    public static final String SAML_URL = "saml_url";

    /**
     * Values for the key FILE_NAME
     */
    public static final String FILE_NAME = "file_name";


    /**
     * Values for the key POSITION
     */
    public static final String POSITION = "POSITION";

    /**
     * Values for the key SEARCH_TEXT
     */
    public static final String SEARCH_TEXT = "search_text";

    /**
     * Values for the key DELETEADDITIONALCOSTLIST
     */
    public static final String DELETEADDITIONALCOSTLIST ="deleteAdditionalCostList";

    /**
     * Values for the key ISADDADDITIONALCOST
     */
    public static final String ISADDADDITIONALCOST ="isAddAdditionalCost";

    /**
     * Values for the key ISEDITADDITIONALCOST
     */
    public static final String ISEDITADDITIONALCOST ="isEditAdditionalCost";

    /**
     * Values for the key SELECTED_IDS
     */
    public static final String SELECTED_IDS = "selected_workerOrderIds";

    /**
     * Values for the key REQ_REQUESTVIEW
     */
    public static final int REQ_REQUESTVIEW = 1028;

    /**
     * Values for the key RES_REQUESTVIEW
     */
    public static final int RES_REQUESTVIEW = 1029;


    /**
     * Values for the key AD_LOGIN_SUPPORT_VERSION
     */
    public static final int AD_LOGIN_SUPPORT_VERSION = 8105;


}
