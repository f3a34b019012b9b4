/*
 * Describes a remote call by URI and method strings, two field-name strings, and header and
 * form-field maps.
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
public class Remote {
    /**
     * The uppercase name yields the Lombok accessors getURI and setURI.
     */
    private String URI;
    private String method;
    private String fileList;
    private String fileField;
    private Map<String, String> headers;
    private Map<String, String> formFields;
}
