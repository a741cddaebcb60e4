/*
 * Abstract base for parameter screens that holds a shared device list, a RecyclerView and its
 * LinearLayoutManager for subclasses, and reports content_parameters as the main container.
 * Subclasses build their device area through initDevicesArea and receive device events as an
 * IDeviceListener.
 */
package com.dorsaza.app.digistatgateway.ui.fragment;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorsaza.app.digistatgateway.R;
import com.dorsaza.app.digistatgateway.wearable.core.device.Device;
import com.dorsaza.app.digistatgateway.wearable.core.device.IDeviceListener;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public abstract class BaseParametersFragment extends DigistatGatewayBaseFragment implements IDeviceListener {

    /**
     * Created once and never replaced; getDevices hands out this same mutable list, so every
     * caller shares it.
     */
    @NotNull
    private final ArrayList<Device> devices = new ArrayList<>();

    /**
     * Has no initial value, so the view and the layout manager below must be set through their
     * setters before the getters are used.
     */
    protected RecyclerView devicesView;

    protected LinearLayoutManager layoutManager;

    @NotNull
    public final ArrayList<Device> getDevices() {
        return devices;
    }

    @NotNull
    public final RecyclerView getDevicesView() {
        return devicesView;
    }

    public final void setDevicesView(@NotNull RecyclerView devicesView) {
        this.devicesView = devicesView;
    }

    @NotNull
    public final LinearLayoutManager getLayoutManager() {
        return layoutManager;
    }

    public final void setLayoutManager(@NotNull LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public abstract void initDevicesArea(@NotNull View rootView);

    @Override
    public int getMainContainer() {
        return R.id.content_parameters;
    }
}
