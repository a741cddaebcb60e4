/*
 * Reads general names out of X.509 certificate extensions. Both public getters fetch the raw
 * extension by its identifier and pass it to parseGeneralNames. That method unwraps the value
 * through parseValue, walks the sequence of names and turns each into a small list of type name
 * and value. Any failure surfaces as a CertificateParsingException.
 */
package com.brirotro.sdk.cert;

import com.brirotro.sdk.asn1.Asn1Object;
import com.brirotro.sdk.asn1.Asn1ObjectIdentifier;
import com.brirotro.sdk.asn1.Asn1OctetString;
import com.brirotro.sdk.asn1.Asn1Sequence;
import com.brirotro.sdk.asn1.Asn1String;
import com.brirotro.sdk.general.GeneralNameTypes;
import com.brirotro.sdk.x500.X500Names;
import com.brirotro.sdk.x509.Extension;
import com.brirotro.sdk.x509.GeneralName;

import java.io.IOException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class CertificateExtensions {

    /**
     * The bytes from getExtensionValue are a DER OCTET STRING wrapping the real value, so the
     * outer object is parsed, its octets taken, and those octets parsed again; an outer object of
     * another kind fails the cast.
     */
    public static Asn1Object parseValue(byte[] value) throws IOException {
        return Asn1Object.fromByteArray(((Asn1OctetString) Asn1Object.fromByteArray(value)).getOctets());
    }

    /**
     * Return an immutable collection of general names parsed from an
     * extension value.
     *
     * @param value extension value to examine
     * @return an immutable collection of general names
     */
    public static Collection parseGeneralNames(byte[] value) throws CertificateParsingException {
        // A null value, as getExtensionValue gives when the extension is absent, yields an empty
        // list rather than an error.
        if (value == null) {
            return Collections.EMPTY_LIST;
        } else {
            try {
                Collection temp = new ArrayList();
                Asn1Sequence altNames = Asn1Sequence.getInstance(parseValue(value));
                Enumeration en = altNames.objects();
                while (en.hasMoreElements()) {
                    GeneralName gen = GeneralName.getInstance(en.nextElement());
                    // Each entry is a two-element list: the type name for the tag, then the value
                    // in a form chosen by the tag.
                    List list = new ArrayList();
                    list.add(GeneralNameTypes.typeName(gen.getTagNo()));
                    // Tags 0, 3 and 5 keep the raw ASN.1 value; 1, 2 and 6 become Java strings; 4
                    // becomes the X.500 name's text; 8 becomes the dotted identifier; 7 stays a
                    // byte array. Any other tag aborts the whole parse.
                    switch (gen.getTagNo()) {
                        case 0:
                        case 3:
                        case 5:
                            list.add(gen.getName().getValue());
                            break;
                        case 1:
                        case 2:
                        case 6:
                            Asn1String s = (Asn1String) gen.getName();
                            list.add(s.getString());
                            break;
                        case 4:
                            list.add(X500Names.getInstance(gen.getName()).toString());
                            break;
                        case 8:
                            list.add(Asn1ObjectIdentifier.getInstance(gen.getName()).getId());
                            break;
                        case 7:
                            list.add(Asn1OctetString.getInstance(gen.getName()).getOctets());
                            break;
                        default:
                            throw new IOException("Bad tag number: " + gen.getTagNo());
                    }
                    temp.add(list);
                }
                return Collections.unmodifiableCollection(temp);
            } catch (Exception e) {
                // Every failure, including a bad tag or a failed cast, is rethrown with only its
                // message, so no partial collection is ever returned.
                throw new CertificateParsingException(e.getMessage());
            }
        }
    }

    /**
     * Return an immutable collection of issuer alternative names from a
     * certificate.
     *
     * @param cert certificate to examine
     * @return an immutable collection of issuer alternative names
     */
    public static Collection getIssuerAlternativeNames(X509Certificate cert) throws CertificateParsingException {
        // Follows the same path as getSubjectAlternativeNames and differs only in the extension
        // identifier looked up.
        byte[] altNameExt = cert.getExtensionValue(Extension.issuerAlternativeName.getId());

        return parseGeneralNames(altNameExt);
    }


    /**
     * Return an immutable collection of subject alternative names from a
     * certificate.
     *
     * @param cert certificate to examine
     * @return an immutable collection of subject alternative names
     */
    public static Collection getSubjectAlternativeNames(X509Certificate cert) throws CertificateParsingException {
        byte[] altNameExt = cert.getExtensionValue(Extension.subjectAlternativeName.getId());

        return parseGeneralNames(altNameExt);
    }


}
