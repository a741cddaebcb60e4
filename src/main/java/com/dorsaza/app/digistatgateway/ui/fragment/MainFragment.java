/*
 * Builds the main screen from fragment_main through the inherited init steps and manages a call
 * tile that dials the phone number stored in the gateway settings. The fragment registers itself
 * on MessageBus in onCreate and removes itself in onDestroy, and it observes CallService only
 * between onResume and onPause. refreshCall alone decides whether the tile is shown; it runs at
 * the end of initCall, on resume, when the service attaches, and on each call start and end.
 */
package com.dorsaza.app.digistatgateway.ui.fragment;

import android.Manifest;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.dorsaza.app.digistatgateway.R;
import com.dorsaza.app.digistatgateway.dialer.CallService;
import com.brirotro.sdk.call.CallObserver;
import com.brirotro.sdk.common.utils.PermissionHelper;
import com.brirotro.sdk.log.Logs;
import com.brirotro.sdk.message2.CallMessageHandler;
import com.brirotro.sdk.message2.MessageBus;
import com.brirotro.sdk.notification.OngoingCallNotification;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A simple [Fragment] subclass.
 */
public final class MainFragment extends BaseMainFragment implements CallObserver {

    /**
     * Set only in initCall, so getCall returns null if it is called before the view is created.
     */
    public CardView call;
    private TextView callText;

    @NotNull
    public final CardView getCall() {
        return call;
    }

    public final void setCall(@NotNull CardView call) {
        this.call = call;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Passes this fragment itself; onDestroy removes it again on the same object.
        MessageBus.Companion.addListener(this);
    }

    @Override
    @Nullable
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_main, container, false);

        initEvents(rootView);
        // The message area gets a CallMessageHandler bound to the gateway activity.
        initMessageArea(rootView, new CallMessageHandler(getGatewayActivity()));
        initManualInput(rootView);
        initSporadic(rootView);
        initParameters(rootView);
        initSettings(rootView);
        // Must run after inflation because it looks up cardCall in rootView; it ends with
        // refreshCall, so the tile's first visibility is set here.
        initCall(rootView);
        initMode(rootView);

        refreshSettingsFAB();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Any exception from the removal is logged as a warning so that onDestroy still
            // completes.
            MessageBus.Companion.removeListener(this);
        } catch (Exception ex) {
            Logs.LogDispatcher.warn(DigistatGatewayBaseFragment.Companion.getTAG(), "onDestroy::err " + ex.getMessage());
        }
    }

    @Override
    public void initCall(@NotNull View rootView) {

        setCall((CardView) rootView.findViewById(R.id.cardCall));
        callText = (TextView) rootView.findViewById(R.id.txtCall);

        getCall().setOnClickListener(view -> {

            // Checks the CALL_PHONE permission first and then a non-empty number; for example, an
            // empty number shows dialer_no_phonenumber instead of placing a call.
            if (PermissionHelper.hasPermission(getGatewayActivity(), Manifest.permission.CALL_PHONE)) {

                if (getGatewayActivity().getSettings().getPhoneNumber().length() > 0) {

                    CallService.Companion.placeCall(getGatewayActivity(), getGatewayActivity().getSettings().getPhoneNumber());
                } else {
                    getGatewayActivity().showMessage(getString(R.string.dialer_no_phonenumber));
                }
            } else {
                getGatewayActivity().showMessage(getString(R.string.missing_permissions));
            }
        });

        refreshCall();
    }

    @Override
    public void refreshCall() {
        // Any exception while reading the settings or changing the tile is logged and swallowed,
        // which leaves the tile as it was.
        try {
            if (getGatewayActivity().getSettings().getPhoneNumber().length() > 0) {
                // the call tile is offered only while no call is running
                if (CallService.Companion.hasActiveCall()) {
                    getCall().setVisibility(View.GONE);
                } else {
                    // With a number set and no active call, the ongoing-call notification's id is
                    // removed from MessageBus before the tile is shown.
                    MessageBus.Companion.removeById(OngoingCallNotification.Companion.getId());
                    getCall().setVisibility(View.VISIBLE);
                }
            } else {
                // An empty number hides the tile whatever the call state.
                getCall().setVisibility(View.GONE);
            }
        }
        catch (Exception ex) {
            Logs.LogDispatcher.warn(DigistatGatewayBaseFragment.Companion.getTAG(), "MainFragment::refreshCall :: error: " + ex.getMessage());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Added here and removed in onPause, so call callbacks reach this fragment only while it
        // is resumed; the refresh picks up changes made while it was paused.
        CallService.Companion.getListeners().addObserver(this);

        refreshCall();
    }

    @Override
    public void onPause() {
        super.onPause();

        CallService.Companion.getListeners().removeObserver(this);
    }

    @Override
    public void onServiceAttached() {
        super.onServiceAttached();

        // Also re-evaluates the tile once the service is attached, after the base handling.
        refreshCall();
    }

    @Override
    public void onCallActive() {
        refreshCall();
    }

    @Override
    public void onCallEnd() {
        refreshCall();
    }
}
