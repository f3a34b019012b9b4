/*
 * Checks that Tools.getStringTemplateWithValues fills ${key} placeholders in a JSON template from
 * a map and leaves unknown keys untouched.
 */
package ar.com.brivoria.signar;

import static org.junit.Assert.assertEquals;

import ar.com.brivoria.signar.util.Tools;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.Map;

import org.junit.Test;

public class ToolsTest {

    @Test
    public void fillsPlaceholdersFromLinkData() {
        Gson gson = new Gson();
        JsonElement template = gson.fromJson("{\"title\":\"${numeroTramite} ${nombreUsuario} ${peso} ${otro}\"}", JsonElement.class);
        Map linkData = gson.fromJson("{\"numeroTramite\":22541,\"nombreUsuario\":\"Olivia\",\"peso\":2.5}", Map.class);
        // Gson reads these numbers as Double, so the expected 22541 shows whole numbers lose their
        // .0.
        assertEquals("{\"title\":\"22541 Olivia 2.5 ${otro}\"}", Tools.getStringTemplateWithValues(template, linkData));
    }
}
