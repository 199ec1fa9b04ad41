/*
 * Flattens server-described sections into one list of mixed rows and binds each row as a header,
 * deal, coupon or carousel. addSections appends rows and stamps each card container with its list
 * position, which a tap later passes to the deal screen. getItemViewType picks the holder from the
 * row's runtime class and the container's content type, and onBindViewHolder casts the row back on
 * that basis. The theme is cached by refreshState and read on every bind, so a theme change needs
 * refreshState and then refreshItems. Taps go through open, which logs an analytics event with the
 * values given to the setters and then hands off to whichever host activity type the adapter was
 * built with.
 */
package net.evlaro.android.screen;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import io.flutter.embedding.engine.FlutterEngine;

import net.evlaro.android.Analytics;
import net.evlaro.android.NavigationPage;
import net.evlaro.android.R;
import net.evlaro.android.SpecialEventsActivity;
import net.evlaro.android.browse.BrowseStoreDetailFragment;
import net.evlaro.android.flutter.FlutterViewEngine;
import net.evlaro.android.model.CarouselCard;
import net.evlaro.android.model.Container;
import net.evlaro.android.model.Deal;
import net.evlaro.android.model.Section;
import net.evlaro.android.model.Value;
import net.evlaro.android.search.SearchActivity;
import net.evlaro.android.utility.AppSettings;
import net.evlaro.android.widgets.CarouselWidget;

/**
 * The rows of a server-described screen page: each section adds its header and one row per
 * container (a deal or a coupon card), and a "carousel" section adds one CarouselWidget row whose
 * cards are its containers. A tap opens what the container's click target names, through the
 * host the screen runs in.
 */
public class ScreenAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Row kinds returned by getItemViewType; onCreateViewHolder's default branch is the one that
     * builds TYPE_DEAL rows.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_DEAL = 1;
    private static final int TYPE_COUPON = 2;
    private static final int TYPE_CAROUSEL = 3;

    private final Context context;
    private final FlutterViewEngine flutterViewEngine;
    private final FlutterEngine flutterEngine;
    private final AdapterSource source;
    private final ScreenFragment fragment;
    private final LayoutInflater inflater;
    private final Activity activity;

    /** Rows in order: a String is a section header, a Container a card, a Section a carousel. */
    private final List<Object> items = new ArrayList<>();
    /**
     * screenType and screenContentId go into every click event and pageTitle to the deal screen;
     * each stays null until its setter is called.
     */
    private String screenType;
    private String screenContentId;
    private String pageTitle;
    /**
     * Only stored and read back; nothing in this adapter checks it.
     */
    private boolean pagingFinished;
    /**
     * A copy of AppSettings.midnightMode taken at construction and on refreshState; binding never
     * reads the setting directly.
     */
    private boolean midnight;
    /**
     * The carousel widget bound most recently: null before any carousel binds and after reset, and
     * not necessarily the one now on screen.
     */
    private CarouselWidget activeWidget;

    public ScreenAdapter(Context context, FlutterViewEngine flutterViewEngine, FlutterEngine flutterEngine, AdapterSource source,
                         ScreenFragment fragment, LayoutInflater inflater, Activity activity) {
        this.context = context;
        this.flutterViewEngine = flutterViewEngine;
        this.flutterEngine = flutterEngine;
        this.source = source;
        this.fragment = fragment;
        this.inflater = inflater;
        this.activity = activity;
        // Called here so the theme is known before the first bind.
        refreshState();
    }

    /** Appends a page's sections after the rows already shown (paging adds the next page this way). */
    public void addSections(List<Section> sections, RecyclerView list) {
        // Nothing here notifies the RecyclerView, so the caller must notify after appending; a
        // null list is ignored and an empty one adds nothing.
        if (sections == null) {
            return;
        }
        for (Section section : sections) {
            // A section's header row always comes before its content, including a carousel's; a
            // null or empty header adds no row.
            if (!TextUtils.isEmpty(section.getHeader())) {
                items.add(section.getHeader());
            }
            // If either field says "carousel", the whole section becomes one row; its containers
            // are not added as rows and get no index.
            if ("carousel".equals(section.getSectionType()) || "carousel".equals(section.getContainerType())) {
                items.add(section);
            } else if (section.getContainers() != null) {
                for (Container container : section.getContainers()) {
                    // The index is the position the container is about to take; after [header] the
                    // first card gets 1. It stays right only while earlier rows are not removed
                    // through getItems.
                    container.setIndex(items.size());
                    items.add(container);
                }
            }
        }
    }

    /**
     * The live backing list, not a copy; callers that clear or edit it must notify the adapter
     * themselves.
     */
    public List<Object> getItems() {
        return items;
    }

    /** Forgets the carousel row in view; the rows themselves are cleared by the caller. */
    public void reset() {
        activeWidget = null;
    }

    /** Reads the theme again, so rebound rows follow a theme change. */
    public void refreshState() {
        midnight = AppSettings.midnightMode;
    }

    /** Rebinds the rows on screen (votes, favourites and theme may have changed elsewhere). */
    public void refreshItems() {
        // Rebinds every row, which rereads midnight and replaces click listeners; a carousel row
        // bound to the same Section keeps its cards.
        notifyItemRangeChanged(0, items.size());
    }

    public CarouselWidget getActiveWidget() {
        return activeWidget;
    }

    public void setPagingFinished(boolean pagingFinished) {
        this.pagingFinished = pagingFinished;
    }

    public boolean isPagingFinished() {
        return pagingFinished;
    }

    public void setScreenType(String screenType) {
        this.screenType = screenType;
    }

    public void setScreenContentId(String screenContentId) {
        this.screenContentId = screenContentId;
    }

    public void setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // String and Section are tested before the Container cast, because only the remaining rows
        // are Containers.
        Object item = items.get(position);
        if (item instanceof String) {
            return TYPE_HEADER;
        } else if (item instanceof Section) {
            return TYPE_CAROUSEL;
        } else if ("coupon".equals(((Container) item).getContentType())) {
            return TYPE_COUPON;
        }
        return TYPE_DEAL;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_HEADER:
                return new HeaderHolder(inflater.inflate(R.layout.screen_section_header, parent, false));
            case TYPE_CAROUSEL:
                return new CarouselHolder(inflater.inflate(R.layout.screen_carousel, parent, false));
            case TYPE_COUPON:
                return new CouponHolder(inflater.inflate(R.layout.screen_coupon_row, parent, false));
            default:
                return new DealHolder(inflater.inflate(R.layout.screen_deal_row, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object item = items.get(position);
        // Dark grey text on the light theme, white in midnight mode.
        int textColor = midnight ? Color.WHITE : Color.parseColor("#212121");
        if (holder instanceof HeaderHolder) {
            ((HeaderHolder) holder).title.setText((String) item);
            ((HeaderHolder) holder).title.setTextColor(textColor);
        } else if (holder instanceof DealHolder) {
            bindDeal((DealHolder) holder, (Container) item, textColor);
        } else if (holder instanceof CouponHolder) {
            bindCoupon((CouponHolder) holder, (Container) item, textColor);
        } else if (holder instanceof CarouselHolder) {
            bindCarousel((CarouselHolder) holder, (Section) item, position);
        }
    }

    private void bindDeal(DealHolder h, final Container container, int textColor) {
        Value v = container.getValue();
        h.title.setText(v.getTitle());
        h.title.setTextColor(textColor);
        h.price.setText(v.getPrice());
        h.listPrice.setText(v.getListPrice());
        // OR-ing keeps the view's other paint flags, and doing it again on a rebind changes
        // nothing.
        h.listPrice.setPaintFlags(h.listPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        h.store.setText(v.getStoreName());
        h.score.setText(context.getString(R.string.screen_deal_score, v.getScore(), v.getComments()));
        // The flag is hidden explicitly because holders are recycled and may still show a previous
        // deal's flag.
        if (v.getStatusFlag() != null && !TextUtils.isEmpty(v.getStatusFlag().getFlagtext())) {
            h.flag.setVisibility(View.VISIBLE);
            h.flag.setText(v.getStatusFlag().getFlagtext());
        } else {
            h.flag.setVisibility(View.GONE);
        }
        loadImage(v.getImageUrl(), h.image);
        // The listener is replaced on each bind so a recycled row opens its current container.
        h.itemView.setOnClickListener(view -> open(container));
    }

    private void bindCoupon(CouponHolder h, final Container container, int textColor) {
        Value v = container.getValue();
        h.title.setText(v.getTitle());
        h.title.setTextColor(textColor);
        h.description.setText(v.getDescription());
        h.store.setText(v.getStoreName());
        // The code is shown only when the value says it has one and the text is non-empty.
        if (v.getHasCouponCode() && !TextUtils.isEmpty(v.getCouponCode())) {
            h.code.setVisibility(View.VISIBLE);
            h.code.setText(v.getCouponCode());
        } else {
            h.code.setVisibility(View.GONE);
        }
        loadImage(v.getImageUrl(), h.image);
        h.itemView.setOnClickListener(view -> open(container));
    }

    /** The carousel's cards are built once per section bound to the widget; a rebind only moves it to its new place. */
    private void bindCarousel(CarouselHolder h, Section section, int position) {
        CarouselWidget widget = h.widget;
        // Position and parent are refreshed on every bind, even when the cards are kept.
        widget.setPositionInList(position);
        widget.setWidgetParent(fragment.screenTypeFragment);
        // Cards are rebuilt only when this holder last built a different Section object (identity,
        // not equality); a section with no container list leaves the widget's cards as they were.
        if (h.section != section && section.getContainers() != null) {
            h.section = section;
            List<CarouselCard> cards = new ArrayList<>();
            for (final Container container : section.getContainers()) {
                View cardView = inflater.inflate(R.layout.screen_carousel_card, widget, false);
                ((TextView) cardView.findViewById(R.id.carousel_card_title)).setText(container.getValue().getTitle());
                loadImage(container.getValue().getImageUrl(), cardView.findViewById(R.id.carousel_card_image));
                CarouselCard card = new CarouselCard();
                card.setView(cardView);
                card.setClickListener(view -> open(container));
                cards.add(card);
            }
            // An empty card list is still handed to the widget, but buildCarousel runs only when
            // there is at least one card.
            widget.setCards(cards);
            if (!cards.isEmpty()) {
                widget.buildCarousel();
            }
        }
        activeWidget = widget;
    }

    private void loadImage(String url, ImageView view) {
        // Cancelling drops a load still pending from the row's previous use, so an older image
        // cannot land after the placeholder.
        if (TextUtils.isEmpty(url)) {
            Picasso.with(context).cancelRequest(view);
            view.setImageResource(R.drawable.screen_card_placeholder);
        } else {
            Picasso.with(context).load(url).placeholder(R.drawable.screen_card_placeholder).into(view);
        }
    }

    /**
     * Opens a card: a deal in the host's deal screen, a store's card (coupon, ad scan) at that store's
     * page, anything else at its click target's link.
     */
    void open(Container container) {
        Value value = container.getValue();
        // null when the container has no click target; the hosts below check for that only on some
        // paths.
        String url = container.getClickTarget() != null ? container.getClickTarget().getUrl() : null;
        Bundle params = new Bundle();
        params.putString("ScreenType", screenType);
        params.putString("PageVariant", screenContentId);
        params.putString("Source", source.name());
        // ContentId is logged as null when the container has no tracking data.
        params.putString("ContentId", container.getTracking() != null ? container.getTracking().getContentId() : null);
        Analytics.trackEvent("Screen Item Click", params);

        // A deal is a non-coupon whose thread id is all digits: "12345" qualifies, while "12a" or
        // an empty id does not, which keeps the parseInt calls below from failing on letters.
        boolean isDeal = !"coupon".equals(container.getContentType()) && value.getThreadId() != null && value.getThreadId().matches("\\d+");
        // The host is chosen by activity type; any other activity only gets the analytics event.
        if (activity instanceof SpecialEventsActivity) {
            if (isDeal) {
                Deal deal = new Deal();
                // The deal is built from the card's own fields so the detail screen can open
                // without first fetching them.
                deal.setThreadId(Integer.parseInt(value.getThreadId()));
                deal.setStoreName(value.getStoreName());
                deal.setScore(value.getScore());
                deal.setNumReplies(value.getComments());
                ((SpecialEventsActivity) activity).showDealDetail(deal, fragment, container.getIndex(), pageTitle);
            } else if (value.getStoreId() > 0) {
                ((SpecialEventsActivity) activity).showScreenType("evlaro://store/" + value.getStoreId());
            } else if (url != null) {
                ((SpecialEventsActivity) activity).showScreenType(url);
            }
        } else if (activity instanceof NavigationPage) {
            // NavigationPage passes the url to handleDeepLink even when it is null.
            if (isDeal) {
                ((NavigationPage) activity).showThreadDetail(Integer.parseInt(value.getThreadId()), fragment, false);
            } else if (value.getStoreId() > 0) {
                // The store page takes the place of the tab content.
                openStorePage(value, R.id.tab_fragment);
            } else {
                ((NavigationPage) activity).handleDeepLink(url);
            }
        } else if (activity instanceof SearchActivity) {
            // Here a deal never opens as a deal: isDeal only keeps it off the store path, and it
            // goes to its click target's link if it has one.
            if (!isDeal && value.getStoreId() > 0) {
                openStorePage(value, R.id.search_fragment);
            } else if (url != null) {
                ((SearchActivity) activity).handleDeepLink(url);
            }
        }
    }

    /** A store's card (a coupon, an ad scan) opens that store's page over the screen. */
    private void openStorePage(Value value, int container) {
        // The store fragment replaces whatever the given container holds and goes on the back
        // stack, so Back returns to the screen. commitAllowingStateLoss lets the commit run even
        // after the activity has saved its state.
        BrowseStoreDetailFragment store = BrowseStoreDetailFragment.newInstance(value.getStoreId(), value.getStoreName(), value.getLogo());
        ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
                .replace(container, store, "BrowseStoreDetailFragment")
                .addToBackStack("BrowseStoreDetailFragment")
                .commitAllowingStateLoss();
    }

    static class HeaderHolder extends RecyclerView.ViewHolder {
        final TextView title;

        HeaderHolder(View v) {
            super(v);
            // Each holder looks up its views once, so binding does no view lookups.
            title = v.findViewById(R.id.screen_section_header);
        }
    }

    static class DealHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title, price, listPrice, store, score, flag;

        DealHolder(View v) {
            super(v);
            image = v.findViewById(R.id.screen_deal_image);
            title = v.findViewById(R.id.screen_deal_title);
            price = v.findViewById(R.id.screen_deal_price);
            listPrice = v.findViewById(R.id.screen_deal_list_price);
            store = v.findViewById(R.id.screen_deal_store);
            score = v.findViewById(R.id.screen_deal_score);
            flag = v.findViewById(R.id.screen_deal_flag);
        }
    }

    static class CouponHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title, description, store, code;

        CouponHolder(View v) {
            super(v);
            image = v.findViewById(R.id.screen_coupon_image);
            title = v.findViewById(R.id.screen_coupon_title);
            description = v.findViewById(R.id.screen_coupon_description);
            store = v.findViewById(R.id.screen_coupon_store);
            code = v.findViewById(R.id.screen_coupon_code);
        }
    }

    static class CarouselHolder extends RecyclerView.ViewHolder {
        final CarouselWidget widget;
        /**
         * The Section whose cards the widget last got; bindCarousel compares it by identity to
         * skip rebuilding.
         */
        Section section;

        CarouselHolder(View v) {
            super(v);
            widget = v.findViewById(R.id.screen_carousel_widget);
        }
    }
}
