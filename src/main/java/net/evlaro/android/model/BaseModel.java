/*
 * Carries the status fields shared by API responses, which other model classes extend. @Parcel
 * lets Parceler wrap it, and the fields are package-private so BaseModel$$Parcelable can read and
 * set them directly.
 */
package net.evlaro.android.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.parceler.Parcel;

/**
 * Generic base object
 */
@Parcel
public class BaseModel implements Serializable {
    public static final String SUCCESS = "success";
    public static final String ERROR = "error";
    public static final String ERROR_INVALID_AUTH = "Invalid auth_token and apikey";
    public static final int ERROR_CODE_CREATE_EVLARO_ACCOUNT = 21;

    @SerializedName("status")
    String status;

    @SerializedName("message")
    String message;

    @SerializedName("display_error_message")
    boolean displayErrorMessage;

    @SerializedName("code")
    int code;

    @SerializedName("lastrequest")
    String lastRequest;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Keeps the lowercase name isdisplayErrorMessage and returns the display_error_message flag.
     */
    public boolean isdisplayErrorMessage() {
        return displayErrorMessage;
    }

    public int getCode() {
        return code;
    }

    public String getLastRequest() {
        return lastRequest;
    }
}
