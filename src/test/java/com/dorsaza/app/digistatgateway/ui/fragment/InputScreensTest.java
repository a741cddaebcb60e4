/*
 * Drives the manual-input screen and the events dialog of a launched gateway activity. The app is
 * marked connected, and its request writer is replaced by one that collects each outgoing message
 * in sent. Each test adds what the server's settings would supply, a manual parameter or an event,
 * before opening the screen. It then clicks the send controls and checks which XML messages were
 * produced.
 */
package com.dorsaza.app.digistatgateway.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dorsaza.app.digistatgateway.DigistatGateway;
import com.dorsaza.app.digistatgateway.R;
import com.dorsaza.app.digistatgateway.manager.app.AppManager;
import com.dorsaza.app.digistatgateway.manager.userinput.model.ManualParameter;
import com.dorsaza.app.digistatgateway.manager.userinput.model.NumericManualParameter;
import com.dorsaza.app.digistatgateway.ui.helper.EventsHelper;
import com.brirotro.sdk.error.ErrorInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InputScreensTest extends GatewayScreens {

    /**
     * JUnit builds a new instance for each test method, so this list starts empty in every test.
     */
    private final List<String> sent = new ArrayList<>();

    /** The app connected to the server, with what the server's settings would give it. */
    private AppManager connected(DigistatGateway gateway) {
        AppManager app = gateway.getAppManager();
        app.setConnected(true);
        // Every request the user input manager writes lands in sent instead of going to a server.
        app.userInputManager.setWriter((message, callback) -> sent.add(message));
        return app;
    }

    @Test
    public void theManualInputScreenSendsTheTypedValues() throws Exception {
        DigistatGateway gateway = launch();
        // An integer parameter named HR is added before the screen opens, so the form builds a
        // field for it.
        connected(gateway).userInputManager.getManualParams().add(ManualParameter.Companion.newParam("HR", "Heart rate", "integer"));

        gateway.openManualInput();
        idle();
        // Sending with the field still empty shows the empty-data toast and writes nothing.
        gateway.findViewById(R.id.btnSend).performClick();
        assertEquals(gateway.getString(R.string.empty_data), ShadowToast.getTextOfLatestToast());
        assertTrue(sent.isEmpty());

        LinearLayout form = gateway.findViewById(R.id.manualParams);
        findEdit(form).setText("72");
        gateway.findViewById(R.id.btnSend).performClick();

        assertEquals(1, sent.size());
        // The request must carry the parameter's name and the typed text.
        assertTrue(sent.get(0), sent.get(0).contains("name='HR'") && sent.get(0).contains("value='72'"));
    }

    @Test
    public void aDecimalTypedKeyByKeyIsSentAndOneOutOfRangeIsRefused() throws Exception {
        DigistatGateway gateway = launch();
        NumericManualParameter weight = (NumericManualParameter) ManualParameter.Companion.newParam("Weight", "Weight", "double");
        // The maximum of 300 makes the 400 typed below out of range, so pressing send writes
        // nothing.
        weight.setMax(new java.math.BigDecimal(300));
        connected(gateway).userInputManager.getManualParams().add(weight);
        gateway.openManualInput();
        idle();
        EditText field = findEdit(gateway.findViewById(R.id.manualParams));

        field.setText("400");
        gateway.findViewById(R.id.btnSend).performClick();
        assertTrue(sent.isEmpty());

        field.setText("");
        // Appending one key at a time, rather than calling setText, makes any listener on the
        // field see each partial text ("1", "17" ... "176.") before the whole 176.5, which must
        // still be sent.
        for (char key : "176.5".toCharArray()) field.getText().append(key);
        gateway.findViewById(R.id.btnSend).performClick();
        assertEquals(1, sent.size());
        assertTrue(sent.get(0), sent.get(0).contains("value='176.5'"));
    }

    /**
     * Depth-first search through nested groups for the first EditText; returns null when the group
     * holds none.
     */
    private static EditText findEdit(android.view.ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            android.view.View child = group.getChildAt(i);
            if (child instanceof EditText) return (EditText) child;
            if (child instanceof android.view.ViewGroup) {
                EditText found = findEdit((android.view.ViewGroup) child);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void theEventsDialogSendsThePickedEvent() throws Exception {
        DigistatGateway gateway = launch();
        connected(gateway).userInputManager.getEvents().add(new ErrorInfo("Patient fell"));

        new EventsHelper(gateway).show();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        androidx.recyclerview.widget.RecyclerView list = dialog.findViewById(R.id.eventRecyclerView);
        // Measuring and laying out the list creates its rows without a real window, so child 0
        // exists to be clicked.
        list.measure(0, 0);
        list.layout(0, 0, 500, 500);
        // Picks the only event in the list; the second button of the dialog then sends it.
        list.getChildAt(0).performClick();
        dialog.findViewById(R.id.imgEventSecondButton).performClick();

        assertEquals(1, sent.size());
        // the protocol carries the event text in Base64
        assertTrue(sent.get(0), sent.get(0).contains(java.util.Base64.getEncoder().encodeToString("Patient fell".getBytes())));
    }
}
