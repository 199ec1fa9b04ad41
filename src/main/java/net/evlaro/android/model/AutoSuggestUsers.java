package net.evlaro.android.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * autosuggestusers.json: members whose name starts with the typed text.
 */
public class AutoSuggestUsers extends BaseModel {

    @SerializedName("users")
    private List<User> users = new ArrayList<>();

    public List<User> getUsers() {
        return users;
    }
}
