/*
 * Turns a push payload Bundle into notification settings. The constructor finds a JSON message,
 * either whole under "message" or split across "message-1", "message-2" and so on, and
 * parseMessage fills the fields once, falling back to notification keys in the bundle through
 * MessageUtil.getGcmNotification. The getters turn those stored strings into what a notification
 * needs: resource ids for icons, a sound Uri, ARGB color ints and HTML-styled text, resolving
 * resources through the Context on each call. The same Bundle also backs raw key lookups and two
 * filtered copies of the payload, one without reserved keys and one with only analytics keys.
 */
package com.raldadex.message.model;

import android.app.Notification;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.raldadex.message.MessageUtil;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class MessageContainer {

    // Keys under NOTIFICATION_PREFIX may also arrive in the longer NOTIFICATION_PREFIX_OLD form;
    // normalizePrefix and isReservedKey handle both.
    private static final String RESERVED_PREFIX = "gcm.";
    private static final String NOTIFICATION_PREFIX = "gcm.n.";
    private static final String NOTIFICATION_PREFIX_OLD = "gcm.notification.";

    private String mTag;
    private String mTitle;
    private String mBody;
    private String mImage;
    private String mNotifyBg;
    private String mTitleColor;
    private String mBodyColor;
    private int mDefaults;
    private String mSound;
    private String mIcon;
    private int mBadge;
    private Uri mLink;
    private String mClickAction;
    private int mPriority;
    private boolean mOnGoing;
    private boolean mAutoCancel;
    private boolean mOnlyAlertOnce;

    // Vibration pattern used when the message gives no "vibrates" array. It is kept even when
    // vibration is turned off, since only mDefaults records that.
    private long[] mVibrates = new long[]{500, 500};

    private Context mContext;
    private Bundle mBundle;

    // If the bundle has neither message key, nothing is parsed and the getters return null, zero
    // or false. Malformed JSON throws JSONException to the caller.
    public MessageContainer(Context context, Bundle extras) throws JSONException {
        mContext = context;
        mBundle = extras;

        if (extras.containsKey("message")) {
            parseMessage(new JSONObject(extras.getString("message")));
        } else if (extras.containsKey("message-1")) {
            // message split into "message-1", "message-2", ... parts
            StringBuilder msg = new StringBuilder();
            // At most nine parts, "message-1" to "message-9", are joined, stopping at the first
            // missing number, so parts 1, 2 and 4 yield only parts one and two.
            for (short i=1; i<10; i++) {
                String msgKey = "message-" + i;
                if (!extras.containsKey(msgKey)) {
                    break;
                }
                msg.append(extras.getString(msgKey));
            }
            parseMessage(new JSONObject(msg.toString()));
        }
    }

    private void parseMessage(JSONObject msg) {
        // Each value comes from the JSON first, with the bundle's notification key as the default,
        // so a message field overrides the payload field.
        mTag = msg.optString("tag", MessageUtil.getGcmNotification(mBundle, "gcm.n.tag"));

        // Localized text wins over plain text: with a device language of "en", the title is read
        // from "title.en", then "title", then the bundle's "gcm.n.title".
        String lang = Locale.getDefault().getLanguage().toLowerCase();
        mTitle = msg.optString("title." + lang, msg.optString("title", MessageUtil.getGcmNotification(mBundle, "gcm.n.title")));
        mBody = msg.optString("body." + lang, msg.optString("body", MessageUtil.getGcmNotification(mBundle, "gcm.n.body")));
        mIcon = msg.optString("icon", MessageUtil.getGcmNotification(mBundle, "gcm.n.icon"));
        mImage = msg.optString("image");

        // Colors are eight hex digits in AARRGGBB order, read later by argb; the defaults are an
        // opaque white background, an opaque black title and an opaque gray body.
        mNotifyBg = msg.optString("notifyBg","FFFFFFFF");
        mTitleColor = msg.optString("titleColor","FF000000");
        mBodyColor = msg.optString("bodyColor","FFAAAAAA");

        // Sound falls back from the JSON "sound" to "gcm.n.sound2" and then "gcm.n.sound". Any
        // non-empty result sets DEFAULT_SOUND in mDefaults, whatever name it holds.
        if (TextUtils.isEmpty(mSound = msg.optString("sound"))) {
            if (TextUtils.isEmpty(mSound = MessageUtil.getGcmNotification(mBundle,"gcm.n.sound2"))) {
                mSound = MessageUtil.getGcmNotification(mBundle, "gcm.n.sound");
            }
        }

        if (!TextUtils.isEmpty(mSound)) {
            mDefaults |= Notification.DEFAULT_SOUND;
        }

        // Vibration is on unless the message says false. A "vibrates" array replaces the whole
        // pattern, and entries that are not numbers become 0.
        if (msg.optBoolean("vibrate", true)) {
            mDefaults |= Notification.DEFAULT_VIBRATE;

            JSONArray vibrates = msg.optJSONArray("vibrates");
            if (vibrates != null) {
                mVibrates = new long[vibrates.length()];
                for (int i=0; i<vibrates.length(); i++) {
                    mVibrates[i] = vibrates.optLong(i);
                }
            }
        }

        mBadge = msg.optInt("badge", 0);

        // The link falls back from "link" to "gcm.n.link_android" and then "gcm.n.link"; an empty
        // result leaves mLink null instead of an empty Uri.
        String link = msg.optString("link");
        if (TextUtils.isEmpty(link)) {
            link = MessageUtil.getGcmNotification(mBundle, "gcm.n.link_android");
            if (TextUtils.isEmpty(link)) {
                link = MessageUtil.getGcmNotification(mBundle, "gcm.n.link");
            }
        }
        mLink = !TextUtils.isEmpty(link) ? Uri.parse(link) : null;
        mClickAction = msg.optString("clickAction", MessageUtil.getGcmNotification(mBundle, "gcm.n.click_action"));
        // Priority defaults to 2, onGoing to false, and both autoCancel and onlyAlertOnce to true.
        mPriority = msg.optInt("priority", 2);

        mOnGoing = msg.optBoolean("onGoing", false);
        mAutoCancel = msg.optBoolean("autoCancel", true);
        mOnlyAlertOnce = msg.optBoolean("onlyAlertOnce", true);
    }

    public String getTag() {
        return mTag;
    }

    public CharSequence getTitle() {
        // Text is parsed as HTML only when it has a closing tag. "a < b" stays plain text. A
        // missing title stays null, which callers treat as empty.
        if (mTitle != null && mTitle.contains("<") && mTitle.contains("</")) {
            return fromHtml(mTitle);
        }
        return mTitle;
    }

    public CharSequence getBody() {
        // Uses the same HTML test as getTitle.
        if (mBody != null && mBody.contains("<") && mBody.contains("</")) {
            return fromHtml(mBody);
        }
        return mBody;
    }

    @SuppressWarnings("deprecation")
    private Spanned fromHtml(String html) {
        // Below API 24 only the one-argument form exists; from API 24 the legacy mode keeps the
        // older block spacing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return Html.fromHtml(html);
        }
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }

    public String getIcon() {
        return mIcon;
    }

    public int getSmallIcon() {
        // res/drawable/notification_icon.xxx
        int icon = mContext.getResources().getIdentifier("notification_icon", "drawable", mContext.getPackageName());
        if (icon != 0) {
            return icon;
        }

        // application icon
        icon = mContext.getApplicationInfo().icon;
        if (icon != 0) {
            return icon;
        }

        return android.R.drawable.sym_def_app_icon;
    }

    public int getLargeIcon() {
        if (!TextUtils.isEmpty(mIcon)) {
            // res/drawable/@@@.xxx
            int icon = mContext.getResources().getIdentifier(mIcon, "drawable", mContext.getPackageName());
            if (icon != 0) {
                return icon;
            }

            // res/mipmap/@@@.xxx
            icon = mContext.getResources().getIdentifier(mIcon, "mipmap", mContext.getPackageName());
            if (icon != 0) {
                return icon;
            }
        }

        // <meta-data android:name="com.google.firebase.messaging.default_notification_icon" />
        try {
            // Reads the manifest meta-data. A missing package is ignored so the next fallback
            // runs.
            ApplicationInfo info = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            if (info != null && info.metaData != null) {
                int icon = info.metaData.getInt("com.google.firebase.messaging.default_notification_icon");
                if (icon != 0) {
                    return icon;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        // application icon
        int icon = mContext.getApplicationInfo().icon;
        if (icon != 0) {
            return icon;
        }

        return android.R.drawable.sym_def_app_icon;
    }

    public String getImage() {
        return mImage;
    }

    public String getNotifyBg() {
        return mNotifyBg;
    }

    public int getNotifyBgColor() {
        return argb(mNotifyBg);
    }

    public int getTitleColor() {
        return argb(mTitleColor);
    }

    public int getBodyColor() {
        return argb(mBodyColor);
    }

    public int getDefaults() {
        return mDefaults;
    }

    public Uri getSound() {
        if (TextUtils.isEmpty(mSound)) {
            return null;
        }

        if ("default".equals(mSound) || mContext.getResources().getIdentifier(mSound, "raw", mContext.getPackageName()) == 0) {
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        return Uri.parse("android.resource://" + mContext.getPackageName() + "/raw/" + mSound);
    }

    public long[] getVibrates() {
        return mVibrates;
    }

    public Uri getLink() {
        return mLink;
    }

    public String getClickAction() {
        return mClickAction;
    }

    public int getPriority() {
        return mPriority;
    }

    public boolean isOnGoing() {
        return mOnGoing;
    }

    public boolean isAutoCancel() {
        return mAutoCancel;
    }

    public boolean isOnlyAlertOnce() {
        return mOnlyAlertOnce;
    }

    // Parses the first eight hex digits as alpha, red, green and blue bytes, so "FF000000" gives
    // 0xFF000000. Empty or null gives 0. Fewer than eight characters or non-hex digits throw, and
    // characters after the eighth are ignored.
    private int argb(String hexString) {
        if (TextUtils.isEmpty(hexString)) {
            return 0;
        }

        int a = (0x000000FF & Integer.parseInt(hexString.substring(0, 2), 16)) << 24;
        int r = (0x000000FF & Integer.parseInt(hexString.substring(2, 4), 16)) << 16;
        int g = (0x000000FF & Integer.parseInt(hexString.substring(4, 6), 16)) << 8;
        int b = (0x000000FF & Integer.parseInt(hexString.substring(6, 8), 16));

        return a | r | g | b;
    }


    /*
     * 푸시메시지 대응
     */
    public String getString(String key) {
        // Reads the raw payload; normalizePrefix maps a missing "gcm.n." key to its
        // "gcm.notification." form.
        return mBundle.getString(normalizePrefix(key));
    }

    private String normalizePrefix(String originalKey) {
        // The given key is kept when present, or when the old-prefix key is absent too. For
        // example, "gcm.n.title" becomes "gcm.notification.title" only if just that form is in the
        // bundle.
        if (!mBundle.containsKey(originalKey) && originalKey.startsWith(NOTIFICATION_PREFIX)) {
            String oldPrefixKey = keyWithOldPrefix(originalKey);
            if (mBundle.containsKey(oldPrefixKey)) {
                return oldPrefixKey;
            }
        }
        return originalKey;
    }

    private static String keyWithOldPrefix(String originalKey) {
        if (!originalKey.startsWith(NOTIFICATION_PREFIX)) {
            return originalKey;
        } else {
            return originalKey.replace(NOTIFICATION_PREFIX, NOTIFICATION_PREFIX_OLD);
        }
    }

    public boolean getBoolean(String key) {
        String value = getString(key);
        // True for "1" or for "true" in any letter case; an absent key gives false.
        return "1".equals(value) || Boolean.parseBoolean(value);
    }

    public boolean shouldUploadMetrics() {
        return getBoolean("google.c.a.e");
    }

    public Bundle paramsWithReservedKeysRemoved() {
        // Removing from a copy while iterating the original's keys avoids changing the set being
        // iterated. Keys starting with "google.c.", "gcm.n." or "gcm.notification." are dropped.
        Bundle messageMap = new Bundle(mBundle);
        for (String key : mBundle.keySet()) {
            if (isReservedKey(key)) {
                messageMap.remove(key);
            }
        }
        return messageMap;
    }

    public Bundle paramsForAnalyticsIntent() {
        // Keeps only keys starting with "google.c.a." plus "from".
        Bundle messageMap = new Bundle(mBundle);
        for (String key : mBundle.keySet()) {
            if (!isAnalyticsKey(key)) {
                messageMap.remove(key);
            }
        }

        return messageMap;
    }

    private static boolean isAnalyticsKey(String key) {
        return key.startsWith("google.c.a.") || key.equals("from");
    }

    private static boolean isReservedKey(String key) {
        return key.startsWith("google.c.")
                || key.startsWith(NOTIFICATION_PREFIX)
                || key.startsWith(NOTIFICATION_PREFIX_OLD);
    }

}
