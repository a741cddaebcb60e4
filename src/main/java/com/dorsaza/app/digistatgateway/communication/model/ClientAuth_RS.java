/*
 * Parses an authorization response by walking the XML through XmlParserHelper's callback. A
 * Version element supplies a version code and name, and a Protocol element supplies a protocol
 * code and revision. A ClientAuthResult is published only when both were read in full; otherwise
 * fromXML ends without publishing anything.
 */
package com.dorsaza.app.digistatgateway.communication.model;

import com.dorsaza.app.digistatgateway.communication.MessageReceived;
import com.brirotro.sdk.auth.ClientAuthResult;
import com.brirotro.sdk.auth.DeviceSettings;
import com.brirotro.sdk.auth.VersionInfo;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import com.brirotro.sdk.util5.XmlParserHelper;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;
import org.xmlpull.v1.XmlPullParser;

public final class ClientAuth_RS extends MessageReceived {
    @Override
    public void fromXML(@NotNull XmlPullParser parser) {
        Intrinsics.checkNotNullParameter(parser, "parser");
        // Ref holders let the lambda store results that are read once parsing has finished, since
        // a lambda cannot assign local variables.
        Ref.ObjectRef<VersionInfo> versionInfoRef = new Ref.ObjectRef<>();
        Ref.ObjectRef<DeviceSettings> deviceSettingsRef = new Ref.ObjectRef<>();
        XmlParserHelper.Companion.parseParserCallback(parser, (tag, event, p) -> {
            Intrinsics.checkNotNullParameter(tag, "tag");
            Intrinsics.checkNotNullParameter(p, "parser");

            // Missing attributes become empty strings, and a VersionInfo is built only when both
            // are non-empty; code='12' name='1.2' gives VersionInfo(12, "1.2"). A later complete
            // Version element replaces an earlier one.
            if (Intrinsics.areEqual(tag, "Version")) {
                String code = p.getAttributeValue("", "code");
                String versionName = "";
                if (code == null) {
                    code = versionName;
                }

                String name = p.getAttributeValue("", "name");
                if (name != null) {
                    versionName = name;
                }

                if (code.length() > 0 && versionName.length() > 0) {
                    // A non-numeric code makes Integer.parseInt throw NumberFormatException.
                    versionInfoRef.element = new VersionInfo(Integer.parseInt(code), versionName);
                }
            } else if (Intrinsics.areEqual(tag, "Protocol")) {
                String code = p.getAttributeValue("", "code");
                String revisionText = "";
                if (code == null) {
                    code = revisionText;
                }

                String revision = p.getAttributeValue("", "revision");
                if (revision != null) {
                    revisionText = revision;
                }

                if (code.length() > 0 && revisionText.length() > 0) {
                    deviceSettingsRef.element = new DeviceSettings(Integer.parseInt(code), Integer.parseInt(revisionText));
                }
            }

            return Unit.INSTANCE;
        });

        // If either element was absent or incomplete, the holder stays null and nothing is
        // published.
        if (versionInfoRef.element != null && deviceSettingsRef.element != null) {
            VersionInfo versionInfo = versionInfoRef.element;
            Intrinsics.checkNotNull(versionInfo);
            DeviceSettings deviceSettings = deviceSettingsRef.element;
            Intrinsics.checkNotNull(deviceSettings);

            ClientAuthResult.Companion.publish(new ClientAuthResult(versionInfo, deviceSettings));
        }
    }
}
