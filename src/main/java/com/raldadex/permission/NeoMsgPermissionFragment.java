package com.raldadex.permission;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A view-less framework fragment that only makes the notification permission request and receives
 * its result.
 */
public class NeoMsgPermissionFragment extends Fragment {

    private static final String TAG = "NeoMsgPm";

    private NeoMsgPermissionFragCallback callback;
    private static final int PERMISSION_REQUEST_CODE = 24329;
    private FragmentManager fragmentManager;

    public void call(Activity activity, NeoMsgPermissionFragCallback callback) {
        fragmentManager = activity.getFragmentManager();
        if (fragmentManager == null) {
            Log.w(TAG, "FragmentManager cannot be get.");
            callback.onResult(false);
            return;
        }

        this.callback = callback;
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Container id 0 adds the fragment without a view.
        transaction.add(0, this, getClass().getSimpleName());
        // Allows the commit after onSaveInstanceState instead of throwing.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The permission is requested only on first creation, not when the fragment is restored.
        if (savedInstanceState != null) {
            return;
        }

        requestPermissions(new String[]{
                Manifest.permission.POST_NOTIFICATIONS,
        }, PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // The permission is re-checked with the system instead of reading grantResults,
                // which can be empty when the request is interrupted. A fragment restored after the
                // activity was recreated has no callback, so the answer reaches no one.
                if (callback != null) {
                    callback.onResult(NeoMsgPermission.checkPermission(getActivity()));
                }
                finish();
                break;
        }
    }

    /**
     * Uses the manager the fragment is attached to, which a restored fragment also has. The
     * fragment removes itself once the result is delivered.
     */
    protected void finish() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.remove(this);
        transaction.commitAllowingStateLoss();
    }

}
