/*
 * Streams an HTTP response body into the target file, then passes that file's absolute path and
 * the stored version to the native BDPJni.update routine. As an OkHttp callback, a failure only
 * logs the exception message, and unsuccessful or bodiless responses do nothing. The native call
 * runs only after the read loop reaches end of stream with no exception.
 */
package app.firmware;

import com.lanlanix.device.bdp.BDPJni;
import com.lanlanix.device.util.LogUtil;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class FirmwareDownloadCallback implements Callback{
    public final File file;
    public final String version;
    public FirmwareDownloadCallback(File targetFile,String version) {
        this.file = targetFile;
        this.version=version;
    }
    @Override
    public void onFailure(Call call, IOException e) {
        LogUtil.i("onFailure:" + e.getMessage());
    }

    @Override
    public void onResponse(Call call, Response response) {
        if (response.isSuccessful()) {
            ResponseBody body = response.body();
            if (body != null) {
                InputStream inputStream = body.byteStream();
                DataOutputStream outputStream = null;
                try {
                    // FileOutputStream without append mode truncates existing content, so an older
                    // image at the same path is replaced rather than extended.
                    outputStream = new DataOutputStream(new FileOutputStream(file));
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, len);
                        // Each chunk is flushed as it is written; a 3000-byte body is copied as
                        // reads of 1024, 1024 and 952 bytes.
                        outputStream.flush();
                    }
                    BDPJni.update(file.getAbsolutePath(),version);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                LogUtil.i("下载成功");
            }

        }
    }

}
