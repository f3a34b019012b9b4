/*
 * Mutable holder for a named, typed extra field whose values map string keys to
 * AdditionalFieldData entries.
 */
package ar.com.brivoria.signar.models;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
public class AdditionalField {
    private String name;
    private String type;
    private String carga;
    private Map<String, AdditionalFieldData> values;
}
