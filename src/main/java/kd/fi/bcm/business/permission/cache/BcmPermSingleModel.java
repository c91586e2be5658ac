/*
 * Loads /permitem.json from the classpath once, when the class is initialized, into a nested map
 * that every caller shares through getInstance.
 */
package kd.fi.bcm.business.permission.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Entity -> operation key -> "app@permission item", read once from /permitem.json.
 */
public class BcmPermSingleModel {

    private static final BcmPermSingleModel INSTANCE = new BcmPermSingleModel();

    private final Map<String, Map<String, String>> permitem;

    private BcmPermSingleModel() {
        try (InputStream in = BcmPermSingleModel.class.getResourceAsStream("/permitem.json")) {
            permitem = new ObjectMapper().readValue(in, new TypeReference<Map<String, Map<String, String>>>() { });
        } catch (IOException e) {
            // The IOException is rethrown unchecked; thrown during class initialization, it leaves
            // the class unusable.
            throw new UncheckedIOException(e);
        }
    }

    public static BcmPermSingleModel getInstance() {
        return INSTANCE;
    }

    /**
     * The map is handed out as is, so a change made by one caller is seen by all.
     */
    public Map<String, Map<String, String>> getPermitem() {
        return permitem;
    }
}
