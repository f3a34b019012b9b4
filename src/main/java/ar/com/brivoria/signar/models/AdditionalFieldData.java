/*
 * Wraps one string-to-string map, named set, used as a value inside AdditionalField.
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
public class AdditionalFieldData {
    private Map<String, String> set;
}
