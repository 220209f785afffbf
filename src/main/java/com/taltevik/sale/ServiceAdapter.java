/*
 * Builds a UTF-8 form body from the pairs, adding user_id and token from the current user when
 * auth is set. The body is posted on the AsyncTask background thread, and the whole reply is
 * parsed as one JSON object. Any exception while building, sending, reading or parsing becomes a
 * null result, which onPostExecute reports as NETWORK_ERROR.
 */
package com.taltevik.sale;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.taltevik.sale.data.UserItem;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

// REST API call: POSTs the pairs as form fields to {API endpoint}/{action} and hands the
// reply {"result_code": ..., "return_data": ...} to the listener on the main thread.
public class ServiceAdapter extends AsyncTask<Pair, Void, JSONObject> {
    public interface Listener {
        // resultCode: "SUCCESS", a server error code, or "NETWORK_ERROR" (json is then null)
        void onComplete(String resultCode, JSONObject json);
    }

    private String action;
    private boolean auth;
    private Listener listener;

    public ServiceAdapter(String _action, boolean _auth, Listener _listener) {
        action = _action;
        auth = _auth;
        listener = _listener;
    }

    /**
     * String.valueOf turns a null name or value into the text "null". Both sides are URL-encoded,
     * so '&' or '=' inside a value cannot split fields; for example ("q", "a b&c") gives
     * q=a+b%26c.
     */
    private static void appendField(StringBuilder body, Object name, Object value) throws Exception {
        if (body.length() > 0) {
            body.append('&');
        }
        body.append(URLEncoder.encode(String.valueOf(name), "UTF-8")).append('=').append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
    }

    @Override
    protected JSONObject doInBackground(Pair... params) {
        try {
            StringBuilder body = new StringBuilder();
            for (Pair param : params) {
                appendField(body, param.first, param.second);
            }
            // Added after the caller's pairs; a caller pair with the same name is sent as well, so
            // the field appears twice.
            if (auth) {
                UserItem user = AppGlobal.getInstance().getUser();
                appendField(body, "user_id", user.getUserId());
                appendField(body, "token", user.getToken());
            }
            if (AppGlobal.SHOW_LOG) Log.d("Service request", action);

            // The action is appended to the path as given, without encoding.
            HttpURLConnection httpConn = (HttpURLConnection) new URL(Endpoints.getRestfulAPIEndpoint() + "/" + action).openConnection();
            // 15 s to connect and 30 s per read; exceeding either throws, and the caller gets
            // NETWORK_ERROR.
            httpConn.setConnectTimeout(15000);
            httpConn.setReadTimeout(30000);
            httpConn.setDoOutput(true);
            httpConn.setRequestMethod("POST");
            httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream os = httpConn.getOutputStream();
            os.write(body.toString().getBytes("UTF-8"));
            os.close();

            StringBuilder responseStrBuilder = new StringBuilder();
            // getInputStream throws for an HTTP error status, so those replies also end as
            // NETWORK_ERROR.
            BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), "UTF-8"));
            String line;
            // readLine drops the line breaks; this is harmless to JSON, where breaks between
            // tokens are only whitespace.
            while ((line = reader.readLine()) != null) {
                responseStrBuilder.append(line);
            }
            reader.close();
            httpConn.disconnect();

            JSONObject json = new JSONObject(responseStrBuilder.toString());
            // a reply without result_code counts as a failed call
            json.getString("result_code");
            return json;
        } catch (Exception e) {
            if (AppGlobal.SHOW_LOG) Log.e("Service error", action, e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONObject json) {
        if (json == null) {
            listener.onComplete("NETWORK_ERROR", null);
        } else {
            // result_code is present here because getString already passed in doInBackground.
            listener.onComplete(json.optString("result_code"), json);
        }
    }
}
