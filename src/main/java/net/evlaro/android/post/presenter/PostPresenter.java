package net.evlaro.android.post.presenter;

import android.app.Activity;
import android.text.Html;
import android.text.TextUtils;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Link preview of the deal being posted: fetches the page at the link and reads its title,
 * description, image and site name from the page's Open Graph tags (og:title, og:description,
 * og:image, og:site_name), falling back to its title element, description meta tag and host.
 * The view hears of every outcome through onPresenterUpdate: this presenter when the page had a
 * title, null when the link is no web address or could not be read. Only the newest link counts:
 * the answer of an older fetch is dropped.
 */
public class PostPresenter {

    /** The screen that shows the preview; called on a worker thread. */
    public interface PostView {
        void onPresenterUpdate(PostPresenter presenter);
    }

    private static final OkHttpClient client = new OkHttpClient();
    private static final int MAX_PAGE_CHARS = 256 * 1024;

    private PostView view;
    private String url;
    private Call call;

    private String pageTitle;
    private String description;
    private String imageUrl;
    private String siteName;

    /** Made by the posting screen of activity; the screen posts the answers to its UI thread itself. */
    public PostPresenter(Activity activity) {
    }

    public void setView(PostView view) {
        this.view = view;
    }

    /** Fetches the preview of the page at url, unless that link is the one already fetched. */
    public synchronized void fetchPreview(String url) {
        String link = url == null ? "" : url.trim();
        if (link.equals(this.url)) {
            return;
        }
        this.url = link;
        if (call != null) {
            call.cancel();
        }
        pageTitle = description = imageUrl = siteName = null;
        HttpUrl httpUrl = HttpUrl.parse(link);
        if (httpUrl == null) {
            call = null;
            report(null);
            return;
        }
        final Call current = client.newCall(new Request.Builder().url(httpUrl).build());
        call = current;
        current.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                synchronized (PostPresenter.this) {
                    if (isCurrent(current)) {
                        report(null);
                    }
                }
            }

            @Override
            public void onResponse(Call c, Response response) throws IOException {
                try (ResponseBody body = response.body()) {
                    String html = response.isSuccessful() && body != null ? body.string() : "";
                    synchronized (PostPresenter.this) {
                        if (!isCurrent(current)) {
                            return;
                        }
                        read(html.length() > MAX_PAGE_CHARS ? html.substring(0, MAX_PAGE_CHARS) : html, response.request().url());
                        report(TextUtils.isEmpty(pageTitle) ? null : PostPresenter.this);
                    }
                }
            }
        });
    }

    private synchronized boolean isCurrent(Call c) {
        return c == call;
    }

    private void report(PostPresenter result) {
        if (view != null) {
            view.onPresenterUpdate(result);
        }
    }

    private void read(String html, HttpUrl pageUrl) {
        pageTitle = first(meta(html, "og:title"), element(html, "title"));
        description = first(meta(html, "og:description"), meta(html, "description"));
        String image = first(meta(html, "og:image"), meta(html, "twitter:image"));
        HttpUrl resolved = image == null ? null : pageUrl.resolve(image);
        imageUrl = resolved == null ? image : resolved.toString();
        siteName = first(meta(html, "og:site_name"), pageUrl.host());
    }

    /** content of the meta tag whose property or name is key, in either attribute order. */
    private static String meta(String html, String key) {
        Matcher tags = Pattern.compile("<meta\\b[^>]*>", Pattern.CASE_INSENSITIVE).matcher(html);
        Pattern named = Pattern.compile("\\b(?:property|name)\\s*=\\s*[\"']" + Pattern.quote(key) + "[\"']", Pattern.CASE_INSENSITIVE);
        Pattern content = Pattern.compile("\\bcontent\\s*=\\s*(\"([^\"]*)\"|'([^']*)')", Pattern.CASE_INSENSITIVE);
        while (tags.find()) {
            String tag = tags.group();
            if (named.matcher(tag).find()) {
                Matcher m = content.matcher(tag);
                if (m.find()) {
                    return text(m.group(2) != null ? m.group(2) : m.group(3));
                }
            }
        }
        return null;
    }

    private static String element(String html, String name) {
        Matcher m = Pattern.compile("<" + name + "\\b[^>]*>(.*?)</" + name + ">", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(html);
        return m.find() ? text(m.group(1)) : null;
    }

    private static String text(String raw) {
        String t = Html.fromHtml(raw).toString().replaceAll("\\s+", " ").trim();
        return t.isEmpty() ? null : t;
    }

    private static String first(String a, String b) {
        return !TextUtils.isEmpty(a) ? a : b;
    }

    public String pageTitle() {
        return pageTitle;
    }

    public String description() {
        return description;
    }

    public String imageUrl() {
        return imageUrl;
    }

    public String siteName() {
        return siteName;
    }
}
