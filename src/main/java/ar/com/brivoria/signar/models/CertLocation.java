/*
 * Lists four certificate sources; valueOf matches only these exact lowercase names.
 */
package ar.com.brivoria.signar.models;

public enum CertLocation {
    mscapi, hwtoken, path, ask;
}
