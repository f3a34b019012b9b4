/*
 * A Lombok bean describing where a visible signature goes: a page choice, an optional page number
 * as a nullable Integer, and coordinates kept as text.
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
public class VisibilityConfig {
    private String signaturePage;
    private Integer customPageNumber;
    private String coordinates;
}
