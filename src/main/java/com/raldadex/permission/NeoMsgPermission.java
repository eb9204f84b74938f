/*
 * Decides whether the app may post notifications and asks for the permission at most once.
 * checkAndRequestPermission reports a grant at once and reports an error when an earlier answer is
 * stored. Otherwise it either creates the notification channel and polls the grant on the main
 * thread, or adds NeoMsgPermissionFragment to show the runtime request. Both asking paths store
 * the answer through NeoMsgDataManager before passing it to the callback, and that stored answer
 * blocks a second request. The channel helper and the settings shortcut can also be called on
 * their own.
 */
package com.raldadex.permission;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

@SuppressWarnings("unused")
public class NeoMsgPermission {

    private final static String TAG = "NeoMsgPermission";
    public final static String NEO_DEFAULT_MESSAGE_CHANNEL = "nps_notify";
    /**
     * Retry limit for the polling: counts 0 to 8 give up to nine checks.
     */
    public final static int CHECK_RETRY_COUNT = 8;
    private static final String KEY_PUSH_PERMISSION = "neo_notification_permission";

    private NeoMsgPermission() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Neo Server Push 권한 체크 처리
     *
     * @param activity Activity
     * @param callback NeoMsgCallback
     */
    public static void checkAndRequestPermission(Activity activity, NeoMsgCallback<Boolean> callback) {

        // Check push permission
        if (checkPermission(activity)) {
            callback.onSuccess(true);
            return;
        }

        // 이전 권한 체크 정보가 있을 경우
        String permission = NeoMsgDataManager.getString(activity, KEY_PUSH_PERMISSION);
        // Any stored answer, even "true" for a grant since revoked, ends here with onError, so the
        // user is asked only once.
        if (!TextUtils.isEmpty(permission)) {
            callback.onError("permission", "already permission denied");
            return;
        }

        // targetSdkVersion 33 미만: 채널 생성 후 권한 재확인
        if (activity.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.TIRAMISU) {
            createNotificationChannel(activity);
            checkDelayPermission(activity, 0, callback);
            return;
        }

        // 권한 요청 Frag처리
        NeoMsgPermissionFragment neoPermissionFragment = new NeoMsgPermissionFragment();
        // The fragment calls back once with the re-checked grant, which is stored before it is
        // reported.
        neoPermissionFragment.call(activity, isOk -> {
            NeoMsgDataManager.put(activity, KEY_PUSH_PERMISSION, Boolean.toString(isOk));
            callback.onSuccess(isOk);
        });
    }

    /**
     * Push 권한 재체크
     * - targetSdkVersion < 33
     * - 500ms 간격으로 최대 CHECK_RETRY_COUNT회 권한 재확인 처리
     */
    private static void checkDelayPermission(final Activity activity, final int checkCount, final NeoMsgCallback<Boolean> callback) {

        // 권한체크 Handler
        Handler handler = new Handler(Looper.getMainLooper());
        // Each check runs 500 ms after the previous one on the main looper. If the permission
        // stays denied, checks run with counts 0 to 8, and the last one, about 4.5 s after the
        // start, stores false and reports onSuccess(false). This path never calls onError.
        handler.postDelayed(() -> {
            boolean isOk = checkPermission(activity);
            if (checkCount < CHECK_RETRY_COUNT && !isOk) {

                Log.d(TAG, String.format("Message Permission Check Retry, %d", checkCount));
                checkDelayPermission(activity, checkCount + 1, callback);

            } else {

                Log.d(TAG, String.format("Message Permission Check, %b", isOk));
                NeoMsgDataManager.put(activity, KEY_PUSH_PERMISSION, Boolean.toString(isOk));
                callback.onSuccess(isOk);

            }
        }, 500);
    }

    /**
     * 푸시 권한 체크 처리
     * @param ctx ctx
     * @return boolean
     */
    public static boolean checkPermission(Context ctx) {

        // Android 13(Tiramisu) under
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // Before API 33 there is no runtime notification permission, so this is always true.
            return true;
        }

        // Android 13(Tiramisu) over
        return ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;

    }

    /**
     * 푸시 알림 채널 생성
     * @param ctx ctx
     */
    @SuppressLint("WrongConstant")
    @TargetApi(Build.VERSION_CODES.O)
    public static void createNotificationChannel(Context ctx) {

        try {
            // Channels apply only to apps targeting API 26 or later. If the package info cannot be
            // read, nothing is created.
            if (ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), 0).targetSdkVersion < Build.VERSION_CODES.O) {
                return;
            }
        } catch (Exception e) {
            return;
        }

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = nm.getNotificationChannel(NEO_DEFAULT_MESSAGE_CHANNEL);
        // An existing channel is left as it is, so the user's changes to it survive repeated
        // calls.
        if (channel != null) {
            return;
        }

        channel = new NotificationChannel(NEO_DEFAULT_MESSAGE_CHANNEL, "Game",
                NotificationManager.IMPORTANCE_HIGH);
        channel.enableVibration(true);
        channel.enableLights(true);
        channel.setShowBadge(true);
        nm.createNotificationChannel(channel);

    }

    /**
     * 안드로이드 설정 화면 호출
     * @param context Context
     */
    public static void openSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // NEW_TASK lets this start from a non-activity context such as the application.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        context.startActivity(intent);
    }

}
