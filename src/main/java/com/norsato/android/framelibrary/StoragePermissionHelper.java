/*
 * Runs FrameActivity.saveImage only once the write-external-storage permission is held.
 * requestStoragePermission saves at once if the permission is already granted. Otherwise it stores
 * a pending request and either asks the activity to show a rationale or asks the system directly,
 * always with system request code 0. The activity must forward the system's answer to
 * onStoragePermissionResult. For code 0, that method grants the pending request only when every
 * result is granted, and clears it in either case.
 */
package com.norsato.android.framelibrary;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class StoragePermissionHelper {
    /**
     * One array serves the check, the rationale test and both request calls, so they always agree
     * on the permission.
     */
    private static final String[] PERMISSION_STORAGESAVE = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Static, so at most one request waits at a time, and a later request replaces an earlier one.
     * It is set back to null whenever a result for code 0 arrives.
     */
    private static GrantableRequest pendingRequest;

    /**
     * 申请权限
     */
    static void requestStoragePermission(FrameActivity activity, int requestCode) {
        if (PermissionUtils.hasSelfPermissions(activity, PERMISSION_STORAGESAVE)) {
            activity.saveImage(requestCode);
        } else {
            // The caller's requestCode travels inside the pending request, separate from the fixed
            // system code 0, and is handed back to saveImage on grant.
            pendingRequest = new StoragePermissionRequest(activity, requestCode);
            if (PermissionUtils.shouldShowRequestPermissionRationale(activity, PERMISSION_STORAGESAVE)) {
                activity.showPermissionRationale(pendingRequest);
            } else {
                ActivityCompat.requestPermissions(activity, PERMISSION_STORAGESAVE, 0);
            }
        }
    }

    static void onStoragePermissionResult(FrameActivity activity, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case 0:
                // verifyPermissions is false for an empty array, which the system delivers when
                // the request is interrupted, so no save happens then.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (pendingRequest != null) {
                        pendingRequest.grant();
                    }
                }
                pendingRequest = null;
                break;
        }
    }

    private static final class StoragePermissionRequest implements GrantableRequest {

        /**
         * A weak reference keeps the static pending request from holding the activity. If the
         * activity is gone, proceed() and grant() do nothing.
         */
        private final WeakReference<FrameActivity> activityRef;
        private final int requestCode;

        private StoragePermissionRequest(FrameActivity activity, int requestCode) {
            this.activityRef = new WeakReference<>(activity);
            this.requestCode = requestCode;
        }

        @Override
        public void proceed() {
            FrameActivity activity = activityRef.get();
            if (activity == null) return;
            ActivityCompat.requestPermissions(activity, PERMISSION_STORAGESAVE, 0);
        }

        /**
         * Cancel does nothing, so a declined rationale leaves the pending request in place until a
         * code-0 result clears it.
         */
        @Override
        public void cancel() {
        }

        @Override
        public void grant() {
            FrameActivity activity = activityRef.get();
            if (activity == null) return;
            activity.saveImage(requestCode);
        }

    }

}
