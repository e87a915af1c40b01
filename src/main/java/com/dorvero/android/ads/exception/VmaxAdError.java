/*
 * Describes an ad failure by a code, a title and a description. A static block fills a shared
 * table of five known errors keyed by their code strings, and getErrorList hands that table out.
 * Instances are mutable through their setters, and that includes the entries in the table.
 */
package com.dorvero.android.ads.exception;

import java.util.HashMap;
import java.util.Map;

/**
 * An error an ad request or an ad ends with: code, title and description.
 */
public class VmaxAdError {

    /**
     * Its values are always VmaxAdError instances, though the map is typed Object, so readers must
     * cast.
     */
    private static final Map<String, Object> errorList = new HashMap<String, Object>();

    static {
        add("1001", "ERROR_NO_FILL", "No ad for this zone");
        add("1002", "ERROR_NETWORK_ERROR", "No connection to the ad server");
        add("1003", "ERROR_TIMEOUT", "The ad request timed out");
        add("1004", "ERROR_INVALID_RESPONSE", "The ad server's answer is not a valid ad");
        add("1010", "ERROR_RENDITION_ERROR", "The ad could not be shown");
    }

    private String errorCode;
    private String errorTitle;
    private String errorDescription;

    public VmaxAdError(String errorCode, String errorTitle, String errorDescription) {
        this.errorCode = errorCode;
        this.errorTitle = errorTitle;
        this.errorDescription = errorDescription;
    }

    private static void add(String code, String title, String description) {
        errorList.put(code, new VmaxAdError(code, title, description));
    }

    /** The known errors by code. */
    public static Map<String, Object> getErrorList() {
        // Returns the static map itself, so a caller that changes it, or changes an entry through
        // a setter, changes it for every other reader too.
        return errorList;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorTitle() {
        return errorTitle;
    }

    public void setErrorTitle(String errorTitle) {
        this.errorTitle = errorTitle;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }
}
