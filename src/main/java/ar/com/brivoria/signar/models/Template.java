/*
 * Holds a title, a version string, an argument list, a TemplateData payload and a signature
 * string, all mutable.
 */
package ar.com.brivoria.signar.models;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
public class Template {
    private String title;
    private String templateVersion;
    private List<String> argumentList;
    private TemplateData data;
    private String signature;
}
