/*
 * Lets the user dial only the emergency number stored in preferences. onCreate reads that number
 * and closes the screen with a message when none is set. Otherwise it takes a number from the
 * launching intent's data, falls back to the stored number when the intent gives none, and refuses
 * any other number. Only a number that passes these checks gets the emergency button wired, and a
 * tap hands phoneNumber to DefaultDialer.
 */
package com.dorsaza.app.digistatgateway.dialer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

import com.dorsaza.app.digistatgateway.DigistatGatewayBaseActivity;
import com.dorsaza.app.digistatgateway.R;
import com.dorsaza.app.digistatgateway.preference.PreferenceManager;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final public class DialerActivity extends DigistatGatewayBaseActivity {
    public final String TAG = DialerActivity.class.getSimpleName();
    public PreferenceManager preferenceManager;
    @NotNull
    public String phoneNumber = "";

    /**
     * Reads phoneNumber at tap time, so it dials whatever onCreate left there.
     */
    public static final void onEmergencyCallClick(DialerActivity activity, View view) {
        DefaultDialer.Companion.callNumber(activity, activity.phoneNumber);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_dialer);
        initViews();
        Context appContext = this.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(appContext, "getApplicationContext(...)");
        this.preferenceManager = new PreferenceManager(appContext);
        CharSequence emergencyNumber = this.preferenceManager.getEmergencyNumber();
        if (emergencyNumber.length() == 0) {
            String message = this.getString(R.string.dialer_no_phonenumber);
            Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
            this.showMessage(message);
            this.finish();
        } else {
            Intent intent = this.getIntent();
            if (intent != null) {
                Uri data = intent.getData();
                if (data != null) {
                    // For a URI such as tel:112 the scheme-specific part is 112, the bare number
                    // compared below.
                    String schemeSpecificPart = data.getSchemeSpecificPart();
                    Intrinsics.checkNotNullExpressionValue(schemeSpecificPart, "getSchemeSpecificPart(...)");
                    this.phoneNumber = schemeSpecificPart;
                }
            }

            if (this.phoneNumber.length() == 0) {
                this.phoneNumber = this.preferenceManager.getEmergencyNumber();
            } else {
                // Only the configured emergency number may be dialed
                if (!Intrinsics.areEqual(this.phoneNumber, this.preferenceManager.getEmergencyNumber())) {
                    String message = this.getString(R.string.dialer_forbidden);
                    Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
                    this.showMessage(message);
                    // Returning here leaves the activity open but skips the listener below, so the
                    // button gets no handler from this code.
                    return;
                }
            }

            ((AppCompatButton) this.findViewById(R.id.btnEmergencyCall)).setOnClickListener(view -> {onEmergencyCallClick(this, view);});
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
