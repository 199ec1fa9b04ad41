package net.evlaro.android.deals;

import androidx.fragment.app.Fragment;

import net.evlaro.android.model.Deal;
import net.evlaro.android.model.Thread;

/**
 * The comments block of DealDetailFragment. It is CommentsFragment (pages, reply, give-rep, edit)
 * driven by the detail screen, which fetches the thread itself and hands it over, and it reports
 * back through CommentsListener to scroll the detail screen and end its refresh.
 */
public class CommentsController extends CommentsFragment implements CommentsFragment.CommentsCallbacks {

    private CommentsListener listener;

    public static CommentsController newInstance(Deal deal) {
        CommentsController controller = new CommentsController();
        controller.setDeal(deal);
        return controller;
    }

    /**
     * The host listens through CommentsListener; this controller answers CommentsFragment's own
     * callbacks and passes them on.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        listener = (CommentsListener) fragment;
        super.onAttachFragment(this);
    }

    /**
     * Binds the thread at once when the view exists, else when the fragment resumes.
     */
    @Override
    public void setThread(Thread thread) {
        super.setThread(thread);
        if (getView() != null) {
            bindThread(thread);
        } else {
            setPendingLoad(true);
        }
    }

    public void refresh() {
        reloadPage();
    }

    public void loadPostPage(int postId, int page) {
        jumpToPost(postId, page);
    }

    public void scrollToLastPost() {
        goToLastPage();
    }

    @Override
    public void onCommentsReset() {
        listener.onCommentsLoaded();
    }

    @Override
    public void onCommentsRefresh() {
        listener.fullScrollDown();
    }

    @Override
    public void scrollToPosition(int scrollY) {
        listener.smoothScrollTo(scrollY);
    }

    @Override
    public void onCommentsShown() {
        listener.smoothScrollToTopOfComments();
    }

    public interface CommentsListener {
        void smoothScrollTo(int y);

        void smoothScrollToTopOfComments();

        void fullScrollDown();

        void onCommentsLoaded();
    }
}
