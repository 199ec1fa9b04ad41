/*
 * Checks PostPresenter's link previews against pages on the test server. Each presenter is built
 * on a plain Robolectric activity and given a view that appends every update it receives to the
 * shared updates list. A test waits for a first update and then reads the presenter's getters.
 * Text that is no link gives a null update. Two quick fetches must give exactly one update, for
 * the later link.
 */
package net.evlaro.android.post;

import net.evlaro.android.TestEvlaroApplication;
import net.evlaro.android.post.presenter.PostPresenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static net.evlaro.android.TestEvlaroApplication.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The link preview's rules: Open Graph tags first, then the page's title and its host; no preview
 * for what is no web address; the newest link wins over one still loading.
 */
@RunWith(RobolectricTestRunner.class)
public class PostPresenterTest {

    private static final Duration WAIT = Duration.ofSeconds(15);

    /**
     * A synchronized list, since the presenter adds to it while the test's waits read it.
     */
    private final List<PostPresenter> updates = Collections.synchronizedList(new ArrayList<>());

    private PostPresenter presenter() {
        PostPresenter presenter = new PostPresenter(Robolectric.buildActivity(android.app.Activity.class).get());
        // The view is updates::add, so each update the presenter sends is recorded in arrival
        // order.
        presenter.setView(updates::add);
        return presenter;
    }

    private static String site() {
        return TestEvlaroApplication.server().baseUrl();
    }

    @Test
    public void openGraphTagsGiveThePreview() throws Exception {
        PostPresenter presenter = presenter();
        presenter.fetchPreview(site() + "product/103/trail-running-shoes");
        assertTrue(runUntil(() -> !updates.isEmpty(), WAIT));

        // The update handed to the view is the presenter itself, so its getters hold the preview.
        assertSame(presenter, updates.get(0));
        assertEquals("Trail Running Shoes", presenter.pageTitle());
        assertEquals("Trail Running Shoes at Threadline", presenter.description());
        assertEquals(site() + "img/product-trail-running-shoes.png", presenter.imageUrl());
        assertEquals("Threadline", presenter.siteName());
    }

    @Test
    public void pageWithoutTagsFallsBackToItsTitleAndHost() throws Exception {
        PostPresenter presenter = presenter();
        presenter.fetchPreview(site() + "f/1002");
        assertTrue(runUntil(() -> !updates.isEmpty(), WAIT));

        assertEquals("Noise Cancelling Headphones", presenter.pageTitle());
        assertNull(presenter.imageUrl());
        // With no site name tag the URL's host is used; the server is addressed as 127.0.0.1.
        assertEquals("127.0.0.1", presenter.siteName());
    }

    @Test
    public void noWebAddressGivesNoPreviewAndTheNewestLinkWins() throws Exception {
        PostPresenter presenter = presenter();
        presenter.fetchPreview("not a link");
        assertTrue(runUntil(() -> !updates.isEmpty(), WAIT));
        // A null update is how the presenter reports that there is no preview.
        assertNull(updates.get(0));

        updates.clear();
        presenter.fetchPreview(site() + "product/101/old-link");
        // Fetched straight after the old link, before that one's answer can arrive.
        presenter.fetchPreview(site() + "product/101/new-link");
        assertTrue(runUntil(() -> !updates.isEmpty(), WAIT));
        // The pause gives a late answer for the old link time to show up; still exactly one update
        // must remain, titled from the new link.
        Thread.sleep(300);
        assertEquals(1, updates.size());
        assertEquals("New Link", presenter.pageTitle());
    }
}
