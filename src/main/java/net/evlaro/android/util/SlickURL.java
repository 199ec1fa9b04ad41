/*
 * Classifies a link, given as a string or an Intent, into a TYPE value plus a numeric id. Links
 * with the evlaro scheme are read as host = kind and last path segment = id. Plain http links on a
 * host containing "evlaro" are read from their first path segment or query. Other schemes, and
 * http links on other hosts, become EXTERNAL, while empty input or a parse exception gives
 * UNKNOWN. The raw string is kept for getUrl in every case.
 */
package net.evlaro.android.util;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SlickURL {
    
    public enum TYPE {
        FRONTPAGE,
        LOCALDEAL,
        POPULARDEALS,
        THREAD,
        POST,
        FORUM,
        COUPON,
        COUPON_STORE,
        EXTERNAL,
        UNKNOWN
    }
    
    /**
     * Stays 0 when no all-digit id is found, including for EXTERNAL and UNKNOWN links.
     */
    private long id = 0;
    private TYPE type = TYPE.UNKNOWN;
    private String extUrl;
    private boolean isDealAlert = false;
    
    /**
     * A "url" extra wins over the Intent's data URI. A null Intent, or a "url" extra holding null,
     * ends as UNKNOWN. isdealalert is read as a string and counts only when it equals "true",
     * ignoring case.
     */
    public SlickURL(Intent intent) {
        this(intent == null ? "" : (intent.hasExtra("url") ? intent.getStringExtra("url") : intent.getDataString()));
        
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras != null) {
            isDealAlert = "true".equalsIgnoreCase(extras.getString("isdealalert"));
        }
    }
    
    public SlickURL(String url) {
        extUrl = url;
        
        if (!TextUtils.isEmpty(url)) {
            try {
                Uri uri = Uri.parse(url);
    
                // Only the "evlaro" scheme and plain "http" are parsed; "https" and others
                // fall to EXTERNAL.
                if ("evlaro".equalsIgnoreCase(uri.getScheme())) {
                    parseInternal(uri);
                } else if ("http".equalsIgnoreCase(uri.getScheme())) {
                    parseExternalUrl(uri);
                } else {
                    type = TYPE.EXTERNAL;
                }
            } catch (Exception e) {
                type = TYPE.UNKNOWN;
            }
        } else {
            type = TYPE.UNKNOWN;
        }
    }
    
    public boolean isDealAlertNotification() {
        return isDealAlert;
    }
    
    private void parseInternal(Uri uri) {
        String id = uri.getLastPathSegment();
        if ((id != null) && (id.matches("\\d+"))) {
            this.id = Long.parseLong(id);
        }
        
        String command = uri.getHost();
        
        if ("thread".equalsIgnoreCase(command)) {
            type = TYPE.THREAD;
        }
        
        if ("post".equalsIgnoreCase(command)) {
            type = TYPE.POST;
        }
        
        if ("frontpage".equalsIgnoreCase(command)) {
            type = TYPE.FRONTPAGE;
        }
        
        if ("localdeal".equalsIgnoreCase(command)) {
            type = TYPE.LOCALDEAL;
        }
        
        if ("populardeals".equalsIgnoreCase(command)) {
            type = TYPE.POPULARDEALS;
        }
        
        if ("forum".equalsIgnoreCase(command)) {
            type = TYPE.FORUM;
        }
        
        if ("coupon".equalsIgnoreCase(command)) {
            type = TYPE.COUPON;
        }
        
        if ("couponstore".equalsIgnoreCase(command)) {
            type = TYPE.COUPON_STORE;
        }
    }
    
    private void parseExternalUrl(Uri uri) {
        List<String> path = uri.getPathSegments();
        
        // Needs a host containing "evlaro" and at least two path segments; anything else is
        // EXTERNAL.
        if ((path != null) && (path.size() > 1) && (uri.getHost() != null) && (uri.getHost().contains("evlaro"))) {
            if ("permadeal".equalsIgnoreCase(path.get(0))) {
                String id = path.get(1);
                if ((id != null) && (id.matches("\\d+"))) {
                    this.id = Long.parseLong(id);
                }
                type = TYPE.FRONTPAGE;
            } else if ("populardeals".equalsIgnoreCase(path.get(0))) {
                String id = path.get(1);
                if ((id != null) && (id.matches("\\d+"))) {
                    this.id = Long.parseLong(id);
                }
                type = TYPE.POPULARDEALS;
            } else if ("localdeal".equalsIgnoreCase(path.get(0))) {
                String id = path.get(1);
                if ((id != null) && (id.matches("\\d+"))) {
                    this.id = Long.parseLong(id);
                }
                type = TYPE.LOCALDEAL;
            } else if ("forums".equalsIgnoreCase(path.get(0))) {
                // Example: /forums/showthread.php?t=789 gives THREAD with id 789. t is tried
                // before p, and if neither is numeric the type stays UNKNOWN.
                String tid = uri.getQueryParameter("t");
                
                if ((tid != null) && (tid.matches("\\d+"))) {
                    this.id = Long.parseLong(tid);
                    type = TYPE.THREAD;
                } else {
                    String pid = uri.getQueryParameter("p");
                    
                    if ((pid != null) && (pid.matches("\\d+"))) {
                        this.id = Long.parseLong(pid);
                        type = TYPE.POST;
                    }
                }
            } else if ("f".equalsIgnoreCase(path.get(0))) {
                // Takes the first run of digits anywhere in the last segment, since find does not
                // anchor the pattern. /f/deals/98765-cheap-tv gives THREAD with id 98765; a
                // segment with no digits leaves UNKNOWN.
                String tid = uri.getLastPathSegment();
                
                Pattern pat = Pattern.compile("(\\d+).*");
                Matcher thread = pat.matcher(tid);
                
                if (thread.find()) {
                    this.id = Long.parseLong(thread.group(1));
                    type = TYPE.THREAD;
                }
            } else {
                type = TYPE.EXTERNAL;
            }
        } else {
            type = TYPE.EXTERNAL;
        }
    }
    
    public long getId() {
        return id;
    }
    
    public TYPE getType() {
        return type;
    }
    
    public String getUrl() {
        return extUrl;
    }
}
