/*
 * Fragment that only inflates the fragment_event layout and keeps the main container it inherits.
 */
package com.dorsaza.app.digistatgateway.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorsaza.app.digistatgateway.R;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A simple [Fragment] subclass.
 */
public final class EventFragment extends DigistatGatewayBaseFragment {

    private final String TAG = EventFragment.class.getSimpleName();

    @Override
    @Nullable
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Passes false for attachToRoot because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_event, container, false);
    }
}
