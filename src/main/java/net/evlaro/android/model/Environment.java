package net.evlaro.android.model;

/**
 * A server environment offered by the settings screen's environment picker: its name and base URL.
 */
public class Environment {

    private String name;
    private String url;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
