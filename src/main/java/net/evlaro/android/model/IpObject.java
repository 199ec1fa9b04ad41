/*
 * Reads the is_eu flag from JSON, false when the key is missing.
 */
package net.evlaro.android.model;

import com.google.gson.annotations.SerializedName;

public class IpObject extends BaseModel
{
    @SerializedName("is_eu")
    private boolean eu = false;

    public boolean isEu() {
        return eu;
    }
}
