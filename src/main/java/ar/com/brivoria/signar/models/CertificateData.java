/*
 * Bundles an X509 certificate with its alias, private key, chain, security provider and a
 * day-count field, all mutable.
 */
package ar.com.brivoria.signar.models;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class CertificateData {
    private String alias;
    private X509Certificate cert;
    private PrivateKey key;
    private Certificate[] certificateChain;
    /**
     * Primitive long, so the builder leaves it 0 when unset, unlike the object fields, which stay
     * null.
     */
    private long diasAExpirar;
    private Provider provider;
}
