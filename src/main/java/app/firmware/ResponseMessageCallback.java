/*
 * An OkHttp callback that only logs: a failure logs the exception message, and a response logs the
 * "message" field of its JSON body. The constructor stores nothing.
 */
package app.firmware;

import com.lanlanix.device.util.LogUtil;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseMessageCallback implements Callback {

    public ResponseMessageCallback(BaseReceiver.RequestTask task) {
    }

    @Override
    public void onFailure(Call call, IOException e) {
        LogUtil.e(e.getMessage());
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        ResponseBody body = response.body();
        if (body != null) {
            LogUtil.i("onResponse: " + body.toString());
            // string() reads the whole body; an IOException here propagates to OkHttp, while a
            // JSON parse error below is only printed.
            String json = body.string();
            try {
                JSONObject jsonObject = new JSONObject(json);
                // optString yields an empty string when the field is missing, so the log line
                // still appears.
                String message = jsonObject.optString("message");
                LogUtil.e("message" + message);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
