/*
 * Builds CertificateBase structures from several sources: encoded extension bytes, parsed
 * extension objects, an X509Certificate or a bare public key. The certificate and key constructors
 * go through the static helpers. Those helpers assemble a CertificateBase, call build and cast the
 * result to an ASN.1 sequence for the superclass.
 */
package com.brirotro.sdk.cert;

import com.brirotro.sdk.asn1.Asn1OctetString;
import com.brirotro.sdk.asn1.Asn1Sequence;
import com.brirotro.sdk.x509.CertificateBase;
import com.brirotro.sdk.x509.Extension;
import com.brirotro.sdk.x509.GeneralName;
import com.brirotro.sdk.x509.GeneralNames;
import com.brirotro.sdk.x509.SubjectPublicKeyInfo;
import com.brirotro.sdk.x509.X509Extension;
import com.brirotro.sdk.certutil.CertificateUtil;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;

public class CertificateHolder extends CertificateBase {

    public CertificateHolder(byte[] encoding) throws IOException {
        // The bytes must be an OCTET STRING wrapping a sequence; anything else fails in parseValue
        // or in the cast, and that failure is not converted here.
        super((Asn1Sequence) CertificateExtensions.parseValue(encoding));
    }

    public CertificateHolder(Extension ext) {
        super((Asn1Sequence) ext.getParsedValue());
    }

    public CertificateHolder(X509Extension ext) {
        super((Asn1Sequence) ext.getCertificate());
    }

    /**
     * Constructs a holder from X509 certificate
     *
     * @throws CertificateParsingException
     */
    public CertificateHolder(X509Certificate c) throws CertificateParsingException {
        super(toCertificateStructure(c));


    }


    /**
     * Constructs a holder with a public key.
     *
     * @param pubKey the public key.
     */
    public CertificateHolder(PublicKey pubKey) throws InvalidKeyException {
        super(toPublicKeyStructure(pubKey));
    }

    public static Asn1Sequence toCertificateStructure(X509Certificate c) throws CertificateParsingException {
        try {
            Asn1Sequence result = null;
            // Certificates other than version 3 carry no extensions, so they always use the public
            // key info together with the name and serial number.
            if (c.getVersion() != 3) {
                GeneralName name = new GeneralName(CertificateUtil.toX500Name(c));
                SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(c.getPublicKey().getEncoded());
                result = (Asn1Sequence) new CertificateBase(info, new GeneralNames(name), c.getSerialNumber())
                        .build();
            } else {
                GeneralName name = new GeneralName(CertificateUtil.toX500Name(c));
                byte[] extOctets = c.getExtensionValue(X509Extension.subjectKeyIdentifier.getId());
                // For version 3, a subject key identifier extension, when present, supplies the
                // identifier octets in place of the full public key info. Without it the code
                // falls back to the same form used for older versions.
                if (extOctets != null) {
                    Asn1OctetString ext = (Asn1OctetString) CertificateExtensions.parseValue(extOctets);
                    result = (Asn1Sequence) new CertificateBase(ext.getOctets(), new GeneralNames(name),
                            c.getSerialNumber()).build();
                } else {
                    SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(c.getPublicKey().getEncoded());
                    result = (Asn1Sequence) new CertificateBase(info, new GeneralNames(name), c.getSerialNumber())
                            .build();
                }
            }
            return result;
        } catch (Exception e) {
            // Any failure, including casts and encoding errors, becomes a
            // CertificateParsingException carrying the original exception's text.
            throw new CertificateParsingException("Exception extracting certificate details: " + e.toString());
        }
    }

    /**
     * Builds a structure holding only the public key info; a key that cannot be encoded or parsed
     * surfaces as InvalidKeyException.
     */
    public static Asn1Sequence toPublicKeyStructure(PublicKey pubKey) throws InvalidKeyException {
        try {
            SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(pubKey.getEncoded());
            return (Asn1Sequence) new CertificateBase(info).build();
        } catch (Exception e) {
            throw new InvalidKeyException("can't process key: " + e);
        }
    }


}
