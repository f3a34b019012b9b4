/*
 * A Lombok builder, an all-args constructor and accessors hold a template's expiration and
 * creation values, both as plain strings.
 */
package ar.com.brivoria.signar.models;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Builder()
@AllArgsConstructor
@Getter
@Setter
public class TemplateConfig {
    private String expiration;
    private String createdAt;
}
