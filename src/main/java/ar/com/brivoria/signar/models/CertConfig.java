/*
 * Holds certificate settings: a location typed as Object, so any value fits, plus a path and file.
 */
package ar.com.brivoria.signar.models;

import java.io.File;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
public class CertConfig {
    private Object certificateLocation;
    private String customPath;
    private File certificateFile;
}
