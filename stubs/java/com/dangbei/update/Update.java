// Stand-in for the Dangbei app-store update SDK (Update): a check finds no update, so nothing is
// downloaded or installed and the install callback is never called.
package com.dangbei.update;

import android.content.Context;
import android.util.Log;

public class Update {

    private static final String TAG = "DangbeiUpdate";

    private InstallCallback installCallback;

    public Update(Context context, String appKey) {
    }

    public void startUpdate(boolean showToast) {
        Log.i(TAG, "startUpdate: no update");
    }

    public void setInstallLinsener(InstallCallback callback) {
        installCallback = callback;
    }

    public interface InstallCallback {
        void installSucess();

        void installFail();
    }
}
