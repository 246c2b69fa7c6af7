/*
 * Holds the signed-in user's name, login, currency and a set of permission flags as a singleton
 * read from a JSON object. On first access the constructor parses the permission string kept on
 * AppDelegate. setPermissionAttributes can be called again later with a fresh object to overwrite
 * the fields, and the getters return the last stored values. Flags stay false until a parse sets
 * them.
 */
package com.calvodex.scp.util;

import com.calvodex.scp.R;

import org.json.JSONException;
import org.json.JSONObject;

public enum  Permissions {
    INSTANCE;

    /**
     * Captured when the enum instance is created, so AppDelegate.delegate must already be set by
     * then.
     */
    AppDelegate appDelegate = AppDelegate.delegate;



    /**
     * One flag per permission key; each is true only when its JSON value reads as true or yes.
     */
    private boolean delOtherUserNotes;
    private boolean editOtherUserNotes;
    private boolean deleteRequests;
    private boolean closeComment;
    private boolean addRequestNotes;
    private boolean editRequestNotes;
    private boolean deleteRequestNotes;
    private boolean createRequests;
    private boolean modifyRequests;
    private boolean closingRequest;
    private boolean addingRequester;
    private boolean modifyingDueTime;
    private boolean modifyResolution;
    private boolean editingRequester;
    private boolean mergingRequests;
    private boolean assigningTechnician;
    private boolean forwardingRequest;
    private boolean replyToRequest;
    private boolean viewRequests;
    /**
     * currency, userName and userMailId stay null until setPermissionAttributes runs with a
     * non-null object.
     */
    private String currency;
    private String userName;
    private String userMailId;


    /**
     * When the stored string is null or not valid JSON, nothing is set: every flag stays false and
     * the strings stay null.
     */
    Permissions() {
        try{
            String permissions = appDelegate.permissions;
            if(permissions != null){
                JSONObject permissionObject = new JSONObject(permissions);
                setPermissionAttributes(permissionObject);
            }
        }catch(JSONException e){
            e.printStackTrace();
        }

    }

    /**
     * A null object changes nothing. Every flag is read through getValue, so a missing key, which
     * optString returns as an empty string, becomes false.
     */
    public void setPermissionAttributes(JSONObject permissionObject){
        if (permissionObject != null) {
            // A missing name or login becomes an empty string, while a missing currency falls back
            // to the currency_value resource.
            userName = permissionObject.optString(appDelegate.getString(R.string.technicianname_api_key));
            userMailId = permissionObject.optString(appDelegate.getString(R.string.loginname_api_key));
            currency = permissionObject.optString(appDelegate.getString(R.string.currency_api_key), appDelegate.getString(R.string.currency_value));

            modifyResolution = getValue(permissionObject.optString(appDelegate.getString(R.string.modifyResolution_api_key)));
            editingRequester = getValue(permissionObject.optString(appDelegate.getString(R.string.editingRequester_api_key)));
            mergingRequests = getValue(permissionObject.optString(appDelegate.getString(R.string.mergingRequests_api_key)));
            assigningTechnician = getValue(permissionObject.optString(appDelegate.getString(R.string.assigningTechnician_api_key)));
            deleteRequests = getValue(permissionObject.optString(appDelegate.getString(R.string.deleteRequests_api_key)));
            viewRequests = getValue(permissionObject.optString(appDelegate.getString(R.string.viewRequests_api_key)));
            // The forward and reply flags are read only when getBuild7944 returns "yes" in any
            // case. Otherwise they keep whatever they held before, which is false on first load.
            if ((appDelegate.getBuild7944() != null) && (appDelegate.getBuild7944().equalsIgnoreCase("yes"))) {
                forwardingRequest = getValue(permissionObject.optString(appDelegate.getString(R.string.forwardingRequest_api_key)));
                replyToRequest = getValue(permissionObject.optString(appDelegate.getString(R.string.replyToRequest_api_key)));
            }
            modifyingDueTime = getValue(permissionObject.optString(appDelegate.getString(R.string.modifyingDueTime_api_key)));
            addingRequester = getValue(permissionObject.optString(appDelegate.getString(R.string.addingRequester_api_key)));
            closingRequest = getValue(permissionObject.optString(appDelegate.getString(R.string.closingRequest_api_key)));
            createRequests = getValue(permissionObject.optString(appDelegate.getString(R.string.CreateRequests_api_key)));
            modifyRequests = getValue(permissionObject.optString(appDelegate.getString(R.string.modifyRequests_api_key)));
            closeComment = getValue(permissionObject.optString(appDelegate.getString(R.string.CloseComment_api_key)));
            addRequestNotes = getValue(permissionObject.optString(appDelegate.getString(R.string.addRequestNotes_api_key)));
            editRequestNotes = getValue(permissionObject.optString(appDelegate.getString(R.string.editRequestNotes_api_key)));
            deleteRequestNotes = getValue(permissionObject.optString(appDelegate.getString(R.string.deleteRequestNotes_api_key)));
            editOtherUserNotes = getValue(permissionObject.optString(appDelegate.getString(R.string.editOtherUserNotes_api_key)));
            delOtherUserNotes = getValue(permissionObject.optString(appDelegate.getString(R.string.delOtherUserNotes_api_key)));
        }
    }

    /**
     * Accepts "true" or "yes" ignoring case. "TRUE" and "Yes" give true, while "1", "false" or ""
     * give false.
     */
    private boolean getValue(String permission) {
        return permission.equalsIgnoreCase("true") || permission.equalsIgnoreCase("yes");
    }

    /**
     * Getters return fields as last set and do not reread AppDelegate, so a changed permission
     * string shows up only after setPermissionAttributes is called again.
     */
    public boolean getAddRequestNotes(){
        return addRequestNotes;
    }

    public boolean getEditRequestNotes(){
        return editRequestNotes;
    }

    public boolean getDeleteRequestNotes(){
        return deleteRequestNotes;
    }

    public boolean getEditOtherUserNotes(){
        return editOtherUserNotes;
    }

    public boolean getDelOtherUserNotes(){
        return delOtherUserNotes;
    }

    public String getUserName(){
        return userName;
    }

    public String getUserMailId(){
        return userMailId;
    }

    public String getCurrency(){
        return currency;
    }

    public boolean getmodifyResolution(){
        return modifyResolution;
    }

    public boolean getEditingRequester(){
        return editingRequester;
    }

    public boolean getMergingRequests(){
        return mergingRequests;
    }

    public boolean getAssigningTechnician(){
        return assigningTechnician;
    }

    public boolean getDeleteRequests(){
        return deleteRequests;
    }

    /**
     * Stays false unless the build check in setPermissionAttributes passed on some load.
     */
    public boolean getForwardingRequest(){
        return forwardingRequest;
    }

    public boolean getReplyToRequest(){
        return replyToRequest;
    }

    public boolean getViewRequests(){
        return viewRequests;
    }

    public boolean getModifyingDueTime(){
        return modifyingDueTime;
    }

    public boolean getAddingRequester(){
        return addingRequester;
    }

    public boolean getClosingRequest(){
        return closingRequest;
    }

    public boolean getCreateRequests(){
        return createRequests;
    }

    public boolean getModifyRequests(){
        return modifyRequests;
    }

    public boolean getCloseComment(){
        return closeComment;
    }
}
