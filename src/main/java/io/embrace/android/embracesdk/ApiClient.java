/*
 * Talks to the Embrace API over HTTP: it fetches remote config, posts gzip-compressed JSON for
 * sessions, events and logs, and posts raw screenshot bytes. Each sending method formats a URL
 * from the base URLs and identifiers fixed in the constructor, builds an ApiRequest and submits
 * the network work to a single-thread BackgroundWorker, returning a Future. When a JSON post
 * throws, the request and message go to a per-type ApiClientRetryWorker, and both retry workers
 * share one scheduled worker. Any response other than HTTP 200 raises IllegalStateException, and
 * close() shuts down both workers.
 */
package io.embrace.android.embracesdk;

import android.os.Debug;

import com.fernandocejas.arrow.checks.Preconditions;
import com.fernandocejas.arrow.strings.Charsets;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import io.embrace.android.embracesdk.network.http.HttpMethod;
import io.embrace.android.embracesdk.networking.EmbraceConnection;
import io.embrace.android.embracesdk.networking.EmbraceUrl;
import io.embrace.android.embracesdk.utils.exceptions.Unchecked;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.zip.GZIPOutputStream;

import java9.util.function.BiConsumer;
import java9.util.stream.Collectors;
import java9.util.stream.StreamSupport;

/**
 * Client of the Embrace API.
 */
@Instrumented
class ApiClient implements Closeable {
    private static final int API_VERSION = 1;
    private static final int CONFIG_API_VERSION = 2;
    // 1. Base URL, 2. App ID, 3. OS Version, 4. App Version, 5. Device ID
    private static final String CONFIG_URL_FORMAT = "%s?appId=%s&osVersion=%s&appVersion=%s&deviceId=%s";
    /**
     * Joins base URL, API version and path, so a base of B with version 1 and path log/events
     * gives B/v1/log/events.
     */
    private static final String URL_FORMAT = "%s/v%s/%s";
    // 1. Base URL, 2. App ID, 3. Screenshot type, 4. Log or moment ID
    private static final String SCREENSHOT_URL_FORMAT = "%s/%s/%s/%s.jpg";
    /**
     * Header value of the form abbreviation:id; for crashes the id part is a comma-joined list of
     * active event IDs.
     */
    private static final String ID_HEADER_FORMAT = "%s:%s";

    static final int MESSAGE_VERSION = 13;

    /**
     * Renders the OS version code as N.0.0 with a US locale so the digits stay ASCII; code 28
     * becomes 28.0.0, which is sent as osVersion in the config URL.
     */
    private final String operatingSystemCode = String.format(
        Locale.US,
        "%d.0.0", MetadataUtils.getOperatingSystemVersionCode()
    );

    private final String coreBaseUrl;
    private final String configBaseUrl;
    private final String screenshotUrl;

    private final String appId;
    private final String appVersion;
    private final String deviceId;

    private final ApiClientRetryWorker<SessionMessage> sessionRetryWorker;
    private final ApiClientRetryWorker<EventMessage> eventRetryWorker;

    /**
     * Every HTTP call in this client runs on this one thread, so requests execute one at a time in
     * the order they were submitted.
     */
    private final BackgroundWorker worker = BackgroundWorker.ofSingleThread("API Client");
    private final Gson gson = new Gson();
    /**
     * Handed to both retry workers and closed in close() before the request worker.
     */
    private final ScheduledWorker retryWorker = ScheduledWorker.ofSingleThread("API Retry");

    ApiClient(final LocalConfig localConfig, final MetadataService metadataService,
              final CacheService cacheService, boolean autoDetectConfig) {
        Preconditions.checkNotNull(localConfig, "localConfig must not be null");
        Preconditions.checkNotNull(metadataService, "metadataService must not be null");
        // Uses the dev data URL only when the app is a debug build, autoDetectConfig is true and a
        // debugger is attached or awaited; otherwise it uses the production data URL.
        coreBaseUrl = metadataService.isDebug() && autoDetectConfig && (Debug.isDebuggerConnected() || Debug.waitingForDebugger())
            ? localConfig.getConfigurations().getBaseUrls().getDataDev()
            : localConfig.getConfigurations().getBaseUrls().getData();
        // With a config base C this yields C/v2/config; getConfig appends the query string.
        configBaseUrl = String.format(
            "%s/v%s/%s",
            localConfig.getConfigurations().getBaseUrls().getConfig(), CONFIG_API_VERSION, "config"
        );
        screenshotUrl = String.format(
            "%s/v%s/%s",
            localConfig.getConfigurations().getBaseUrls().getImages(), API_VERSION, "screenshot"
        );
        appId = metadataService.getAppId();
        // A missing app version code becomes an empty string, so the config URL carries
        // appVersion= with no value.
        appVersion = metadataService.getAppVersionCodeForRequest().or("");
        deviceId = metadataService.getDeviceId();

        // Both retry workers receive this client, the cache service and the shared scheduled retry
        // worker.
        sessionRetryWorker = new ApiClientRetryWorker<>(SessionMessage.class, cacheService, this, retryWorker);
        eventRetryWorker = new ApiClientRetryWorker<>(EventMessage.class, cacheService, this, retryWorker);
    }

    /**
     * The URL is formatted and the connection built on the calling thread; connecting, checking
     * the status and parsing the Config JSON happen on the worker, so a non-200 response shows up
     * as a failed Future.
     */
    Future<Config> getConfig() {
        String url = String.format(CONFIG_URL_FORMAT, configBaseUrl, appId, operatingSystemCode, appVersion, deviceId);
        final EmbraceConnection connection =
            ApiRequest.newBuilder()
                .withHttpMethod(HttpMethod.GET)
                .withUrl(Unchecked.wrap(() -> EmbraceUrl.getUrl(url)))
                .build()
                .toConnection();
        return worker.submit(() -> {
            connection.connect();
            return httpCall(connection, Config.class);
        });
    }

    /**
     * Creates a gzip-encoded POST request builder for the given URL.
     */
    private ApiRequest.Builder eventBuilder(EmbraceUrl url) {
        return ApiRequest.newBuilder()
            .withUrl(url)
            .withHttpMethod(HttpMethod.POST)
            .withAppId(appId)
            .withDeviceId(deviceId)
            .withContentEncoding("gzip");
    }

    /**
     * finish() writes the gzip trailer into bos before toByteArray reads it. An IOException is
     * rethrown unchecked, while failures to close are only logged.
     */
    private static byte[] gzip(byte[] data) {
        ByteArrayOutputStream bos = null;
        GZIPOutputStream gz = null;
        try {
            bos = new ByteArrayOutputStream();
            gz = new GZIPOutputStream(bos);
            gz.write(data);
            gz.finish();
            return bos.toByteArray();
        } catch (IOException e) {
            throw Unchecked.propagate(e);
        } finally {
            try {
                if (bos != null) {
                    bos.close();
                }

                if (gz != null) {
                    gz.close();
                }
            } catch (IOException e) {
                EmbraceLogger.logDebug("Failed to close streams when gzipping payload", e);
            }
        }
    }

    /**
     * Posts to log/sessions; if serialization or sending throws, the message is handed to
     * sessionRetryWorker.
     */
    Future<String> sendSession(SessionMessage message) {
        String rawUrl = String.format(URL_FORMAT, coreBaseUrl, API_VERSION, "log/sessions");
        EmbraceUrl url = Unchecked.wrap(() -> EmbraceUrl.getUrl(rawUrl));

        ApiRequest request = eventBuilder(url)
            .withDeviceId(deviceId)
            .withAppId(appId)
            .withUrl(url)
            .withHttpMethod(HttpMethod.POST)
            .withContentEncoding("gzip")
            .build();

        return jsonPost(request, message, SessionMessage.class, sessionRetryWorker::addFailedCall);
    }

    Future<String> sendEvent(EventMessage message) {
        // Event, type and event ID must all be non-null; a violation throws on the calling thread
        // before any request is built.
        Preconditions.checkNotNull(message.getEvent(), "event must be set");
        Event evt = message.getEvent();
        Preconditions.checkNotNull(evt.getType(), "event type must be set");
        Preconditions.checkNotNull(evt.getEventId(), "event ID must be set");

        String rawUrl = String.format(URL_FORMAT, coreBaseUrl, API_VERSION, "log/events");
        EmbraceUrl url = Unchecked.wrap(() -> EmbraceUrl.getUrl(rawUrl));

        String abbreviation = evt.getType().getAbbreviation();
        // Crash events carry their active event IDs instead of their own ID: with abbreviation X
        // and active IDs a and b the header is X:a,b, while other events send X:<eventId>.
        String eventId = evt.getType().equals(EmbraceEvent.Type.CRASH)
                ? createCrashActiveEventsHeader(abbreviation, evt.getActiveEventIds())
                : String.format(ID_HEADER_FORMAT, abbreviation, evt.getEventId());
        ApiRequest request = eventBuilder(url)
            .withEventId(eventId)
            .build();

        return sendEvent(message, request);
    }

    Future<String> sendLogs(EventMessage message) {
        Preconditions.checkNotNull(message.getEvent(), "event must be set");
        Event logevt = message.getEvent();
        Preconditions.checkNotNull(logevt.getType(), "event type must be set");
        Preconditions.checkNotNull(logevt.getEventId(), "event ID must be set");

        String rawUrl = String.format(URL_FORMAT, coreBaseUrl, API_VERSION, "log/logging");
        EmbraceUrl url = Unchecked.wrap(() -> EmbraceUrl.getUrl(rawUrl));

        String abbreviation = logevt.getType().getAbbreviation();
        // The log header uses the message ID, not the event ID that was checked above.
        String logId = String.format(ID_HEADER_FORMAT, abbreviation, logevt.getMessageId());
        ApiRequest request = eventBuilder(url)
            .withLogId(logId)
            .build();

        return sendEvent(message, request);
    }

    /**
     * A null list yields a header with nothing after the colon, for example X:.
     */
    private String createCrashActiveEventsHeader(String abbreviation, List<String> activeEventIds) {
        String activeEventsStr = "";
        if (activeEventIds != null) {
            activeEventsStr = StreamSupport.stream(activeEventIds).collect(Collectors.joining(","));
        }
        return String.format(ID_HEADER_FORMAT, abbreviation, activeEventsStr);
    }

    /**
     * With S being the images base plus /v1/screenshot, the URL is
     * S/<appId>/moments/<momentId>.jpg. The bytes go through rawPost uncompressed and with no
     * retry.
     */
    Future<String> sendMomentScreenshot(byte[] payload, String momentId) {
        String rawUrl = String.format(SCREENSHOT_URL_FORMAT, screenshotUrl, appId, "moments", momentId);
        EmbraceUrl url = Unchecked.wrap(() -> EmbraceUrl.getUrl(rawUrl));

        ApiRequest request = screenshotBuilder(url)
            .withEventId(momentId)
            .build();

        return rawPost(request, payload);
    }

    Future<String> sendLogScreenshot(byte[] payload, String logId) {
        String rawUrl = String.format(SCREENSHOT_URL_FORMAT, screenshotUrl, appId, "logs", logId);
        EmbraceUrl url = Unchecked.wrap(() -> EmbraceUrl.getUrl(rawUrl));

        ApiRequest request = screenshotBuilder(url)
            .withLogId(logId)
            .build();

        return rawPost(request, payload);
    }

    private ApiRequest.Builder screenshotBuilder(EmbraceUrl url) {
        return ApiRequest.newBuilder()
            .withContentType("application/octet-stream")
            .withHttpMethod(HttpMethod.POST)
            .withAppId(appId)
            .withDeviceId(deviceId)
            .withUrl(url);
    }

    /**
     * Returns a Future that performs a POST request with a JSON body.
     */
    <T> Future<String> jsonPost(final ApiRequest request, T dto, Class<T> requestType,
                                           BiConsumer<ApiRequest, T> backoffFunc) {
        // Serialization, gzip and sending all run on the worker. Any exception first passes the
        // request and DTO to backoffFunc and is then rethrown, so the Future fails as well.
        return worker.submit(() -> {
            try {
                String dtoJson = GsonInstrumentation.toJson(gson, dto, requestType.getGenericSuperclass());
                byte[] payload = gzip(dtoJson.getBytes(Charsets.UTF_8));
                return sendBytes(request, payload);
            } catch (Exception e) {
                EmbraceLogger.logDebug("Failed to post Embrace API call. Will retry.");
                backoffFunc.accept(request, dto);
                throw Unchecked.propagate(e);
            }
        });
    }

    /**
     * Unlike jsonPost, a failure here only fails the Future; nothing is queued for retry.
     */
    private Future<String> rawPost(ApiRequest request, byte[] data) {
        return worker.submit(() -> sendBytes(request, data));
    }

    /**
     * Only a non-null payload is written to the output stream; httpCall then checks the status and
     * reads the body as a string.
     */
    private String sendBytes(ApiRequest request, byte[] payload) {
        return Unchecked.wrap(() -> {
            final EmbraceConnection connection = request.toConnection();
            if (payload != null) {
                connection.getOutputStream().write(payload);
                connection.connect();
            }

            return httpCall(connection);
        });
    }

    /**
     * The status is checked first, so the body is parsed only after a 200.
     */
    private <T> T httpCall(EmbraceConnection connection, Class<T> clazz) {
        handleHttpResponseCode(connection);
        return readJsonObject(connection, clazz);
    }

    private String httpCall(EmbraceConnection connection) {
        handleHttpResponseCode(connection);
        return Unchecked.wrap(() -> readString(connection.getInputStream()));
    }

    /**
     * Only exactly 200 passes: another 2xx code, or a status that could not be read (IOException
     * leaves it null), throws. When a status is known, the error body is read and logged first.
     */
    private void handleHttpResponseCode(EmbraceConnection connection) {
        Integer status = null;
        try {
            status = connection.getResponseCode();
        } catch (IOException ignore) {
        }

        if (status != null && status == HttpURLConnection.HTTP_OK) {
            // Accept HTTP 200s
            // Success!
            return;
        }

        if (status != null) {
            String responseBody = readString(connection.getErrorStream());
            EmbraceLogger.logDebug("Embrace API request failed. HTTP response code: " + status + ", message: " +
                responseBody);
        }

        throw new IllegalStateException("Failed to retrieve from Embrace server.");
    }

    /**
     * Reads in 4096-char chunks until read stops returning characters. InputStreamReader without a
     * charset decodes with the platform default.
     */
    private String readString(InputStream inputStream) {
        InputStreamReader streamReader = null;
        BufferedReader bufferedReader = null;

        try {
            streamReader = new InputStreamReader(inputStream);
            bufferedReader = new BufferedReader(streamReader);

            char[] buffer = new char[4096];
            StringBuilder sb = new StringBuilder();
            int len;
            while ((len = bufferedReader.read(buffer)) > 0) {
                sb.append(buffer, 0, len);
            }

            return sb.toString();
        } catch (IOException e) {
            throw Unchecked.propagate(e);
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }

                if (streamReader != null) {
                    streamReader.close();
                }
            } catch (IOException e) {
                EmbraceLogger.logDebug("Failed to close HTTP reader", e);
            }
        }
    }

    /**
     * Streams the response body straight into Gson as an object of clazz, without buffering it
     * into a string.
     */
    private <T> T readJsonObject(EmbraceConnection connection, Class<T> clazz) {
        InputStreamReader streamReader = null;
        JsonReader jsonReader = null;
        try {
            streamReader = new InputStreamReader(connection.getInputStream());
            jsonReader = new JsonReader(streamReader);
            return GsonInstrumentation.fromJson(gson, jsonReader, clazz);
        } catch (IOException e) {
            throw Unchecked.propagate(e);
        } finally {
            try {
                if (jsonReader != null) {
                    jsonReader.close();
                }

                if (streamReader != null) {
                    streamReader.close();
                }
            } catch (IOException e) {
                EmbraceLogger.logDebug("Failed to close HTTP reader", e);
            }
        }
    }

    /**
     * The retry scheduler is closed before the request worker.
     */
    @Override
    public void close() {
        EmbraceLogger.logDebug("Shutting down ApiClient");
        retryWorker.close();
        worker.close();
    }

    /**
     * Events and logs share eventRetryWorker for failed posts.
     */
    private Future<String> sendEvent(EventMessage message, ApiRequest request) {
        return jsonPost(request, message, EventMessage.class,
            eventRetryWorker::addFailedCall);
    }
}
