/*
 * Handles the reply to a firmware update query. On a JSON body whose code is 10000, it reads
 * firmware_url and ext_code from "data" and starts an asynchronous download into the given file
 * with a FirmwareDownloadCallback. Any other code, an exception while parsing or starting the
 * download, or a network failure is reported to the ProgressListener as an error.
 */
package app.firmware;

import com.lanlanix.device.listener.ProgressListener;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * 固件升级回调
 */
public class FirmwareUpdateCallback implements Callback {

    public final ProgressListener listener;
    public final File file;

    public FirmwareUpdateCallback(ProgressListener listener, File file) {
        this.listener = listener;
        this.file = file;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // The underlying IOException is replaced by a fixed message, so the listener never sees
        // the original cause.
        listener.onError(new Exception("网络错误"));
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        ResponseBody body = response.body();
        if (body != null) {
            // The body is read before the try block, so an IOException here propagates out of
            // onResponse instead of reaching the listener; with a null body the listener hears
            // nothing.
            String json = body.string();
            try {
                JSONObject jsonObject = new JSONObject(json);
                int code = jsonObject.optInt("code");
                if(code == 10000){
                    JSONObject data = jsonObject.optJSONObject("data");
                    String url = data.optString("firmware_url");
                    String extCode = data.optString("ext_code");
                    Request request = new Request.Builder().url(url).build();
                    new OkHttpClient().newCall(request).enqueue(new FirmwareDownloadCallback(file,extCode));
                    // Returning here skips the error report below; the download runs on a fresh
                    // OkHttpClient.
                    return;
                }
                // For any code other than 10000, the server's "message" text becomes the error; it
                // is an empty string when the field is absent.
                String message = jsonObject.optString("message");
                listener.onError(new Exception(message));
            } catch (Exception e) {
                e.printStackTrace();
                listener.onError(e);
            }
        }
    }
}
