/*
 * Feeds the about reader its two input forms and checks the product registry it builds. The first
 * is an XML suite with nested products, and the second is plain text with one field per line. The
 * registry state tells the outcomes apart: 2 for a suite, 1 for a single product, and 0 when the
 * lines are too few to read.
 */
package com.dorsaza.app.digistatgateway.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brirotro.sdk.product.ProductRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DigistatAboutReaderTest {

    @Test
    public void readsASuiteWithItsProductsAndFallsBackToAPlaceholderOnShortLines() {
        Context ctx = RuntimeEnvironment.getApplication();
        DigistatAboutReader reader = new DigistatAboutReader();

        // One suite with a single nested product; the suite's own UDI and the product's UDI must
        // stay separate.
        ProductRegistry suite = reader.parseXmlProduct("<Suite><SuiteName>Suite</SuiteName><SuiteVersion>9.1</SuiteVersion>"
                + "<UDI>U-1</UDI><Products><DigistatProductVersion><ProductType>DigistatCare</ProductType>"
                + "<Version>2.0</Version><IFUID>DOC-7</IFUID><UDI>U-2</UDI></DigistatProductVersion></Products></Suite>", ctx);
        assertEquals(2, suite.getState());
        assertEquals("Suite", suite.getSettings().getDescription());
        assertEquals("9.1", suite.getSettings().getRevision());
        assertEquals("U-1", suite.getSettings().getUdi());
        assertTrue(suite.hasProduct("DigistatCare"));
        // Only products listed under Products are found; any other type reports absent.
        assertFalse(suite.hasProduct("ConnectUs"));
        assertEquals("DOC-7", suite.findProduct("DigistatCare").getDocumentId());
        assertEquals("U-2", suite.findProduct("DigistatCare").getUdi());

        // Six lines; the fifth and sixth come back as item number and UDI, so fields are taken by
        // position.
        ProductRegistry single = reader.parseProductLines("Gateway\n1.2\n2024-01-01\nIFU-3\nItem 5\nUDI-9", ctx);
        assertEquals(1, single.getState());
        assertEquals("Item 5", single.getSettings().getItemNumber());
        assertEquals("UDI-9", single.getSettings().getUdi());

        // Three lines are too few, and the reader returns a registry in state 0 rather than
        // throwing.
        assertEquals(0, reader.parseProductLines("only\nthree\nlines", ctx).getState());
    }
}
