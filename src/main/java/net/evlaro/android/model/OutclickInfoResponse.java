/*
 * Carries the strategies list under the JSON key strategies; null when the key is absent.
 */
package net.evlaro.android.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OutclickInfoResponse extends BaseModel
{
    @SerializedName("strategies")
    private List<OutclickStrategy> strategies;


    public List<OutclickStrategy> getStrategies() {
        return strategies;
    }
}
