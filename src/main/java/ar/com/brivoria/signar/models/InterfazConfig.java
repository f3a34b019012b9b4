/*
 * Holds a single title string, built through Lombok's builder or constructor.
 */
package ar.com.brivoria.signar.models;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
public class InterfazConfig {
    private String title;
}
