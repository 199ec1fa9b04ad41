/*
 * Reply to adding a forum post, of which only the thread id under the key threadid is read.
 */
package net.evlaro.android.model;

import com.google.gson.annotations.SerializedName;

public class ForumAddPostResponse extends BaseModel
{
    
    @SerializedName("threadid")
    private int threadId;
    
    public int getThreadId()
    {
        return threadId;
    }

}
