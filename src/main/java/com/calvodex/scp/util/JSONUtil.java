/*
 * Converts between app data and the JSON and form bodies of a web API. Request builders wrap a
 * details object in two layers with getOperation(JSONObject), or join key=value pairs with "&".
 * Response parsers open the same envelope with getOperation(String), then walk result, requests
 * and request, or other nested keys, down to an array. They turn its elements into Properties,
 * JSONObject lists, text lists or maps. Most JSON keys come from string resources through ApiUtil.
 * Many parsers clear a list or map the caller passes in and refill it. Some let exceptions
 * propagate, while others print them and return whatever they had built.
 */
package com.calvodex.scp.util;

import android.text.format.DateFormat;

import com.calvodex.scp.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single-constant enum gives one shared instance. The only field it holds is the ApiUtil
 * reference, so any calling thread can use it.
 */
public enum JSONUtil {
	INSTANCE;

	/**
	 * Every resource lookup in this class goes through this reference. getBusinessUnitDetails also
	 * hands the business-unit JSON text to it for storage.
	 */
	ApiUtil apiUtil = ApiUtil.INSTANCE;

	/**
	 * The result is either the status string, when the status is not the failure value, or the raw
	 * result JSONObject. When parsing throws, the exception is printed and null is returned, so
	 * callers must tell the three cases apart.
	 */
	public Object parseBusinessUnitResult(String result) {
		Object resultObject = null;
		try {
			resultObject = getBusinessUnitDetails(result);
		} catch (Exception e) {
			handleException(e);
		}
		return resultObject;
	}

	// (((Handling MyCustomViewsAPI Method Calls))))
	public Object parseCustomViewResult(String result) {
		// There are three outcomes. On a failure status, getFilterDetails returns the result
		// object, and its message text is returned. On success, the filters array becomes a list
		// of Properties. If the filters key is absent, the null from optJSONArray matches neither
		// branch and is returned unchanged.
		Object resultObject = null;
		try {
			resultObject = getFilterDetails(result);
			// This branch is reached only on a failed status, because on success getFilterDetails
			// returns an array or null, never an object.
			if (resultObject instanceof org.json.JSONObject) {
				resultObject = ((JSONObject) resultObject )
						.optString(getString(R.string.message_api_key));
			} else if (resultObject instanceof org.json.JSONArray) {
				// A filters array holding any non-object element makes getPropertyList throw. The
				// catch below then turns the whole result into null.
				resultObject = getPropertyList((JSONArray)resultObject);
			}
		} catch (Exception e) {
			handleException(e);
			resultObject = null;
		}
		return resultObject;
	}

	/**
	 * Null input gives null rather than an empty list. Element order is kept. Every element must
	 * be a JSON object, or getJSONObject throws a JSONException, which propagates to the caller.
	 */
	public ArrayList<Properties> getPropertyList(JSONArray detailArray)
			throws Exception {
		if (detailArray == null) {
			return null;
		}
		ArrayList<Properties> list = new ArrayList<Properties>();

		int detailArrayLength = detailArray.length();
		for (int i = 0; i < detailArrayLength; i++) {
			JSONObject detailObject = detailArray.getJSONObject(i);

			list.add(getProperties(detailObject));
		}

		return list;
	}

	/**
	 * All key lookups in this class go through here, so resource keys are resolved by ApiUtil and
	 * not by this enum.
	 */
	public String getString(int id) {
		return apiUtil.getString(id);
	}

	/**
	 * This mirrors getPropertyList but keeps the original JSONObject instances. A caller who edits
	 * an element edits the parsed array as well.
	 */
	public ArrayList<JSONObject> getJsonList(JSONArray detailArray)
			throws Exception {
		if (detailArray == null) {
			return null;
		}
		ArrayList<JSONObject> list = new ArrayList<JSONObject>();

		int detailArrayLength = detailArray.length();
		for (int i = 0; i < detailArrayLength; i++) {
			JSONObject detailObject = detailArray.getJSONObject(i);

			list.add(detailObject);
		}

		return list;
	}

	/**
	 * Text that is not JSON, or that lacks the operation object, throws from getOperation. A
	 * missing Details array gives null instead.
	 */
	public JSONArray getRequestDetailArray(String result) throws Exception {
		return getOperation(result).optJSONArray(
                getString(R.string.details_caps_api_key));
	}

	/**
	 * The path is operation, then result, then the requests object, then the request array. A
	 * missing result throws because getResultObject uses getJSONObject. A missing requests object
	 * or array gives null. Most parsers below depend on this null-or-array contract.
	 */
	public JSONArray getDetailArray(String result) throws Exception {
		JSONObject resultObject = getResultObject(result);
		JSONObject requestsObject = resultObject.optJSONObject(
                getString(R.string.requests_api_key));
		return requestsObject != null ? requestsObject
				.optJSONArray(getString(R.string.request_api_key)) : null;
	}

    /**
     * The wrapper key and array key are plain literals here, not resources. The result is null
     * when the wrapper object is absent.
     */
    public JSONArray getContactArray(JSONObject resultObject) throws Exception {
        JSONObject contactsObject = resultObject.optJSONObject("contacts");
        return contactsObject != null ? contactsObject.optJSONArray("contact")
                : null;
    }

    /**
     * This works the same way as getContactArray, with the accounts and account keys.
     */
    public JSONArray getAccountArray(JSONObject resultObject) throws Exception {
        JSONObject accountsObject = resultObject.optJSONObject("accounts");
        return accountsObject != null ? accountsObject.optJSONArray("account")
                : null;
    }

	/**
	 * The key is the literal "Details" with a capital D. A missing key or a non-array value gives
	 * null.
	 */
	public JSONArray getDetailArray(JSONObject detailObject) throws Exception {
		return detailObject.optJSONArray("Details");
	}

	/**
	 * The status is compared with the failure value ignoring case. On failure, the result object
	 * is returned untouched so that a caller can read its message. Otherwise the businessUnit
	 * object's JSON text is stored in ApiUtil and the status string is returned. The return type
	 * therefore depends on the outcome. A missing result object makes the cast value null, and the
	 * status lookup then throws.
	 */
	public Object getBusinessUnitDetails(String result) throws Exception {
		JSONObject operationObject = getOperation(result);
		Object resObj = operationObject.optJSONObject(getString(R.string.result_api_key));
		String resultStatus = ((JSONObject) resObj).optString(getString(R.string.status_api_key));
		if (!resultStatus.equalsIgnoreCase(getString(R.string.failed_api_key))) {
			JSONObject businessUnitObject = ((JSONObject) resObj).optJSONObject(
                    getString(R.string.businessUnit_api_key));
			apiUtil.setBusinessUnitList(businessUnitObject.toString());
			resObj = resultStatus;
		}
		return resObj;
	}

	/**
	 * This follows the same status test as getBusinessUnitDetails. On success the filters array
	 * replaces the result object as the return value, so callers check instanceof to tell success
	 * from failure.
	 */
	public Object getFilterDetails(String result) throws Exception {
		JSONObject operationObject = getOperation(result);
		Object resObj = operationObject.optJSONObject(getString(R.string.result_api_key));
		String resultStatus = ((JSONObject) resObj).optString(getString(R.string.status_api_key));
		if (!resultStatus.equalsIgnoreCase(getString(R.string.failed_api_key))) {
			resObj = ((JSONObject) resObj).optJSONArray(getString(R.string.filters_api_key));
		}
		return resObj;
	}

    /**
     * This builds a new object holding references to the "result" object and the "Details" object,
     * renamed to lowercase "details". Android's JSONObject.put with a null value removes the key,
     * so a missing source simply leaves that key out.
     */
    public JSONObject getResultDetailObject(JSONObject detailObject)
            throws Exception {
        JSONObject resultDObject = new JSONObject();
        resultDObject.put("result",
                detailObject.optJSONObject("result"));
        resultDObject.put("details",
                detailObject.optJSONObject("Details"));
        return resultDObject;
    }

    /**
     * Unlike the object variant, "Details" is read here as an array, for responses where notes
     * come back as a list.
     */
    public JSONObject getResultNoteDetailObject(String result)
            throws Exception {
        JSONObject detailObject = getOperation(result);
        JSONObject resultDObject = new JSONObject();
        resultDObject.put("result",
                detailObject.optJSONObject("result"));
        resultDObject.put("details",
                detailObject.optJSONArray("Details"));
        return resultDObject;
    }

	/**
	 * This is the resource-keyed form of the same reshaping. The object found under
	 * details_caps_api_key is stored under details_api_key, so later code reads one key name
	 * whatever the response used.
	 */
	public JSONObject getResultDetailObject(String result) throws Exception {
		JSONObject detailObject = getOperation(result);
		JSONObject resultDObject = new JSONObject();
        resultDObject.put(getString(R.string.result_api_key), detailObject.optJSONObject(getString(R.string.result_api_key)));
        resultDObject.put(getString(R.string.details_api_key), detailObject.optJSONObject(getString(R.string.details_caps_api_key)));
		return resultDObject;
	}

    // (((Handling Add Request Method Calls))))
    public JSONObject getAddRequestsResultDetailObject(String result) throws Exception {
        // This expects the result to contain requests.request. Only element 0 of that array is
        // kept as details, and optJSONObject(0) on an empty array yields null, so the details key
        // is then left out.
        JSONObject detailObject = getOperation(result);
        JSONObject resultDObject = new JSONObject();
        JSONObject resultObject = detailObject.optJSONObject(
                getString(R.string.result_api_key));
        resultDObject.put(getString(R.string.result_api_key), resultObject);
        JSONObject requestsObject = resultObject.optJSONObject("requests");
        JSONArray jArray = requestsObject.optJSONArray("request");
        resultDObject.put(getString(R.string.details_api_key), jArray.optJSONObject(0));
        return resultDObject;
    }

	/**
	 * Keys and values are trimmed. optString turns numbers, booleans and nested objects or arrays
	 * into their text form, so nested JSON survives as a string value. A null object gives empty
	 * Properties. If two keys trim to the same text, only one value remains.
	 */
	public Properties getProperties(JSONObject requestObject) throws JSONException {
		Properties prop = new Properties();
		if (requestObject != null) {
			Iterator<?> iter = requestObject.keys();
			while (iter.hasNext()) {
				String key = (String) iter.next();
				String trimkey = key.trim();
				String trimvalue = requestObject.optString(key).trim();
				prop.setProperty(trimkey, trimvalue);
			}
		}
		return prop;
	}

    /**
     * htmlDescription is set after the copy loop, so it overrides any key of that name that came
     * from the JSON. It is only added when the object is non-null. A null object still yields
     * empty Properties.
     */
    public Properties getProperties(JSONObject requestObject, String htmldescription) throws JSONException {
        Properties prop = new Properties();
        if (requestObject != null) {
            Iterator<?> iter = requestObject.keys();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                String trimkey = key.trim();
                String trimvalue = requestObject.optString(key).trim();
                prop.setProperty(trimkey, trimvalue);
            }
            prop.setProperty("htmlDescription", htmldescription);
        }
        return prop;
    }

    /**
     * The caller's list is cleared first. Each JSON key then becomes its own single-pair
     * Properties, so a three-key object yields three list entries.
     */
    public void getAccountProperties(ArrayList<Properties> accountDetailsList, JSONObject requestObject) throws JSONException {
        accountDetailsList.clear();
        if (requestObject != null) {
            Iterator<?> iter = requestObject.keys();
            while (iter.hasNext()) {
                Properties prop = new Properties();
                String key = (String) iter.next();
                String trimkey = key.trim();
                String trimvalue = requestObject.optString(key).trim();
                prop.put(trimkey, trimvalue);
                accountDetailsList.add(prop);
            }
        }
    }

	/**
	 * Exceptions are only printed. Callers of the methods that use this return null or partial
	 * results rather than rethrowing.
	 */
	private void handleException(Exception e) {
		e.printStackTrace();
	}

	/**
	 * The four values go into one details object. getOperation then nests it as {operation key:
	 * {details key: details}} and returns the JSON text.
	 */
	public String getRequestData(int from, int limit, String filterBy,
			String requestFilterAccount) throws Exception {

		JSONObject details = new JSONObject();
		details.put(getString(R.string.from_input_api_key), from);
		details.put(getString(R.string.limit_input_api_key), limit);
		details.put(getString(R.string.filterby_input_api_key), filterBy);
		details.put(getString(R.string.account_input_api_key),
				requestFilterAccount);
		return getOperation(details).toString();
	}

	/**
	 * These keys are plain literals, and the three values are sent as the strings given, with no
	 * conversion.
	 */
	public String getChargeabletimeInputData(String startDate, String endDate,
			String isBillable) throws Exception {
		JSONObject details = new JSONObject();
		details.put("starttime", startDate);
		details.put("endtime", endDate);
		details.put("billable", isBillable);
		return getOperation(details).toString();
	}

	/**
	 * This reads the array under details_api_key, unlike getRequestDetailArray, which uses
	 * details_caps_api_key.
	 */
	public JSONArray parseRequestResult(String result) throws Exception {
		return getOperation(result).optJSONArray(getString(R.string.details_api_key));
	}

    /**
     * This expects an object that has already been unwrapped, such as a requests object, and reads
     * its request array directly.
     */
    public JSONArray parseRequestsResult(JSONObject resultObject) throws Exception {
        return resultObject.optJSONArray(getString(R.string.request_api_key));
    }

	/**
	 * This gives null when the response has no requests.request array. A non-object element throws
	 * from getPropertyList.
	 */
	public ArrayList<Properties> parseConversationResult(String result)
			throws Exception {
		return getPropertyList(getDetailArray(result));
	}

	/**
	 * The text is nested two levels deep, with the resolution key holding an object that holds the
	 * add key. getOperation then adds its own two wrapper levels.
	 */
	public String constructAddResolution(String resolution) throws Exception {
		JSONObject resolutions = new JSONObject();
		resolutions.put(getString(R.string.add_resolution_key), resolution);
		JSONObject res = new JSONObject();
		res.put(getString(R.string.resolution_input_api_key), resolutions);
		return getOperation(res);
	}

	/**
	 * The SITENAME key is a literal, and the search text is sent untrimmed.
	 */
	public String constructGetSites(String searchString) throws Exception {
		JSONObject details = new JSONObject();
		details.put("SITENAME", searchString);
		return getOperation(details);
	}

	/**
	 * Only the account name is trimmed, so a null account name throws a NullPointerException
	 * before anything is built.
	 */
	public String constructGetSites(String searchString, String accountName)
			throws Exception {
		JSONObject details = new JSONObject();
		details.put(getString(R.string.accountname_name_input_tech_key),
                accountName.trim());
		details.put(getString(R.string.sitename_name_input_tech_key), searchString);
		return getOperation(details);
	}

	/**
	 * The site name is stored under the account key for adding requests. Nothing is trimmed or
	 * checked for null here.
	 */
	public String constructAddRequest(String subject, String description,
			String requesterName, String siteName) throws Exception {
		JSONObject details = new JSONObject();
		details.put(getString(R.string.subject_addrequest_input_key), subject);
		details.put(getString(R.string.description_addrequest_input_key),
                description);
		details.put(getString(R.string.requester_addrequest_input_key),
                requesterName);
		details.put(getString(R.string.account_addrequest_input_key), siteName);
		return getOperation(details);
	}

	// (((Handling EditRequest Method Calls))))
	public String constructEditRequest(Properties prop) throws Exception {
		// This builds a form body of key=value pairs, each followed by "&", including the last.
		// The two due-by keys are renamed, and those literal names skip SCPUtil.enCodeString,
		// while every other key and every value goes through it. Pair order follows the Properties
		// enumeration, which is hash-based, so it need not match insertion order. propertyNames
		// also includes any defaults.
		StringBuilder sbuild = new StringBuilder();
		Enumeration<?> en = prop.propertyNames();
		while (en.hasMoreElements()) {
			String key = (String) en.nextElement();
			if (key.equals(getString(R.string.duebytime_name_api_key))) {
				sbuild.append("dueByDate").append("=");
			} else if (key.equals(getString(R.string.responseduebytime_name_api_key))) {
				sbuild.append("FRdueByDate").append("=");
			} else {
				sbuild.append(SCPUtil.enCodeString(key)).append("=");
			}

			String value = SCPUtil.enCodeString(prop.getProperty(key));
			sbuild.append(value).append("&");
		}
		return sbuild.toString();
	}

	// (((Handling ReplyRequest Method Calls))))
	public String constructReplyRequest(String replyrequest,
			String notificationtype) throws Exception {
		// Both values are appended as given, without passing through SCPUtil.enCodeString. The
		// body ends with a trailing "&".
		StringBuilder sBuild = new StringBuilder();
		sBuild.append("includeOriginalContent").append("=").append(replyrequest)
				.append("&");
		sBuild.append("notificationType").append("=").append(notificationtype)
				.append("&");
		return sBuild.toString();

	}

	/**
	 * The account name field is always the string "0", whatever the caller's context.
	 */
	public String constructSite() throws Exception {
		JSONObject details = new JSONObject();
		details.put(getString(R.string.account_name_api_key), "0");
		return getOperation(details);
	}

	/**
	 * Both values are sent untrimmed. A null argument makes JSONObject.put remove that key rather
	 * than store a null.
	 */
	public String constructRequester(String requesterName, String account)
			throws Exception {
		JSONObject details = new JSONObject();
		details.put(getString(R.string.requester_searchString_key),
                requesterName);
		details.put(getString(R.string.requester_accountname_key), account);
		return getOperation(details);
	}

	// (((Handling Add Note Method Calls))))
	public String constructAddNote(String noteText, boolean isPublic)
			throws Exception {

		// Only the note text goes through SCPUtil.enCodeString. isPublic becomes "true" or
		// "false", and unlike the other form builders this body has no trailing "&".
		StringBuilder sbuild = new StringBuilder();
		String text = SCPUtil.enCodeString(noteText);
		sbuild.append("comment").append("=").append(text).append("&");
		sbuild.append("isPublic").append("=").append(String.valueOf(isPublic));

		return sbuild.toString();
	}

	// (((Handling Edit Note Method Calls))))
	public String constructEditNote(String noteText, boolean isPublic,
			boolean isNotifyTech) throws Exception {
		// isPublic is sent as the string "true" or "false", not as a JSON boolean. The nesting is
		// notes, then note, then details, inside getOperation's two layers.
		JSONObject details = new JSONObject();
		details.put(getString(R.string.note_notestext_input_api_key), noteText);
		String isPublicValue = isPublic ? "true" : "false";
		details.put(getString(R.string.note_ispublic_input_api_key),
                isPublicValue);

		JSONObject noteJSON = new JSONObject();
		noteJSON.put(getString(R.string.note_note_input_api_key), details);

		JSONObject notes = new JSONObject();
		notes.put(getString(R.string.note_notes_input_api_key), noteJSON);
		return getOperation(notes);
	}

	/**
	 * Both keys are literals, and both values are sent as the strings given.
	 */
	public String constructCloseRequest(String closeComment, String closeAcceptance)
			throws Exception {
		JSONObject closeInput = new JSONObject();
		closeInput.put("CLOSEACCEPTED", closeAcceptance);
		closeInput.put("CLOSECOMMENT", closeComment);
		return getOperation(closeInput);
	}

	/**
	 * The three fields go straight into the details object, with literal keys and no conversion.
	 */
	public String constructMarkAsBillableOrNonBillable(String comments,
			String unbilloldworklogs, String billable) throws Exception {
		JSONObject details = new JSONObject();
		details.put("billable", billable);
		details.put("comments", comments);
		details.put("unbilloldworklogs", unbilloldworklogs);
		return getOperation(details);
	}

	public String constructAddWorklog(String description, String executedDate,
			String additionalCost, String workHrs, String workMins,
			String technician) throws Exception {

		// The nesting is worklogs, then worklog, then details, all inside getOperation's layers.
		// Hours and minutes stay strings, so no numeric checking happens here.
		JSONObject details = new JSONObject();
		// The parameters do not map in order. technician goes to the technician key, description
		// to the description key, and executedDate to the endTime key.
		details.put(getString(R.string.technician_worklogs_input_api_key),
                technician);
		details.put(getString(R.string.cost_worklogs_input_api_key),
                additionalCost);
		details.put(getString(R.string.workhours_worklogs_input_api_key), workHrs);
		details.put(getString(R.string.workminutes_worklogs_input_api_key), workMins);
		details.put(getString(R.string.description_worklogs_input_api_key),
                description);
		details.put(getString(R.string.endTime_worklogs_input_api_key),
                executedDate);

		JSONObject worklog = new JSONObject();
		worklog.put(getString(R.string.worklog_input_api_key), details);

		JSONObject worklogs = new JSONObject();
		worklogs.put(getString(R.string.worklogs_input_api_key), worklog);
		return getOperation(worklogs);
	}

	public String constructAddWorklogBillableMode(String technicianName,
			String timeEntryType, String executedDate, String description,
			String workHrs, String workMins, String isBillable, String additionalCost
            ,String cost, String rateType,String plantype)
			throws Exception {
		
		// This builds a form body in a fixed field order. Time, billing status, description,
		// technician and time-entry type go through SCPUtil.enCodeString. Hours, minutes,
		// additional cost and cost are appended as given. Each pair ends with "&".
		StringBuilder sBuild = new StringBuilder();
		String exectime = SCPUtil.enCodeString(executedDate);
		String status = SCPUtil.enCodeString(isBillable);
		String desc = SCPUtil.enCodeString(description);
		String tech = SCPUtil.enCodeString(technicianName);
		String timeEntry = SCPUtil.enCodeString(timeEntryType);
				
		sBuild.append("executedTime").append("=").append(exectime).append("&");
		sBuild.append("supportRep").append("=").append(tech).append("&");
		sBuild.append("timeEntryType").append("=").append(timeEntry).append("&");
		sBuild.append("description").append("=").append(desc).append("&");
		sBuild.append("workHours").append("=").append(workHrs).append("&");
		sBuild.append("workMinutes").append("=").append(workMins).append("&");
		sBuild.append("billingStatus").append("=").append(status).append("&");
		sBuild.append("additionalCost").append("=").append(additionalCost).append("&");
		sBuild.append("cost").append("=").append(cost).append("&");

		// rateType is added only when plantype matches one of the two plan names, ignoring case.
		// For example, "hour based" qualifies. A null plantype throws a NullPointerException here.
		if(plantype.equalsIgnoreCase("Hour Based") || plantype.equalsIgnoreCase("Incident Based") ){
			String ratetype=SCPUtil.enCodeString(rateType);
			sBuild.append("rateType").append("=").append(ratetype).append("&");
		}
		return sBuild.toString();
		
	}

	
	/**
	 * The worklog core is the technician, description and executed time, nested as worklogs, then
	 * worklog, then details. Cost lists are each JSON text per entry and are read only when
	 * deletedLength is non-zero.
	 */
	public String constructEditWorklogBillableMode(String technician, String executedTime, String description, String description5, String description6, String description7, ArrayList<String> additionalCostList, ArrayList<String> selectedAdditionalCostList, int deletedLength) throws Exception {
	
		JSONObject details = new JSONObject();
		details.put(getString(R.string.technician_worklogs_input_api_key),
                technician);
		details.put(getString(R.string.description_worklogs_input_api_key),
                description);
		details.put(getString(R.string.executedtime_worklogs_input_api_key),
                executedTime);

		JSONObject worklog = new JSONObject();
		worklog.put(getString(R.string.worklog_input_api_key), details);

		JSONObject worklogs = new JSONObject();
		worklogs.put(getString(R.string.worklogs_input_api_key), worklog);
		
		// When deletedLength is zero, the whole additional-cost section is skipped, and neither
		// list is read.
		if(deletedLength!=0)
		{
			JSONObject addtionalcost = new JSONObject();
			JSONArray add_array = new JSONArray();
			JSONArray update_array = new JSONArray();
			JSONArray delete_array = new JSONArray();
			// Each entry carries an integer "mode". optInt returns 0 when it is missing, and such
			// entries match no branch.
			int addarray_length=additionalCostList.size();
			if(addarray_length>0)
			{
				for(int j=0;j<addarray_length;j++)
				{
					JSONObject costObj = new JSONObject();
					JSONObject costEntry = new JSONObject(additionalCostList.get(j));
					int state=costEntry.optInt("mode");
					
					// Mode 1 is a new cost, so no charge id is sent. Only price, quantity and
					// description are copied, each under the same resource key it is read from.
					if(state==1)
					{
						costObj.put(getString(R.string.price_worklogs_input_api_key),
                                costEntry.optString(getString(R.string.price_worklogs_input_api_key)));
						costObj.put(getString(R.string.quantity_worklogs_input_api_key),
                                costEntry.optString(getString(R.string.quantity_worklogs_input_api_key)));
						costObj.put(getString(R.string.description_additional_cost_worklogs_input_api_key),
                                costEntry.optString(getString(R.string.description_additional_cost_worklogs_input_api_key)));
						
						add_array.put (costObj);
					}
					else if(state==2)
					{
						// Mode 2 is an update. The charge id is read under one resource key and
						// written under a different one, to match the request format.
						costObj.put(getString(R.string.addrequestchargeid_worklogs_input_api_key),
                                costEntry.optString(getString(R.string.additionalcost_addrequestchargeid_name_key)));		
						costObj.put(getString(R.string.price_worklogs_input_api_key),
                                costEntry.optString(getString(R.string.price_worklogs_input_api_key)));
						costObj.put(getString(R.string.quantity_worklogs_input_api_key),
                                costEntry.optString(getString(R.string.quantity_worklogs_input_api_key)));
						costObj.put(getString(R.string.description_additional_cost_worklogs_input_api_key),
                                costEntry.optString(getString(R.string.description_additional_cost_worklogs_input_api_key)));
						update_array.put(costObj);
					}
					else if(state==3)
					{
						costObj.put(getString(R.string.addrequestchargeid_worklogs_input_api_key),
                                costEntry.optString(getString(R.string.additionalcost_addrequestchargeid_name_key)));		
					}
				}
			}
			
			// Every selected entry becomes a delete item carrying only its charge id, whatever
			// other fields it holds.
			int selected_length=selectedAdditionalCostList.size();
			if(selected_length>0)
			{
				for(int h=0;h<selected_length;h++)
				{
					JSONObject costObj = new JSONObject();
					JSONObject costEntry = new JSONObject(selectedAdditionalCostList.get(h));
					costObj.put(getString(R.string.addrequestchargeid_worklogs_input_api_key),
                            costEntry.optString(getString(R.string.additionalcost_addrequestchargeid_name_key)));
					
					delete_array.put(costObj);
				}
				
			}
			// Empty add, update or delete groups are left out entirely rather than sent as empty
			// arrays.
			if (add_array.length() > 0) {
				addtionalcost.put(getString(R.string.add_additional_cost_input_api_key), add_array);
			}
			if (update_array.length() > 0) {
				addtionalcost.put(getString(R.string.update_additional_cost_input_api_key), update_array);
			}
			if (delete_array.length() > 0) {
				addtionalcost.put(getString(R.string.delete_additional_cost_input_api_key), delete_array);
			}
			
			// The cost object is a sibling of the worklog key inside worklogs. It is attached even
			// when all three groups are empty, giving an empty object.
			worklogs.put(getString(R.string.additionalcost_worklogs_input_api_key), addtionalcost);
		}
		
	
		return getOperation(worklogs);
	}
	
	/**
	 * This is the envelope every JSON request builder uses. For example, details {"a":1} becomes
	 * {operation key: {details key: {"a":1}}}, returned as text.
	 */
	public String getOperation(JSONObject details) throws Exception {
		JSONObject detailsObject = new JSONObject();
		detailsObject.put(getString(R.string.details_input_api_key),
                details);

		JSONObject operationObject = new JSONObject();
		operationObject.put(getString(R.string.operation_input_api_key),
                detailsObject);
		return operationObject.toString();
	}

    /**
     * The details object and the array sit side by side under the same inner wrapper. A null array
     * makes put remove the key, so only details is sent.
     */
    public String getOperation(JSONObject details, JSONArray array) throws Exception {
        JSONObject detailsObject = new JSONObject();
        detailsObject.put(getString(R.string.details_input_api_key),
                details);
        detailsObject.put(getString(R.string.details_caps_api_key),
                array);

        JSONObject operationObject = new JSONObject();
        operationObject.put(getString(R.string.operation_input_api_key),
                detailsObject);
        return operationObject.toString();
    }

	/**
	 * This is the entry point for nearly every response parser. Non-JSON text, or a missing
	 * operation object, throws a JSONException.
	 */
	public JSONObject getOperation(String input) throws Exception {
		JSONObject json = new JSONObject(input);
		return json.getJSONObject(getString(R.string.operation_api_key));
	}

	/**
	 * The literal "result" is used here, while the String overload resolves the key from
	 * resources.
	 */
	public JSONObject getResultObject(JSONObject json) throws Exception {
		return json.getJSONObject("result");
	}

	/**
	 * getJSONObject makes a missing result throw rather than return null. Callers such as
	 * getDetailArray rely on that failure.
	 */
	public JSONObject getResultObject(String input) throws Exception {
		return getOperation(input).getJSONObject(getString(R.string.result_api_key));
	}

	/**
	 * Details under the capitalised resource key must be an object here, or this throws.
	 */
	public JSONObject getDetailObject(String input) throws Exception {
		return getOperation(input).getJSONObject(getString(R.string.details_caps_api_key));
	}

	/**
	 * This is the same as getDetailObject but with the lowercase details key.
	 */
	public JSONObject getSmallDetailObject(String input) throws Exception {
		return getOperation(input).getJSONObject(getString(R.string.details_api_key));
	}

	/**
	 * The result object is flattened with getProperties, so nested values arrive as JSON text
	 * strings.
	 */
	public Properties getResultProperties(String result) throws Exception {
		return getProperties(getResultObject(result));
	}

	/**
	 * The list is cleared before parsing, so a throw from getDetailArray leaves it empty. Each
	 * request element gets the same htmlDescription added.
	 */
	public void parseRequestFieldResult(ArrayList<Properties> list, String field, String htmldescription) throws Exception {
        list.clear();
		JSONArray details = getDetailArray(field);
		if (details != null) {
			int size = details.length();
			for (int i = 0; i < size; i++) {
				JSONObject detailObject = details.getJSONObject(i);
				list.add(getProperties(detailObject, htmldescription));
			}
		}

	}
	/**
	 * The list is cleared first. It then holds exactly one object on success, and stays empty if
	 * the permission key is missing, because getJSONObject throws.
	 */
	public void parseWorklogPermissions(String result, ArrayList<JSONObject> worklog_Permission) throws Exception {
		worklog_Permission.clear();
		worklog_Permission.add(getOperation(result).getJSONObject(
                getString(R.string.worklogs_worklog_permission_name_key)));
	}
    /**
     * This list is not cleared here. getAccountProperties clears it on each element, however, so
     * after the loop it holds only the pairs of the last element.
     */
    public void parseRequestFieldAccountResult(ArrayList<Properties> list, String account) throws Exception {
        JSONArray details = getDetailArray(account);
        if (details != null) {
            int size = details.length();
            for (int i = 0; i < size; i++) {
                JSONObject detailObject = details.getJSONObject(i);
                getAccountProperties(list, detailObject);
            }
        }

    }

	/**
	 * getJSONArray throws when the attachments key is missing. Otherwise the elements are appended
	 * to the caller's list without clearing it.
	 */
	public void parseAttachments(JSONObject temp,
			ArrayList<Properties> list) throws Exception {
		JSONArray detailArray = temp
				.getJSONArray(getString(R.string.attachments_api_key));
		addToList(detailArray, list);
	}

	/**
	 * This works the same way as parseAttachments, reading the array under the billing key.
	 */
	public void parseContract(JSONObject temp,
			ArrayList<Properties> list) throws Exception {
		JSONArray detailArray = temp
				.getJSONArray(getString(R.string.billing_name_api_key));
		addToList(detailArray, list);
	}

	/**
	 * This appends without clearing, so callers that reuse a list must clear it themselves.
	 */
	private void addToList(JSONArray detailArray,
			ArrayList<Properties> list) throws Exception {
		if (detailArray != null) {
			int detailArrayLength = detailArray.length();
			for (int i = 0; i < detailArrayLength; i++) {
				JSONObject detailObject = detailArray.getJSONObject(i);
				list.add(getProperties(detailObject));
			}
		}
	}

	/**
	 * The conversations array is required, since getJSONArray throws if it is absent. The entries
	 * are appended to the given list.
	 */
	private void parseConversation(JSONObject tempJson,
			ArrayList<Properties> list) throws Exception {
		JSONArray conversations = tempJson
				.getJSONArray(getString(R.string.conversations_api_key));
		addToList(conversations, list);
	}

	/**
	 * The text must be a decimal count of epoch milliseconds. Anything else, such as "None",
	 * throws a NumberFormatException.
	 */
	public String getDate(String date) {
		return getDate(Long.parseLong(date));
	}

	/**
	 * A new SimpleDateFormat is built on each call, because one instance is not safe to share
	 * across threads. The pattern comes from resources, and the default locale and time zone
	 * apply. DateFormat.format(Object) accepts a Long as milliseconds.
	 */
	public String getDate(long time) {
		SimpleDateFormat sdf = new SimpleDateFormat(
				getString(R.string.date_time_format));
		return sdf.format(time);
	}

	/**
	 * This returns null when there is no request array. Each entry is changed in place, gaining
	 * headerMonth, headerDay, historyTime, a numeric headerId and a rebuilt DESCRIPTION, and is
	 * then returned in the list.
	 */
	public ArrayList<JSONObject> parseHistory(String result)
			throws Exception {
		JSONArray details = getDetailArray(result);
		ArrayList<JSONObject> list = null;
		if (details != null) {
			int detailArrayLength = details.length();
			list = new ArrayList<JSONObject>();

			// The pattern is a 12-hour clock with an AM/PM marker. It is built once per call and
			// reused for every entry.
			SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm aa");
			for (int i = 0; i < detailArrayLength; i++) {
				JSONObject jsonObject = details.getJSONObject(i);
				// The time must be numeric milliseconds. A missing or non-numeric value makes
				// Long.parseLong throw, and the whole call fails with no partial list.
				long time = Long.parseLong(jsonObject
						.optString(getString(R.string.time_history_api_key)));
				String currentMonth = (String) DateFormat.format("MMM, yyyy", time);
				String currentDay = (String) DateFormat.format("dd", time);
				jsonObject.put("headerMonth", currentMonth);
				jsonObject.put("headerDay", currentDay);
				jsonObject.put("historyTime", timeFormat.format(time));
				// The id is the day, month and year digits read as a number, so a leading zero in
				// the day is dropped. Entries on the same calendar day share one headerId.
				String headerId = (String) DateFormat.format("ddMMyyyy", time);
				String operation = jsonObject
						.optString(getString(R.string.operation_history_api_key));
				String description = jsonObject
						.optString(getString(R.string.description_history_api_key));
				String owner = jsonObject
						.optString(getString(R.string.owner_history_api_key));
				jsonObject.put("headerId", Long.parseLong(headerId));

				StringBuilder newFormat;
				// The fields value is reparsed from its text form. This works whether the server
				// sent a real array or a string holding array JSON.
				if (!jsonObject.isNull(getString(R.string.fields_history_api_key))) {
					JSONArray fieldsArray = new JSONArray(
                            jsonObject.optString(getString(R.string.fields_history_api_key)));
					newFormat = new StringBuilder();
					int length = fieldsArray.length();
					for (int j = 0; j < length; j++) {
						JSONObject tempObj = new JSONObject();
						JSONObject field = fieldsArray.getJSONObject(j);
						String displayName = field
								.optString(getString(R.string.displayname_history_api_key));
						String oldValue;
						// A JSON null, or any of "None", "0", "-1", "" or "-" ignoring case,
						// becomes "None". Later checks can then test one sentinel.
						if (!field
								.isNull(getString(R.string.oldvalue_history_api_key))) {
							oldValue = field.optString(
                                    getString(R.string.oldvalue_history_api_key)).trim();
							if (oldValue.equalsIgnoreCase("None")
									|| oldValue.equalsIgnoreCase("0")
									|| oldValue.equalsIgnoreCase("-1")
									|| oldValue.equalsIgnoreCase("")
									|| oldValue.equalsIgnoreCase("-")) {
								oldValue = "None";
							}
						} else {
							oldValue = "None";
						}

						String value;
						// The new value uses the same normalisation as the old value, so both
						// sides print "None" for the same set of empty markers.
						if (!field.isNull(getString(R.string.value_history_api_key))) {
							value = field
									.optString(getString(R.string.value_history_api_key))
									.trim();
							if (value.equalsIgnoreCase("None")
									|| value.equalsIgnoreCase("0")
									|| value.equalsIgnoreCase("-1")
									|| value.equalsIgnoreCase("")
									|| value.equalsIgnoreCase("-")) {
								value = "None";
							}
						} else {
							value = "None";
						}

						// Values are turned into dates when the field's data type is the date
						// type, or when the field is the last-updated field. Values other than
						// "None" must then be numeric milliseconds, or getDate throws.
						if ((!field
								.isNull(getString(R.string.datatype_history_api_key)) && field
								.optString(getString(R.string.datatype_history_api_key))
								.equalsIgnoreCase(getString(R.string.date_field_history_api_key)))
								|| (!field
										.isNull(getString(R.string.field_history_api_key)) && field
										.optString(
												getString(R.string.field_history_api_key))
										.equalsIgnoreCase(
												getString(R.string.lastupdatedtime_history_api_key)))) {
							if (!value.equalsIgnoreCase("None")) {
								value = getDate(value);
							}
							if (!oldValue.equalsIgnoreCase("None")) {
								oldValue = getDate(oldValue);
							}
						}
						// Create and delete list each field as "name value". The two worklog
						// operations give one sentence for the entry, rewritten on each field, so
						// it appears once. Every other operation gives "name changed from old to
						// new".
						if (operation
								.equalsIgnoreCase(getString(R.string.create_history_api_key))) {
							newFormat.append(displayName).append(" ")
									.append(value).append("\n");
						} else if (operation
								.equalsIgnoreCase(getString(R.string.create_worklog_history_api_key))) {
							newFormat.setLength(0);
							newFormat
									.append("Worklog with id ")
									.append(jsonObject
											.optString(getString(R.string.description_history_api_key)))
									.append(" is created by ")
									.append(owner)
									.append(" on ")
									.append(getDate(time));
							newFormat.append("\n");
						} else if (operation
								.equalsIgnoreCase(getString(R.string.update_worklog_history_api_key))) {
							newFormat.setLength(0);
							newFormat
									.append("Worklog with id ")
									.append(jsonObject
											.optString(getString(R.string.description_history_api_key)))
									.append(" is updated by ")
									.append(owner)
									.append(" on ")
									.append(getDate(time));
							newFormat.append("\n");
						} else if (operation
								.equalsIgnoreCase(getString(R.string.delete_history_api_key))) {
							newFormat.append(displayName).append(" ")
									.append(value).append("\n");
						} else {
							newFormat.append(displayName).append(" ")
									.append("changed from ").append(oldValue)
									.append(" to ").append(value).append("\n");
						}
					}
					// The builder ends every line with "\n", so the last character is cut off. An
					// empty builder gives an empty description.
					if (newFormat.length() == 0) {
						description = newFormat.toString();
					} else {
						description = newFormat.substring(0,
								newFormat.length() - 1);
					}
				} else {
					// When there is no fields list, only the two worklog operations replace the
					// description. Every other operation keeps the server's description text.
					if (operation
							.equalsIgnoreCase(getString(R.string.create_worklog_history_api_key))) {
						description = "Worklog with id "
								+ jsonObject
										.optString(getString(R.string.description_history_api_key))
								+ " is created by " + owner + " on "
								+ getDate(time);
					} else if (operation
							.equalsIgnoreCase(getString(R.string.update_worklog_history_api_key))) {
						description = "Worklog with id "
								+ jsonObject
										.optString(getString(R.string.description_history_api_key))
								+ " is updated by " + owner + " on "
								+ getDate(time);
					}
				}
				// The key is the literal "DESCRIPTION". Because the object is edited in place, the
				// parsed array sees the same change.
				jsonObject.put(
                        "DESCRIPTION",description
                );
				list.add(jsonObject);
			}
		}

		return list;
	}

	/**
	 * This returns null when there is no array. An exception part way through is printed, and the
	 * list then holds the notes processed so far. Each note's date field is rewritten from
	 * milliseconds into formatted text.
	 */
	public ArrayList<JSONObject> parseNotes(String result) {
		JSONArray details;
		ArrayList<JSONObject> list = null;
		try {
			details = getDetailArray(result);
			if (details != null) {
				list = new ArrayList<JSONObject>();
				int length = details.length();
				for (int i = 0; i < length; i++) {
					JSONObject detailObject = details.getJSONObject(i);
					setNotesDate(detailObject);
					list.add(detailObject);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Copies the selected request fields from the property list into a JSON
	 * object.
	 */
	public JSONObject parseRequestDetails(ArrayList<Properties> list) {
		// An empty list gives null rather than an empty object.
		int size = list.size();
		if (size == 0) {
			return null;
		}
		JSONObject jsonObject = new JSONObject();
		for (int i = 0; i < size; i++) {
			Properties prop = list.get(i);
			Enumeration<?> e = prop.propertyNames();
			while (e.hasMoreElements()) {
				String propName = (String) e.nextElement();
				// Eleven names are allowed: nine resource keys plus userTimeFormat and
				// htmlDescription. When several Properties hold the same name, the later list
				// entry overwrites the earlier one.
				if (propName
						.equals(getString(R.string.account_name_api_key))
						|| propName
								.equals(getString(R.string.technician_name_api_key))
						|| propName.equals(getString(R.string.status_name_api_key))
						|| propName.equals(getString(R.string.priority_name_api_key))
						|| propName
								.equals(getString(R.string.requester_name_api_key))
						|| propName.equals(getString(R.string.subject_name_api_key))
						|| propName
								.equals(getString(R.string.duebytime_name_api_key))
						|| propName
								.equals(getString(R.string.createdtime_name_api_key))
						|| propName
								.equals(getString(R.string.description_name_api_key))
						|| propName.equals("userTimeFormat")
						|| propName.equals("htmlDescription")) {
					try {
						jsonObject.put(propName, prop.getProperty(propName));
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
			}
		}
		return jsonObject;
	}

	/**
	 * This never returns null. A missing array, or an exception, gives an empty list or the
	 * elements read before the failure.
	 */
	public ArrayList<JSONObject> parseTechnicians(String result) {
		ArrayList<JSONObject> list = new ArrayList<JSONObject>();
		try {
			JSONArray details = getDetailArray(result);
			if (details != null) {
				int length = details.length();
				for (int i = 0; i < length; i++) {
					JSONObject detailObject = details.getJSONObject(i);
					list.add(detailObject);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * This is the same as parseTechnicians(String). The objects are returned as parsed, with no
	 * filtering.
	 */
	public ArrayList<JSONObject> parseGroups(String result) {
		ArrayList<JSONObject> list = new ArrayList<JSONObject>();
		try {
			JSONArray details = getDetailArray(result);
			if (details != null) {
				int length = details.length();
				for (int i = 0; i < length; i++) {
					JSONObject detailObject = details.getJSONObject(i);
					list.add(detailObject);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * The date is read and written under the same key, so the millisecond text is replaced by the
	 * formatted date. A non-numeric value throws a NumberFormatException, not a JSONException.
	 */
	private void setNotesDate(JSONObject detailObject) throws JSONException {
		String date = getDate(detailObject
				.optString(getString(R.string.note_date_name_key)));
		detailObject.put(getString(R.string.note_date_name_key),
                date);
	}

	/**
	 * The date is read from the notes-date key and written under the plain date key, leaving the
	 * source key in place.
	 */
	private void setAddNotesDate(JSONObject detailObject) throws JSONException {
		String date = getDate(detailObject
				.optString(getString(R.string.note_notesdate_name_key)));
		detailObject.put(getString(R.string.note_date_name_key),
                date);
	}

	/**
	 * The list is cleared first. A missing time-entry array returns early with an empty list and
	 * no total. Otherwise each entry is followed, at the end, by one total object, which is null
	 * if getTotalObject fails.
	 */
	public void parseWorklogs(String result,
                              ArrayList<JSONObject> list) {
		list.clear();
		try {
			JSONArray details = getWorklogArray(result);

			if (details == null) {
				return;
			}
			// The currency symbol is always the resource default here. It is written into every
			// entry and into the total.
			String currencySymbol = "";
			String executedDate = "";
			int length = details.length();
			currencySymbol = getString(R.string.default_currency);
			for (int i = 0; i < length; i++) {
				JSONObject detailObject = details.optJSONObject(i);
				executedDate = detailObject
						.optString(getString(R.string.worklogs_executedtime_name_key));
				// optString returns "" for a missing key and "null" for a JSON null. Those values,
				// "0" and "-1" are all replaced by the not-available text. Any other value is kept
				// raw and is not formatted.
				if (executedDate == null || executedDate.equals("")
						|| executedDate.equals("null")
						|| executedDate.equals("0") || executedDate.equals("-1")
						|| executedDate.length() == 0) {
					executedDate = getString(R.string.date_not_available);
					detailObject.put(
							getString(R.string.worklogs_executedtime_name_key),
							executedDate);

				}

				// The executed time is copied under the datetime key, so views can read either
				// key.
				detailObject.put(getString(R.string.datetime_name), executedDate);
				detailObject.put(
						getString(R.string.worklogs_currencysymbol_name_key),
						currencySymbol);

				list.add(detailObject);
			}
			list.add(getTotalObject(result, currencySymbol));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The path is result, then timeEntries, then the timeEntry array. Any absence or parse failure
	 * gives null, and exceptions are printed here rather than thrown.
	 */
	private JSONArray getWorklogArray(String result) {
		JSONArray details = null;
		try {
			JSONObject resultObject = getResultObject(result);
			JSONObject timeEntries = resultObject
					.optJSONObject(getString(R.string.timeEntries_api_key));
			if (timeEntries != null) {
				details = timeEntries
						.optJSONArray(getString(R.string.timeEntry_api_key));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return details;
	}

	/**
	 * This returns false for a null array. The last element that has the key decides the result,
	 * and an element without it is ignored.
	 */
	private boolean getIsAllowedToEditTotalCost(
			JSONArray worklog_permission_array) {
		boolean isAllowedToEditTotalCost = false;
		if (worklog_permission_array == null) {
			return isAllowedToEditTotalCost;
		}
		int length = worklog_permission_array.length();
		for (int i = 0; i < length; i++) {
			JSONObject detailObject = worklog_permission_array
					.optJSONObject(i);
			if (detailObject
					.has(getString(R.string.worklogs_is_allowed_to_edit_total_cost_name_key))) {
				isAllowedToEditTotalCost = detailObject
						.optBoolean(getString(R.string.worklogs_is_allowed_to_edit_total_cost_name_key));
			}
		}
		return isAllowedToEditTotalCost;
	}

	/**
	 * The resource default is used unless an element has the currency key. The last such element
	 * wins.
	 */
	private String getCurrencySymbol(JSONArray contractdetails_array) {
		String currencySymbol = getString(R.string.default_currency);

		if (contractdetails_array == null) {
			return currencySymbol;
		}

		int length = contractdetails_array.length();

		for (int i = 0; i < length; i++) {
			JSONObject detailObject = contractdetails_array.optJSONObject(i);
			if (detailObject
					.has(getString(R.string.worklogs_currencysymbol_name_key))) {
				currencySymbol = detailObject
						.optString(getString(R.string.worklogs_currencysymbol_name_key));
			}
		}

		return currencySymbol;
	}

	/**
	 * The list is not cleared. Each cost is appended as normalised JSON text with a computed
	 * amount, and one object with the total cost goes last. An exception part way through leaves
	 * the entries appended so far and no total.
	 */
	public void parseAdditionalCost(String result,
                                    ArrayList<String> list) {
		try {
			JSONArray details = getDetailArray(result);
			if (details != null) {
				int length = details.length();
				double totalAmount = 0;
				for (int i = 0; i < length; i++) {
					JSONObject detailObject = details
							.optJSONObject(i);
					String description = detailObject
							.optString(getString(R.string.additionalcost_description_name_key));
					detailObject.put(
							getString(R.string.additionalcost_description_name_key),
							description);

					// optInt truncates a fractional quantity, so "2.5" counts as 2. The integer
					// form is written back.
					int quantity = detailObject
							.optInt(getString(R.string.additionalcost_quantity_name_key));
					detailObject.put(
							getString(R.string.additionalcost_quantity_name_key),
							quantity);

					// A missing or non-numeric price throws, the exception is caught below, and no
					// total is appended.
					double price = detailObject
							.getDouble(getString(R.string.additionalcost_price_name_key));
					detailObject.put(
							getString(R.string.additionalcost_price_name_key),
							price);

					// The charge id is rewritten as text, so a numeric id is stored as a string
					// afterwards.
					String addrequestchargeid = detailObject
							.optString(getString(R.string.additionalcost_addrequestchargeid_name_key));
					detailObject
							.put(getString(R.string.additionalcost_addrequestchargeid_name_key),
									addrequestchargeid);

					// For example, quantity 3 times price 12.75 gives 38.25. Quantity defaults to 0
					// when absent, which makes the amount 0.
					double amount = quantity * price;
					detailObject.put(
							getString(R.string.additionalcost_amount_name_key),
							amount);

					list.add(detailObject.toString());
					totalAmount += amount;
				}
				JSONObject totalObject = new JSONObject();
				totalObject.put(getString(R.string.additionalcost_totalcost_name_key),
                        totalAmount);
				list.add(totalObject.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void parseAdditionalCost(ArrayList<String> list) {
		// This is a shallow copy of the list of strings. The original can then be cleared and
		// refilled while the loop reads the copy.
		ArrayList<String> slist= (ArrayList<String>)list.clone();
		list.clear();
				// The total is recomputed from scratch. For example, entries of 2 times 5.0 and 1
				// times 3.5 give a total cost of 13.5.
				double totalAmount = 0;
				try {
					// Every entry must be a cost object with a price. If a total entry from an
					// earlier pass is still in the list, getDouble fails on it, the exception is
					// caught, and the rebuilt list stops at that point with no new total.
					for(int i=0;i<slist.size();i++)
					{
						JSONObject detailObject = new JSONObject(slist.get(i));
					String description = detailObject
							.optString(getString(R.string.additionalcost_description_name_key));
					detailObject.put(
							getString(R.string.additionalcost_description_name_key),
							description);

					int quantity = detailObject
							.optInt(getString(R.string.additionalcost_quantity_name_key));
					detailObject.put(
							getString(R.string.additionalcost_quantity_name_key),
							quantity);

					double price = detailObject
							.getDouble(getString(R.string.additionalcost_price_name_key));
					detailObject.put(
							getString(R.string.additionalcost_price_name_key),
							price);

					String addrequestchargeid = detailObject
							.optString(getString(R.string.additionalcost_addrequestchargeid_name_key));
					detailObject
							.put(getString(R.string.additionalcost_addrequestchargeid_name_key),
									addrequestchargeid);

					// This is the same formula as the String overload, with quantity taken from
					// optInt and price from getDouble.
					double amount = quantity * price;
					detailObject.put(
							getString(R.string.additionalcost_amount_name_key),
							amount);

					list.add(detailObject.toString());
					totalAmount += amount;
					}
					JSONObject totalObject = new JSONObject();
					totalObject.put(getString(R.string.additionalcost_totalcost_name_key),
                            totalAmount);
					list.add(totalObject.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
		
	}

	/**
	 * All three caller lists are cleared first. Each element is sorted by the first key it holds,
	 * checked in this order: worklog id, additional cost, permission. An element with several of
	 * these keys goes only to the first match. An element that is not an object makes has() throw,
	 * which is caught below and leaves the lists partly filled.
	 */
	public void parseWorklogDetails(String result,
                                    ArrayList<JSONObject> list,
                                    ArrayList<String> selectedAdditionalCostList,ArrayList<JSONObject> worklog_Permission) {
		list.clear();
		selectedAdditionalCostList.clear();
		worklog_Permission.clear();
		try {
			JSONArray details = getDetailArray(result);
			if (details != null) {
				int length = details.length();
				for (int i = 0; i < length; i++) {
					JSONObject detailObject = details.optJSONObject(i);
					if(detailObject.has(getString(R.string.worklogs_worklogid_name_key)))
					{
						list.add(detailObject);
					}
					else if(detailObject.has(getString(R.string.worklogs_additionalcost_name_key)))
					{
						JSONArray additionalcost_array = detailObject.optJSONArray(getString(R.string.worklogs_additionalcost_name_key));
						// Selected costs are stored as JSON text, the same form that
						// constructEditWorklogBillableMode later reparses for delete items.
						parseAdditionalcostStringArray(selectedAdditionalCostList,additionalcost_array);
					}
					else if(detailObject.has(getString(R.string.worklogs_worklog_permission_name_key)))
					{
						JSONArray wotklog_array = detailObject.optJSONArray(getString(R.string.worklogs_worklog_permission_name_key));
						// Permission entries are kept as JSONObjects.
						parseAdditionalcostArray(worklog_Permission,wotklog_array);
					}
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * This appends without clearing. Elements that are not objects are appended as null, because
	 * optJSONObject returns null for them.
	 */
	public void parseAdditionalcostArray(
			ArrayList<JSONObject> detailslist,
			JSONArray detailsArray) {
		int size =detailsArray.length();
		for (int j = 0; j < size; j++) {
			JSONObject detailsobj = detailsArray.optJSONObject(j);
			detailslist.add(detailsobj);

		}
	}
	
	/**
	 * This stores each element's JSON text. An element that is not an object gives null, and
	 * calling toString on it throws to the caller.
	 */
	public void parseAdditionalcostStringArray(
			ArrayList<String> detailslist,
			JSONArray detailsArray) {
		int size =detailsArray.length();
		for (int j = 0; j < size; j++) {
			JSONObject detailsobj = detailsArray.optJSONObject(j);
			detailslist.add(detailsobj.toString());

		}
	}

	/**
	 * The total object is edited in place to carry the currency symbol. A JSONException gives
	 * null. A missing result or total leads to a NullPointerException, which is not caught here
	 * and reaches the caller's handler.
	 */
	private JSONObject getTotalObject(String result, String currencySymbol) {
		try {
			JSONObject resultObject = null;
			try {
				resultObject = getResultObject(result);
			} catch (Exception e) {
				e.printStackTrace();
			}
			JSONObject totalObject = resultObject.optJSONObject("total");
			totalObject.put(
					getString(R.string.worklogs_currencysymbol_name_key),
					currencySymbol);
			return totalObject;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;

		}
	}

	/**
	 * The map is created first and so is never null. Exceptions leave it holding whatever keys
	 * were already put. The result object is put last, only when nothing threw.
	 */
	public HashMap<String, JSONObject> parseAddNoteResult(String noteText,
			boolean isPublic, String result,boolean isEdit, String notesId) {
		HashMap<String, JSONObject> resulthash = null;
		try {
			resulthash = new HashMap<String, JSONObject>();
			JSONObject operationObject = getOperation(result);
			JSONObject resultObj = operationObject.optJSONObject(getString(R.string.result_api_key));
			JSONObject noteObject = null;
			// When editing, the details object is built from the caller's own values. It is built
			// only when the status equals success ignoring case. Otherwise the details key maps to
			// null, which HashMap allows.
			if (isEdit) {
				String resultStatus = resultObj.optString(getString(R.string.status_api_key));
				if (resultStatus.equalsIgnoreCase(getString(R.string.success_api_key))) {
					noteObject = new JSONObject();
					noteObject
							.put(getString(R.string.note_text_name_key), noteText);
					noteObject.put(getString(R.string.note_ispublic_name_key),
							isPublic);
					noteObject.put(getString(R.string.note_notesid_name_key),
							notesId);
					SimpleDateFormat sdf = new SimpleDateFormat(
							getString(R.string.date_time_format));
					// The note date is the current time on the device, formatted with the same
					// resource pattern as getDate.
					String currentDateTime = sdf.format(Calendar.getInstance()
							.getTime());
					noteObject.put(getString(R.string.note_date_name_key), currentDateTime);

				}
				resulthash.put(getString(R.string.details_caps_api_key), noteObject);
			} else {
				// When adding, the server's first note is used. An empty array makes
				// getJSONObject(0) throw, and the catch returns the map with no details key.
				JSONArray noteArray = operationObject.optJSONArray(
                        getString(R.string.note_note_get_api_key));
				JSONObject detailObj = noteArray.getJSONObject(0);
				if (detailObj != null) {
					String noteID = detailObj
							.optString(getString(R.string.note_noteid_name_key));

					// The server's note id is copied under the notes-id key, so added and edited
					// notes expose the id under one name.
					detailObj.put(getString(R.string.note_notesid_name_key),
							noteID);
					detailObj.put(getString(R.string.note_text_name_key),
							noteText);
					detailObj.put(getString(R.string.note_ispublic_name_key),
							isPublic);
					resulthash.put(getString(R.string.details_caps_api_key),
							detailObj);
				}
			}
			resulthash.put(getString(R.string.result_api_key), resultObj);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return resulthash;

	}

	/**
	 * Both ids use literal keys and are sent as the strings given.
	 */
	public String constructAssignRequest(String technicianId, String groupId)
			throws Exception {
		JSONObject details = new JSONObject();
		details.put("technicianid", technicianId);
		details.put("groupid", groupId);
		return getOperation(details);
	}

	public String constructGetTechnician(String siteName, String groupId)
			throws Exception {
		// The account name sent is always a fixed literal, whatever the arguments are.
		JSONObject details = new JSONObject();
		details.put(getString(R.string.accountname_name_input_tech_key),
                "IT associates");
		return getOperation(details);
	}

	/**
	 * The account is trimmed, so null throws a NullPointerException before the request is built.
	 */
	public String constructGetTechnician(String account)
			throws Exception {
		JSONObject details = new JSONObject();
		details.put(getString(R.string.accountname_name_input_tech_key),
                account.trim());
		return getOperation(details);
	}

	/**
	 * Both outputs are cleared first. Every category name is listed in order, but only categories
	 * that have subcategories get a map entry. Duplicate names appear twice in the list, and the
	 * map keeps the last.
	 */
	public void parseCategoryResult(
			String result, ArrayList<String> categoryList,
			HashMap<String, ArrayList<HashMap<String, ?>>> subCategoryMap)
			throws Exception {
		categoryList.clear();
		subCategoryMap.clear();
		JSONArray details = getDetailArray(result);
		if (details != null) {
			int details_length = details.length();
			for (int i = 0; i < details_length; i++) {
				JSONObject json = details.getJSONObject(i);
				String category_name = json
						.optString(getString(R.string.name_category_api_key));
				categoryList.add(category_name);

				if (json.has(getString(R.string.subcategories_category_api_key))) {
					JSONArray subCategory_array = json
							.getJSONArray(getString(R.string.subcategories_category_api_key));
					int subCategory_length = subCategory_array.length();
					ArrayList<HashMap<String, ?>> subCategory_list = new ArrayList<HashMap<String, ?>>();
					for (int j = 0; j < subCategory_length; j++) {
						// Each subcategory map holds "subCategory", the name, and "itemList", the
						// item names, only when the items key exists.
						HashMap<String, Object> subCategory_map = new HashMap<String, Object>();
						JSONObject subCategoryObject = subCategory_array
								.getJSONObject(j);
						String name = subCategoryObject
								.optString(getString(R.string.name_category_api_key));
						subCategory_map.put("subCategory", name);

						if (subCategoryObject.has(getString(R.string.items_category_api_key))) {
							JSONArray item_array = subCategoryObject
									.getJSONArray(getString(R.string.items_category_api_key));
							int item_length = item_array.length();
							ArrayList<String> item_list = new ArrayList<String>();
							for (int k = 0; k < item_length; k++) {
								JSONObject item_json = item_array
										.getJSONObject(k);
								String item_name = item_json
										.optString(getString(R.string.name_category_api_key));
								item_list.add(item_name);
							}
							subCategory_map.put("itemList", item_list);
						}
						subCategory_list.add(subCategory_map);
					}
					subCategoryMap.put(category_name, subCategory_list);
				}
			}
		}
	}

	/**
	 * This maps each name to its id, sorted by name. A missing ID becomes "0", and a repeated name
	 * keeps the id of its last occurrence.
	 */
	public void parseSubCategoryResult(
			String result, TreeMap<String, String> subCategoryList)
			throws Exception {
		subCategoryList.clear();
		JSONArray details = getDetailArray(result);
		if (details != null) {
			int details_length = details.length();
			for (int i = 0; i < details_length; i++) {
				JSONObject json = details.getJSONObject(i);
				String subCategory_id = Integer.toString(json.optInt("ID"));
				String subCategory_name = json.optString("NAME");
				subCategoryList.put(subCategory_name, subCategory_id);
			}
		}
	}

	/**
	 * The match on six keys ignores case. Each matching key yields its own single-entry map, in
	 * hashtable enumeration order. keys() leaves out default properties.
	 */
	public ArrayList<HashMap<String, String>> getAsContactList(
			Properties prop) {
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		Map<String, String> map;

		Enumeration<Object> en = prop.keys();

		while (en.hasMoreElements()) {
			map = new HashMap<String, String>();

			String propName = en.nextElement().toString();
			if (propName
					.equalsIgnoreCase(getString(R.string.name_requester_api_key))
					|| propName
							.equalsIgnoreCase(getString(R.string.phone_api_key))
					|| propName
							.equalsIgnoreCase(getString(R.string.mail_requester_api_key))
					|| propName
							.equalsIgnoreCase(getString(R.string.description_addrequest_input_key))
					|| propName
							.equalsIgnoreCase(getString(R.string.account_addrequest_input_key))
					|| propName
							.equalsIgnoreCase(getString(R.string.mobile_api_key))) {
				map.put(propName, prop.getProperty(propName));
				list.add((HashMap<String, String>) map);
			}
		}
		return list;
	}

	/**
	 * This does the same as getAsContactList without the key filter: one single-entry map for
	 * every directly stored key.
	 */
	public ArrayList<HashMap<String, String>> getAsList(Properties prop) {
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		Map<String, String> map;

		Enumeration<Object> en = prop.keys();

		while (en.hasMoreElements()) {
			map = new HashMap<String, String>();

			String propName = en.nextElement().toString();

			map.put(propName, prop.getProperty(propName));

			list.add((HashMap<String, String>) map);
		}
		return list;
	}

	/**
	 * This works the same way as parseSubCategoryResult. Items are sorted by name in the TreeMap,
	 * and a missing ID becomes "0".
	 */
	public void parseItemResult(String result,
                                TreeMap<String, String> itemList) throws Exception {
		itemList.clear();
		JSONArray details = getDetailArray(result);
		if (details != null) {
			int details_length = details.length();
			for (int i = 0; i < details_length; i++) {
				JSONObject json = details.getJSONObject(i);
				String item_id = Integer.toString(json.optInt("ID"));
				String item_name = json.optString("NAME");
				itemList.put(item_name, item_id);
			}
		}
	}

	/**
	 * Both outputs are cleared. Every group is listed, including groups with no technicians, which
	 * map to an empty list. A repeated group name appears twice in the list but keeps only its
	 * last technician list in the map.
	 */
	public void parseSiteTechnicianResult(String result,
                                          ArrayList<String> groupList,
                                          HashMap<String, ArrayList<String>> technicianMap) throws Exception {
        groupList.clear();
        technicianMap.clear();
        JSONArray array = getDetailArray(result);
        if (array != null) {
            int length = array.length();
            for (int i = 0; i < length; i++) {
                JSONObject json = array.getJSONObject(i);
                String group_name = json.optString(getString(R.string.groupname_site_api_key));
                groupList.add(group_name);
                ArrayList<String> technician_list = new ArrayList<String>();
                if (json.has(getString(R.string.technicians_site_api_key))) {
                    JSONArray technicianArray = json.getJSONArray(getString(R.string.technicians_site_api_key));
                    int technician_length = technicianArray.length();
                    for (int j = 0; j < technician_length; j++) {
                        JSONObject technicianObject = technicianArray.getJSONObject(j);
                        String name = technicianObject.optString(getString(R.string.name_site_api_key));
                        technician_list.add(name);
                    }
                }
                technicianMap.put(group_name, technician_list);
            }
        }
    }
    /**
     * This mirrors parseSiteTechnicianResult for accounts and their site names.
     */
    public void parseAccountSiteResult(String result,
                                          ArrayList<String> accountList,
                                          HashMap<String, ArrayList<String>> sitesMap) throws Exception {
        accountList.clear();
        sitesMap.clear();
        JSONArray array = getDetailArray(result);
        if (array != null) {
            int length = array.length();
            for (int i = 0; i < length; i++) {
                JSONObject json = array.getJSONObject(i);
                String account_name = json.optString(getString(R.string.accountname_addrequest_api_key));
                accountList.add(account_name);
                ArrayList<String> site_list = new ArrayList<String>();
                if (json.has(getString(R.string.sites_addrequest_api_key))) {
                    JSONArray siteArray = json.getJSONArray(getString(R.string.sites_addrequest_api_key));
                    int site_length = siteArray.length();
                    for (int j = 0; j < site_length; j++) {
                        JSONObject siteObject = siteArray.getJSONObject(j);
                        String name = siteObject.optString(getString(R.string.sitename_addrequest_api_key));
                        site_list.add(name);
                    }
                }
                sitesMap.put(account_name, site_list);
            }
        }
    }

	/**
	 * This reads priority under the default resource key.
	 */
	public String getPriority(JSONObject detailObject) {
		return getPriority(detailObject, getString(R.string.priority_api_key));
	}

	public String getPriority(JSONObject detailObject, String key) {
		String priority = detailObject.optString(key,
                getString(R.string.priority_not_set));
		if (priority.equals("-") || priority.equals("")) {
			priority = getString(R.string.priority_not_set);
		}
		return priority;
	}

	/**
	 * The list is cleared first. The all-groups entry is renamed to the all-technicians value and
	 * moved to the front. If more than one such entry exists, each goes to index 0, so the last
	 * one ends up first.
	 */
	public void parseSiteGroupResult(String result,
                                     ArrayList<JSONObject> groupList) throws Exception {
		groupList.clear();
		JSONArray array = getDetailArray(result);
		if (array != null) {
			int length = array.length();
			for (int i = 0; i < length; i++) {
				JSONObject group = array.getJSONObject(i);
				String groupName = group
						.optString(getString(R.string.groupname_site_api_key));
				if (groupName.equals(getString(R.string.all_groups_tech_key))) {
					group.put(getString(R.string.groupname_site_api_key),
                            getString(R.string.all_tech_value));
					groupList.add(0, group);
				} else {
					groupList.add(group);
				}
			}
		}
	}
	
	/**
	 * This maps each group name to its id, sorted by name, using the literal keys GROUPNAME and
	 * GROUPID. A missing id becomes "0".
	 */
	public void parseSiteGroupResult(String result,
                                     TreeMap<String, String> groupList) throws Exception {
		groupList.clear();
		JSONArray array = getDetailArray(result);
		if (array != null) {
			int length = array.length();
			for (int i = 0; i < length; i++) {
				JSONObject group = array.getJSONObject(i);
				String name = group.optString("GROUPNAME");
				String id = Integer.toString(group.optInt("GROUPID"));
				groupList.put(name,id);
			}
		}
	}
	
	/**
	 * The map is cleared and refilled with each technician name mapped to its id as text. A
	 * repeated name keeps the last id.
	 */
	public void parseTechnicians(String result, TreeMap<String, String> tecnicianList) throws Exception {
		tecnicianList.clear();
		JSONArray array= getDetailArray(result);
		if(array!=null){
			int arrayLength= array.length();
			for(int i=0; i<arrayLength; i++) {
				JSONObject technician=  array.getJSONObject(i);
				String name= technician.optString("TECHNICIANNAME");
				String id= Integer.toString(technician.optInt("TECHNICIANID"));
				tecnicianList.put(name, id); 
			} 
		}
		
		}

    /**
     * The response is read as a plain top-level object, not an operation envelope. A parse failure
     * gives null, and a missing key gives the empty string.
     */
    public String parseAdResponse(String resultString) {
        String isAdSite = null;
        try {
            JSONObject respObj = new JSONObject(resultString);
            isAdSite = respObj.optString(getString(R.string.is_ad_enabled_key));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return isAdSite;
    }

   	/**
   	 * This gives null when the text does not parse or when the key is absent or does not hold an
   	 * array.
   	 */
   	public JSONArray parseDomainNames(String resultString) {
        JSONArray domainList = null;
        try {
            JSONObject respObj = new JSONObject(resultString);
            domainList = respObj.optJSONArray(getString(R.string.domain_list_key));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return domainList;
    }
}
