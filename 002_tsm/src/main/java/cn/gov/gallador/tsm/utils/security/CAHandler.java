/*
 * Declares the certificate-authority operations callers depend on: text signing and its check,
 * issuing a certificate from a CSR, revocation by serial number and status lookup.
 */
package cn.gov.gallador.tsm.utils.security;

import cn.gov.gallador.tsm.exception.TSMSecretException;

import com.cfcc.yak.exception.common.YakCommonException;

public interface CAHandler {
    String signTextWithPrivateKey(String text);

    Boolean chkSignedTextWithPublicKey(String signedText);

    CertificateResInfo getCertificateWithCsr(byte[] csrContent,String keyRule)  throws TSMSecretException, YakCommonException;

    void revokeCertificate(String certSN,String revokeReason) throws TSMSecretException;
    
    String queryCertStatus(byte[] certSn) throws TSMSecretException;


}
