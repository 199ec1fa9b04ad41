/*
 * Receives a broadcast, opens an asynchronous connection to the Play install referrer service and,
 * once the connection reports OK, reads the referrer string and its two timestamps and posts them
 * with device and app fields to the app's API through Retrofit. onReceive and
 * recordInstallReferrer share the installReferrerClient field: the first builds and connects it,
 * and the second reads from it and closes it, so recordInstallReferrer must only run after a
 * successful connection. The network call is queued and its outcome is only logged; nothing is
 * returned to the sender of the broadcast.
 */
package net.evlaro.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import java.lang.annotation.Annotation;
import java.util.HashMap;
import java.util.Map;

import net.evlaro.android.model.ApiResponse;
import net.evlaro.android.services.RetrofitFactory;
import net.evlaro.android.services.ServiceHelper;
import net.evlaro.android.services.EvlaroApiServices;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.EvlaroUtils;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Converter;
import retrofit2.Response;

/**
 * Broadcast receiver that, on each broadcast, asks the Play install referrer service for this
 * install's referrer and reports it to the Evlaro API.
 */
public class AppInstallReceiver extends BroadcastReceiver
{
	/**
	 * Replaced on every broadcast, and read later by the listener and by recordInstallReferrer
	 * through this field rather than through a local copy.
	 */
	private InstallReferrerClient installReferrerClient;

	@Override
	public void onReceive(final Context context, Intent intent)
	{
        // startConnection returns at once and the outcome arrives later through
        // onInstallReferrerSetupFinished, so nothing after this call may assume the client is
        // connected.
        installReferrerClient = InstallReferrerClient.newBuilder(context).build();
        installReferrerClient.startConnection(new InstallReferrerStateListener()
        {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode)
            {
                StringBuilder logMessage = new StringBuilder();
                logMessage.append("onInstallReferrerSetupFinished -> ");
                // Only OK goes on to read the referrer; any other code, including unlisted ones,
                // is logged and the connection closed.
                switch (responseCode)
                {
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        logMessage.append("InstallReferrerResponse.FEATURE_NOT_SUPPORTED: ");
                        logMessage.append("API not available on the current Play Store app");
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        logMessage.append("InstallReferrerResponse.OK: ");
                        logMessage.append("Connection established");

                        // recordInstallReferrer closes the connection itself on both its success
                        // and exception paths, which is why the check below skips OK.
                        recordInstallReferrer(context);
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        logMessage.append("InstallReferrerResponse.SERVICE_UNAVAILABLE: ");
                        logMessage.append("Connection could not be established");
                        break;
                    // An unlisted code leaves the message as just the prefix, so the log shows no
                    // status name.
                    default:
                        break;
                }
                if (responseCode != InstallReferrerClient.InstallReferrerResponse.OK)
                {
                    installReferrerClient.endConnection();
                }
                Log.d("AppInstallReceiver", logMessage.toString());
            }

            @Override
            public void onInstallReferrerServiceDisconnected()
            {
                // Only logged; no reconnect is tried, and the referrer is not read again for this
                // broadcast.
                Log.d("AppInstallReceiver", "onInstallReferrerServiceDisconnected");
            }
        });
	}

	private void recordInstallReferrer(final Context context)
    {
        Log.d("AppInstallReceiver", "recordInstallReferrer");
        try
        {
            // Blocks on the connected service and throws RemoteException if the call fails, which
            // the catch below handles by closing the connection.
            ReferrerDetails referrerDetails = installReferrerClient.getInstallReferrer();
            final String referrerUrl = referrerDetails.getInstallReferrer();
            // Both timestamps are in seconds and go into the request as decimal text via
            // String.valueOf, so 1500 becomes "1500".
            long referrerClickTime = referrerDetails.getReferrerClickTimestampSeconds();
            final long appInstallTime = referrerDetails.getInstallBeginTimestampSeconds();
            Log.v("AppInstallReceiver", "install_referer: " + referrerUrl);
            Log.v("AppInstallReceiver", "install_begin_timestamp: " + appInstallTime);
            Log.v("AppInstallReceiver", "referrer_click_timestamp: " + referrerClickTime);

            EvlaroApiServices service = RetrofitFactory.createService(EvlaroApiServices.class);
            // Keys are the request field names; each key is set once below, so no value overwrites
            // another.
            Map<String, String> parameters = new HashMap<>();

            Log.v("AppInstallReceiver", "deviceid: " + AppPreferences.deviceId);
            Log.v("AppInstallReceiver", "appdevice: android");
            Log.v("AppInstallReceiver", "appversion: " + ServiceHelper.getVersionCode());

            parameters.put("apikey", ServiceHelper.getApiKey());
            parameters.put("tstoken", EvlaroUtils.getTimestampToken());
            parameters.put("appdevice", "android");
            parameters.put("appversion", ServiceHelper.getVersionCode());
            parameters.put("deviceid", AppPreferences.deviceId);
            parameters.put("install_referer", referrerUrl);
            parameters.put("install_begin_timestamp", String.valueOf(appInstallTime));
            parameters.put("referrer_click_timestamp", String.valueOf(referrerClickTime));

            // enqueue sends the request on a background thread and returns immediately, so the
            // connection can be closed below before any response arrives.
            Call<ApiResponse> call = service.googlePlayInstallReferrer(parameters);
            call.enqueue(new Callback<ApiResponse>()
            {
                @Override
                public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response)
                {
                    Log.v("AppInstallReceiver", "onResponse code: " + response.code());
                    Log.v("AppInstallReceiver", "onResponse message: " + response.message());

                    // Only error responses are inspected; a successful body is not read or stored.
                    if (!response.isSuccessful())
                    {
                        // Reuses the shared Retrofit instance's converter to parse the error body
                        // as a StatusResponse; the empty annotation array means no annotations
                        // take part in choosing the converter.
                        Converter<ResponseBody, RetrofitFactory.StatusResponse> converter =
                                RetrofitFactory.retrofit.responseBodyConverter(RetrofitFactory.StatusResponse.class, new Annotation[0]);

                        RetrofitFactory.StatusResponse error;
                        // A body that fails to parse, or a null result that makes the getter calls
                        // throw, is caught and logged so the callback does not throw.
                        try
                        {
                            error = converter.convert(response.errorBody());

                            Log.d("AppInstallReceiver", "APIError code: " + error.getStatus());
                            Log.d("AppInstallReceiver", "APIError msg: " + error.getMessage());
                        }
                        catch (Exception e)
                        {
                            Log.e("AppInstallReceiver", "onResponse: ", e);
                        }
                    }
                }

                @Override
                public void onFailure(Call<ApiResponse> call, Throwable t)
                {
                    // Called for network or conversion failures; the report is not retried.
                    Log.e("AppInstallReceiver", "onFailure message: " + t.getLocalizedMessage());
                }
            });

            // Closed right after the request is queued, since the referrer details were already
            // read. If the read throws, the connection is closed in the catch block instead.
            installReferrerClient.endConnection();
        }
        catch (RemoteException e)
        {
            // A failed getInstallReferrer means no request was built, so only the log and the
            // close remain.
            Log.e("AppInstallReceiver", "RecordInstallReferrer RemoteException: " + e.getMessage(), e);
            installReferrerClient.endConnection();
        }
    }
}
