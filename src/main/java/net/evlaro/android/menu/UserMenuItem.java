/*
 * A user row with type 955, built from the user layout. It shows the name, title, post count,
 * reputation and avatar. The name and title are parsed as HTML, the counts get localized labels in
 * front, and the avatar is loaded from its URL at the stored size.
 */
package net.evlaro.android.menu;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;

import net.evlaro.android.R;

public class UserMenuItem extends SlickMenuItem{
    private String username;
    private String userTitle;
    private int postCount;
    private int reputation;
    private String avatarUrl;
    /**
     * These defaults of 100 are always overwritten. The constructor takes the height before the
     * width.
     */
    private int avatarWidth = 100;
    private int avatarHeight = 100;

    public UserMenuItem(String username, String userTitle, int postCount, int reputation, String avatar, int avHeight, int avWidth){
        super(955, R.layout.menu_user_item, R.id.menu_item_container);
        this.username = username;
        this.userTitle = userTitle;
        this.postCount = postCount;
        this.reputation = reputation;
        this.avatarUrl = avatar;
        this.enable = true;
        this.avatarWidth = avWidth;
        this.avatarHeight = avHeight;
    }

    @Override
    public View getView(View convert, ViewGroup parent, AQuery aq, LayoutInflater inflater) {
        View view = convertView(convert, parent, inflater);
        aq.recycle(view);

        // A null name or title sets nothing, so a reused row keeps its earlier text.
        if(username != null) aq.find(R.id.menu_user_name).text(Html.fromHtml(username));
        if(userTitle != null) aq.find(R.id.menu_user_title).text(Html.fromHtml(userTitle));
        // The label and number are joined with one space, for example the posts label followed by
        // " 42".
        aq.find(R.id.menu_user_posts).text(inflater.getContext().getString(R.string.menu_user_posts) + " " + postCount);
        aq.find(R.id.menu_user_rep).text(inflater.getContext().getString(R.string.menu_user_rep) + " " + reputation);
        if(avatarUrl != null){
            // The two true flags ask AQuery to use its memory and file caches for the image.
            aq.id(R.id.menu_user_avatar).image(avatarUrl, true, true).width(avatarWidth).height(avatarHeight).visible();
        }else{
            // With no URL, the avatar is sized but invisible. It still takes its space, so the row
            // lines up with rows that have avatars.
            aq.find(R.id.menu_user_avatar).width(avatarWidth).height(avatarHeight).invisible();
        }

        return view;
    }
}
