/*
 * A menu row that starts out indented and carries a forum id, which getForumId returns.
 */
package net.evlaro.android.menu;

public class ForumMenuItem extends SlickMenuItem {
    private int forumId;

    public ForumMenuItem(String forum, int id, int type, int forumId) {
        super(forum, id, type);
        setIndent(true);
        this.forumId = forumId;
    }

    public int getForumId() {
        return forumId;
    }
}
