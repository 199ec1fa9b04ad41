package net.evlaro.android.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of comments handed to the comment adapters.
 */
public class Posts {

    private List<Post> posts;

    public Posts() {
        posts = new ArrayList<>();
    }

    public Posts(List<Post> posts) {
        this.posts = posts;
    }

    public List<Post> getPosts() {
        return posts;
    }
}
