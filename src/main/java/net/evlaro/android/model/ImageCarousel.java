/*
 * One carousel entry: four image URLs, each under a JSON key carrying a number in its name, plus
 * the inappurl link, all read-only strings.
 */
package net.evlaro.android.model;

import com.google.gson.annotations.SerializedName;

public class ImageCarousel extends BaseModel
{
    
    @SerializedName("image480url")
    private String image480Url;
    
    @SerializedName("image720url")
    private String image720Url;

    @SerializedName("image1080url")
    private String image1080Url;
    
    @SerializedName("image1280url")
    private String image1280Url;
    
    /**
     * Nothing here chooses among the URLs; callers pick a getter.
     */
    @SerializedName("inappurl")
    private String inAppUrl;
    
    public String getImage480Url()
    {
        return image480Url;
    }

    public String getImage720Url()
    {
        return image720Url;
    }

    public String getImage1080Url() {
		return image1080Url;
	}
    
    public String getImage1280Url() {
		return image1280Url;
	}

    public String getInAppUrl()
    {
        return inAppUrl;
    }
    
}
