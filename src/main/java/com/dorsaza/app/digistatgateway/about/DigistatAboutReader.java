/*
 * Reads an app asset whose first line is Base64 text of ciphertext, decrypts it with the
 * instance's configured cipher, and turns the plain text into product information. loadProduct
 * drives the main path: readDecodedLine gets the plain text, parseXmlProduct tries to build a
 * suite registry with a list of product versions, and parseProductLines otherwise reads six fixed
 * lines into a single-product registry. readProductLines is a separate path that returns the raw
 * decrypted lines instead of a registry. Every path shares stringCipher, logs failures as
 * warnings, and fills missing data from the void_string resource.
 */
package com.dorsaza.app.digistatgateway.about;

import android.content.Context;
import android.util.Base64;

import com.dorsaza.app.digistatgateway.R;
import com.dorsaza.app.digistatgateway.crypto.CipherHelper;
import com.dorsaza.app.digistatgateway.crypto.NativeCryptoDescFactory;
import com.brirotro.sdk.log.Logs;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;
import kotlin.text.Regex;
import com.brirotro.sdk.product.ProductRegistry;
import com.brirotro.sdk.product.ProductVersion;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Reads an encrypted product version asset and parses it into product information.
 */
public final class DigistatAboutReader {

    @NotNull
    public final CipherHelper stringCipher;
    {
        // The cipher is created and configured once per instance, in an initializer, before any
        // method runs; both read methods depend on this configuration to decrypt.
        stringCipher = new CipherHelper();
        stringCipher.applyConfig(new NativeCryptoDescFactory().getParams());
    }

    /**
     * Evaluates to "DigistatAboutReader" and is used as the tag for every warning logged here.
     */
    public final String TAG = DigistatAboutReader.class.getSimpleName();

    @Nullable
    public final List<String> readProductLines(@NotNull String fileName, @NotNull Context context) {
        Intrinsics.checkNotNullParameter(fileName, "fileName");
        Intrinsics.checkNotNullParameter(context, "context");
        List<String> decodedLines = new ArrayList<>();
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(context.getAssets().open(fileName)));
            // Only the first line of the asset is read, so the whole encrypted payload must sit on
            // one Base64 line.
            String eline = bufferedReader.readLine();
            // An empty asset skips decoding and leaves the list empty, which the size check below
            // then replaces with six placeholders.
            if (eline != null) {
                byte[] encBytes = Base64.decode(eline, Base64.NO_WRAP);
                Intrinsics.checkNotNullExpressionValue(encBytes, "decode(encLine, Base64.NO_WRAP)");
                Charset charset = Charset.forName("UTF-8");
                Intrinsics.checkNotNullExpressionValue(charset, "forName(\"UTF-8\")");
                eline = new String(encBytes, charset);
                // decrypt
                String dline = stringCipher.decrypt(eline);
                // A null result from decrypt throws here, and the catch turns it into a null
                // return.
                Intrinsics.checkNotNull(dline);
                // Splits on either CRLF or LF, so "A\r\nB\nC" gives three lines.
                String[] tokens = new Regex("(\\r\\n|\\n)").split(dline, 0).toArray(new String[0]);
                // The list wraps the array and has a fixed size, so callers cannot add or remove
                // entries.
                decodedLines = Arrays.asList(Arrays.copyOf(tokens, tokens.length));
            }
        } catch (Exception e) {
            Intrinsics.checkNotNullExpressionValue(TAG, "TAG");
            String errMessage = String.format("readProductBin:: %s", Arrays.copyOf(new Object[]{e.getMessage()}, 1));
            Intrinsics.checkNotNullExpressionValue(errMessage, "format(format, *args)");
            Logs.LogDispatcher.warn(TAG, errMessage);
            return null;
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (Exception ex) {
                Intrinsics.checkNotNullExpressionValue(TAG, "TAG");
                String errMessage = String.format("readProductBin:: %s", Arrays.copyOf(new Object[]{ex.getMessage()}, 1));
                Intrinsics.checkNotNullExpressionValue(errMessage, "format(format, *args)");
                Logs.LogDispatcher.warn(TAG, errMessage);
            }

        }

        // Reached only when no exception occurred; for example, five decrypted lines fail this
        // check and all of them are discarded.
        if (decodedLines.size() < 6) {
            Intrinsics.checkNotNullExpressionValue(TAG, "TAG");
            Locale locale = Locale.getDefault();
            String errMessage = String.format(locale, "readProductBin:: %s", Arrays.copyOf(new Object[]{"missing values"}, 1));
            Intrinsics.checkNotNullExpressionValue(errMessage, "format(locale, format, *args)");
            Logs.LogDispatcher.warn(TAG, errMessage);
            String voidStr = context.getString(R.string.void_string);
            // The padded list has exactly six entries, matching the minimum checked above.
            decodedLines = Arrays.asList(voidStr, voidStr, voidStr, voidStr, voidStr, voidStr);
        }

        return decodedLines;
    }

    @Nullable
    public final ProductRegistry loadProduct(@NotNull String fileName, @NotNull Context context) {
        Intrinsics.checkNotNullParameter(fileName, "fileName");
        Intrinsics.checkNotNullParameter(context, "context");

        // Try the XML format first, then the line-based format, then a placeholder
        String content = readDecodedLine(fileName, context);
        if (content == null || content.length() == 0) {
            return null;
        }

        // Non-XML text makes this return null, which lets the line-based parser take over.
        ProductRegistry about = parseXmlProduct(content, context);
        if (about != null) {
            return about;
        }

        // A result with fewer than six lines already comes back as a placeholder registry from
        // inside parseProductLines.
        about = parseProductLines(content, context);
        if (about != null) {
            return about;
        }

        return createPlaceholderProduct(context);
    }

    /**
     * Returns the decrypted text, "" for an empty asset or a null decrypt result, and null when an
     * exception was caught.
     */
    public final String readDecodedLine(String fileName, Context context) {
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(context.getAssets().open(fileName)));
            String eline = bufferedReader.readLine();
            // An empty string here makes loadProduct return null rather than a placeholder.
            if (eline == null) return "";

            byte[] encBytes = Base64.decode(eline, Base64.NO_WRAP);
            Intrinsics.checkNotNullExpressionValue(encBytes, "decode(encLine, Base64.NO_WRAP)");

            Charset charset = Charset.forName("UTF-8");
            Intrinsics.checkNotNullExpressionValue(charset, "forName(\"UTF-8\")");
            eline = new String(encBytes, charset);

            String dline = stringCipher.decrypt(eline);
            if (dline == null) return "";
            return dline;
        } catch (Exception e) {
            Intrinsics.checkNotNullExpressionValue(TAG, "TAG");
            String errMessage = String.format("readProductBin:: %s", Arrays.copyOf(new Object[]{e.getMessage()}, 1));
            Intrinsics.checkNotNullExpressionValue(errMessage, "format(format, *args)");

            Logs.LogDispatcher.warn(TAG, errMessage);
        } finally {
            // The reader is closed even after a failure, and an error while closing is only
            // logged, so it cannot replace the method's result.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception ex) {
                    Intrinsics.checkNotNullExpressionValue(TAG, "TAG");
                    String errMessage = String.format("readProductBin:: %s", Arrays.copyOf(new Object[]{ex.getMessage()}, 1));
                    Intrinsics.checkNotNullExpressionValue(errMessage, "format(format, *args)");

                    Logs.LogDispatcher.warn(TAG, errMessage);
                }
            }
        }

        // Reached only after the catch block, since every successful path returns inside the try.
        return null;
    }

    /**
     * Builds a registry in the placeholder state with all seven settings set to the void_string
     * text, so views reading it never see null fields.
     */
    public final ProductRegistry createPlaceholderProduct(Context context) {
        ProductRegistry about = new ProductRegistry();
        about.setState(ProductRegistry.STATE_PLACEHOLDER);
        String voidStr = context.getString(R.string.void_string);
        Intrinsics.checkNotNullExpressionValue(voidStr, "getString(R.string.void_string)");
        about.getSettings().setDescription(voidStr);
        about.getSettings().setRevision(voidStr);
        about.getSettings().setInstructionsText(voidStr);
        about.getSettings().setDate(voidStr);
        about.getSettings().setItemNumber(voidStr);
        about.getSettings().setUdi(voidStr);
        about.getSettings().setSuiteDescription(voidStr);
        return about;
    }

    /**
     * Needs at least six lines; the extra lines past the sixth are ignored, and a shorter input
     * yields a placeholder instead of null.
     */
    public final ProductRegistry parseProductLines(String rawLine, Context context) {
        String[] tokens = new Regex("(\\r\\n|\\n)").split(rawLine, 0).toArray(new String[0]);
        List<String> decodedLines = CollectionsKt.mutableListOf(Arrays.copyOf(tokens, tokens.length));
        if (decodedLines.size() < 6) {
            Intrinsics.checkNotNullExpressionValue(TAG, "TAG");
            String errMessage = String.format(Locale.getDefault(), "readProductBin:: %s", Arrays.copyOf(new Object[]{"missing values"}, 1));
            Intrinsics.checkNotNullExpressionValue(errMessage, "format(locale, format, *args)");

            Logs.LogDispatcher.warn(TAG, errMessage);
            return createPlaceholderProduct(context);
        }

        ProductRegistry about = new ProductRegistry();
        about.setState(ProductRegistry.STATE_SINGLE_PRODUCT);
        // Line order maps to fields: 0 description, 1 revision, 2 date, 3 instructions, 4 item number.
        about.getSettings().setDescription(decodedLines.get(0));
        about.getSettings().setRevision(decodedLines.get(1));
        about.getSettings().setDate(decodedLines.get(2));
        about.getSettings().setInstructionsText(decodedLines.get(3));
        about.getSettings().setItemNumber(decodedLines.get(4));
        // Index 5, the sixth line, supplies the UDI.
        about.getSettings().setUdi(decodedLines.get(5));
        String suiteDescription = "";
        // The line format has no suite description, so the suite description is always empty here.
        about.getSettings().setSuiteDescription(suiteDescription);
        return about;
    }

    /**
     * Walks the XML events once; top-level suite fields go to the registry settings, and each
     * DigistatProductVersion element becomes one entry in the registry's product list.
     */
    public final ProductRegistry parseXmlProduct(String rawLine, Context context) {
        ProductRegistry about = new ProductRegistry();
        ProductVersion productVersion = new ProductVersion();

        XmlPullParser xmlParser;
        try {
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            xmlParser = parserFactory.newPullParser();
        } catch (XmlPullParserException e) {
            // A factory failure escapes this method unchecked instead of returning null, so it
            // also propagates out of loadProduct.
            throw sneakyThrow(e);
        }

        try {
            xmlParser.setInput(new StringReader(rawLine));
            int eventType = xmlParser.getEventType();
            // Set at the first Products start tag and never reset, so ItemNumber, UDI, IFUID and
            // BuildDate go to the suite settings before that tag and to the current product
            // version after it.
            boolean productIn = false;

            // Input that is not XML throws inside this loop, and the catch below then returns null.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    // For leaf elements, next() moves onto the text so getText() reads the value. An
                    // empty element yields null, which orEmpty turns into "".
                    case XmlPullParser.START_TAG:
                        String tagName = xmlParser.getName();
                        if (tagName != null) {
                            switch (tagName) {
                                case "ProductType":
                                    xmlParser.next();
                                    productVersion.setName(orEmpty(xmlParser.getText()));
                                    break;
                                case "SuiteDescription":
                                    xmlParser.next();
                                    about.getSettings().setSuiteDescription(orEmpty(xmlParser.getText()));
                                    break;
                                case "DigistatProductVersion":
                                    // Each entry starts with a fresh object, so a value read
                                    // before this tag would belong to the previous object and not
                                    // to this entry.
                                    productVersion = new ProductVersion();
                                    break;
                                case "ItemNumber":
                                    xmlParser.next();
                                    String itemNumber = orEmpty(xmlParser.getText());
                                    // itemNumber and the suite branch both read the same text,
                                    // because getText still returns the current event's text here.
                                    if (productIn) {
                                        productVersion.setItemNumber(itemNumber);
                                    } else {
                                        about.getSettings().setItemNumber(orEmpty(xmlParser.getText()));
                                    }
                                    break;
                                case "Products":
                                    productIn = true;
                                    break;
                                case "UDI":
                                    xmlParser.next();
                                    if (productIn) {
                                        productVersion.setUdi(orEmpty(xmlParser.getText()));
                                    } else {
                                        about.getSettings().setUdi(orEmpty(xmlParser.getText()));
                                    }
                                    break;
                                case "IFUID":
                                    xmlParser.next();
                                    if (productIn) {
                                        productVersion.setDocumentId(orEmpty(xmlParser.getText()));
                                    } else {
                                        about.getSettings().setInstructionsText(orEmpty(xmlParser.getText()));
                                    }
                                    break;
                                case "SuiteName":
                                    xmlParser.next();
                                    about.getSettings().setDescription(orEmpty(xmlParser.getText()));
                                    break;
                                case "BuildDate":
                                    xmlParser.next();
                                    String buildDate = orEmpty(xmlParser.getText());
                                    if (productIn) {
                                        productVersion.setDate(buildDate);
                                    } else {
                                        about.getSettings().setDate(buildDate);
                                    }
                                    break;
                                case "SuiteVersion":
                                    xmlParser.next();
                                    about.getSettings().setRevision(orEmpty(xmlParser.getText()));
                                    break;
                                case "Product":
                                    xmlParser.next();
                                    // ProductType, Product and Version are not checked against
                                    // productIn; they always go to the current product version.
                                    productVersion.setDescription(orEmpty(xmlParser.getText()));
                                    break;
                                case "Version":
                                    xmlParser.next();
                                    productVersion.setRevision(orEmpty(xmlParser.getText()));
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    // An entry is added to the list only when its DigistatProductVersion closes, so an
                    // unclosed entry is dropped.
                    case XmlPullParser.END_TAG:
                        if (Intrinsics.areEqual(xmlParser.getName(), "DigistatProductVersion")) {
                            // The same object stays current until the next DigistatProductVersion
                            // start replaces it, so later stray tags could still change an entry
                            // that was already added.
                            about.getProducts().add(productVersion);
                        }
                        break;
                }

                eventType = xmlParser.next();
            }

            // The suite state is set only after the parser reaches the end of the document without
            // an exception.
            about.setState(ProductRegistry.STATE_SUITE);
            return about;
        } catch (Exception exception) {
            String TAG = this.TAG;
            Intrinsics.checkNotNullExpressionValue(TAG, "TAG");
            // getName reports the element at which parsing stopped, which helps locate the failing
            // tag in the warning.
            String message = "parse error: [" + xmlParser.getName() + "] " + exception.getMessage();
            Logs.LogDispatcher.warn(TAG, message);
        }
        return null;
    }

    public final String orEmpty(String content) {
        // Maps both null and "" to "", so callers can pass a result straight into setters.
        return content != null && content.length() != 0 ? content : "";
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
