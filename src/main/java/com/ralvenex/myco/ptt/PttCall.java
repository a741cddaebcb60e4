/*
 * Describes a push-to-talk call and launches it. The call holds a conference number, a speaker
 * mode, optional display text and optional connecting and connected Uris. create parses a ptt Uri
 * into an instance, and start rebuilds the same Uri shape from the fields and sends it as an
 * ACTION_CALL intent, so the host, last path segment and fragment carry over between the two. The
 * connecting and connected Uris are set afterwards through the add methods and travel only as
 * string extras, never inside the call Uri.
 */
package com.ralvenex.myco.ptt;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.UserManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresPermission;

import com.ralvenex.myco.eventlog.AscomEventLog;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class PttCall {

    static final String EXTRA_CONNECTING_URI = "com.ralvenex.myco.extra.CONNECTING_URI";
    static final String EXTRA_CONNECTED_URI = "com.ralvenex.myco.extra.CONNECTED_URI";

    public static final String PTT_SCHEME = "ptt";

    private final static String LOG_TAG = "PttCall";

    /**
     * Equal to what List.indexOf returns for a missing element, so an unlisted mode name and an
     * absent path segment both end up at this value.
     */
    private final static int UNKNOWN_SPEAKER_MODE = -1;

    /**
     * Order matters: each name's index equals the matching SpeakerMode constant, so create maps a
     * name to its mode with indexOf and start maps back with get.
     */
    private final static List<String> MODES_LIST = Arrays.asList(
            "normal",
            "loudspeaker",
            "listenin");

    @NonNull
    private final String mConferenceNumber;

    @Nullable
    private final String mDisplayText;

    @SpeakerMode
    private final int mSpeakerMode;

    @Nullable
    private Uri mOnConnectingUri = null;

    @Nullable
    private Uri mOnConnectedUri = null;

    /**
     * speakerMode must be 0 to 2, because start looks it up by index in MODES_LIST and any other
     * value makes that lookup throw.
     */
    public PttCall(@NonNull String conferenceNumber,
                   @SpeakerMode int speakerMode,
                   @Nullable String displayText) {
        mDisplayText = displayText;
        mConferenceNumber = conferenceNumber;
        mSpeakerMode = speakerMode;
    }

    /**
     * Returns a {@link PttCall} from a Uri, if possible. Returns
     * null otherwise.
     * <p>
     * Connecting and Connected Uris are not part of the Uri and are not set.
     *
     * @param uri to create the call from.
     *
     * @return The PttCall object created by the uri or null if not possible.
     */
    @Nullable
    public static PttCall create(@Nullable Uri uri) {

        if (uri == null) {
            return null;
        }

        // The Uri host is the conference number; a Uri without a host yields no call.
        final String conferenceNumber = uri.getHost();
        if (conferenceNumber == null) {
            return null;
        }

        try {
            final int speakerMode =
                    Optional.ofNullable(uri.getLastPathSegment())
                            .map(String::toLowerCase)
                            .map(MODES_LIST::indexOf)
                            .orElse(UNKNOWN_SPEAKER_MODE);

            @SpeakerMode int validateSpeakerMode =
                    (UNKNOWN_SPEAKER_MODE != speakerMode) ? speakerMode : PttCall.SpeakerMode.NORMAL;

            // The fragment carries the display text, Team in the example above, and is null when
            // the Uri has none.
            final String displayText = uri.getFragment();

            return new PttCall(conferenceNumber,
                    validateSpeakerMode,
                    displayText);
        } catch (Exception e) {
            // Any exception while parsing is treated like other unusable input and produces null.
            return null;
        }
    }

    public void addOnConnectedUri(@NonNull Uri onConnectedUri) {
        mOnConnectedUri = onConnectedUri;
    }

    public void addOnConnectingUri(@NonNull Uri onConnectingUri) {
        mOnConnectingUri = onConnectingUri;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PttCall pttCall = (PttCall) o;
        // Both link Uris are compared too, so two calls parsed from the same Uri stop being equal
        // once only one of them has a link Uri added.
        return mSpeakerMode == pttCall.mSpeakerMode &&
                Objects.equals(mDisplayText, pttCall.mDisplayText) &&
                mConferenceNumber.equals(pttCall.mConferenceNumber) &&
                Objects.equals(mOnConnectingUri, pttCall.mOnConnectingUri) &&
                Objects.equals(mOnConnectedUri, pttCall.mOnConnectedUri);
    }

    @NonNull
    public String getConferenceNumber() {
        return mConferenceNumber;
    }

    @Nullable
    public String getDisplayText() {
        return mDisplayText;
    }

    @Nullable
    public Uri getOnConnectedUri() {
        return mOnConnectedUri;
    }

    @Nullable
    public Uri getOnConnectingUri() {
        return mOnConnectingUri;
    }

    @SpeakerMode
    public int getSpeakerMode() {
        return mSpeakerMode;
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, which keeps the two consistent.
        return Objects.hash(mDisplayText, mConferenceNumber, mSpeakerMode, mOnConnectingUri, mOnConnectedUri);
    }

    @RequiresPermission(Manifest.permission.CALL_PHONE)
    public void start(@NonNull Context context) {

        final Intent pttCallIntent = new Intent(Intent.ACTION_CALL);

        // Mirrors the layout create parses: conference number as authority, mode name as the only
        // path segment, display text as fragment.
        Uri pttCallUri = new Uri.Builder()
                .scheme(PTT_SCHEME)
                .authority(mConferenceNumber)
                .appendPath(MODES_LIST.get(mSpeakerMode))
                .fragment(mDisplayText)
                .build();
        pttCallIntent.setData(pttCallUri);

        // Link Uris go out as strings under the extra keys; unset ones are left out of the intent
        // entirely.
        if (mOnConnectingUri != null) {
            pttCallIntent.putExtra(EXTRA_CONNECTING_URI, mOnConnectingUri.toString());
        }
        if (mOnConnectedUri != null) {
            pttCallIntent.putExtra(EXTRA_CONNECTED_URI, mOnConnectedUri.toString());
        }

        // NEW_TASK is required because the given context may not be an Activity.
        pttCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Resolving first avoids the ActivityNotFoundException that startActivity would throw when
        // nothing handles this call intent.
        ComponentName componentName = pttCallIntent.resolveActivity(context.getPackageManager());

        if (componentName == null) {
            UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);

            // The hint differs by user: the system user is told to check the Dialer, any other
            // user to check that ACTION_CALL can cross profiles.
            String message = "Failed to resolve PTT call activity." +
                    (userManager.isSystemUser() ?
                            " Make sure that Dialer is not disabled by the Administrator." :
                            " Make sure that ACTION_CALL intents can cross profile boundaries.");

            AscomEventLog.getInstance(context).logError(message);
            Toast.makeText(context, "PttCallActivity not found.", Toast.LENGTH_SHORT).show();
        } else {
            context.startActivity(pttCallIntent);
        }
    }

    @NonNull
    @Override
    public String toString() {
        return "PttCall{" +
                "mDisplayText='" + mDisplayText + '\'' +
                ", mConferenceNumber='" + mConferenceNumber + '\'' +
                ", mSpeakerMode=" + mSpeakerMode + '\'' +
                ", mOnConnectingUri= " + mOnConnectingUri + '\'' +
                ", mOnConnectedUri= " + mOnConnectedUri +
                '}';
    }

    /**
     * Values are indexes into MODES_LIST and must stay in step with its order.
     */
    public @interface SpeakerMode {

        int NORMAL = 0;

        int LOUDSPEAKER = 1;

        int LISTEN_IN_MODE = 2;
    }
}
