/*
 * Checks a BoolParamInput bound to a CheckBox: how update maps stored strings to its "1" or "0"
 * value, and that it takes the persist flag from its parameter. It also checks that it lists
 * itself first and then its children.
 */
package com.dorsaza.app.digistatgateway.ui.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.dorsaza.app.digistatgateway.manager.userinput.model.ManualParameter;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParamInputTest {

    @Test
    public void aCheckboxInputReadsStoredValuesIgnoresUnknownOnesAndListsItselfWithItsChildren() {
        ManualParameter param = new ManualParameter("PAIN", "Pain", ManualParameter.Type.BOOL);
        param.setPersist("true");
        BoolParamInput input = new BoolParamInput(param, new CheckBox(RuntimeEnvironment.getApplication()));
        BoolParamInput child = new BoolParamInput(param, new CheckBox(RuntimeEnvironment.getApplication()));
        input.getParamsChilds().add(child);

        // "TRUE" in upper case counts as true. An unrecognised text such as "maybe" keeps the
        // previous "1", while an empty string clears it to "0".
        input.update("TRUE");
        assertEquals("1", input.getValue());
        input.update("maybe");
        assertEquals("1", input.getValue());
        input.update("");
        assertEquals("0", input.getValue());

        assertTrue(input.getPersist());
        // With the child added, toChangedList gives the same list as all(): the input followed by
        // its child.
        assertEquals(List.of(input, child), input.toChangedList());
        assertEquals(List.of(input, child), input.all());
    }
}
