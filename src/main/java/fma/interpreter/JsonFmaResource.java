/*
 * Compiles a JSON model, given either as text or as an already parsed map, into a sentinelled
 * nested-object term. It then copies the compiler's term, location map and fresh-id map into the
 * base fields.
 */
package fma.interpreter;

import fma.filter.json.sentinelledNestedObjects.JsonToSentinelledNestedObjects;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

/**
 * Model wrapper for JSON-based models
 * 
 *
 */
public class JsonFmaResource extends FmaResource {
    private JsonToSentinelledNestedObjects compiler;

    public JsonFmaResource(String jsonString) {
        try {
            JsonudModel model = new JsonudModel(jsonString, false);

            // The text is parsed without a wrapper. A top-level object uses the single-object
            // compiler constructor, and anything that parsed as a list uses the array form.
            if (model.hasSingleRootObject()) {
                compiler = new JsonToSentinelledNestedObjects(model.getRootObject());
            } else {
                compiler = new JsonToSentinelledNestedObjects(model.getRootObjectArray());
            }

            resourceTerm = compiler.getResourceTerm();
            locationMap = compiler.getLocationMap();
            freshId = compiler.getFreshId();
        } catch (IOException e) {
            // The parse IOException is rethrown unchecked, so the constructor declares no checked
            // exceptions.
            throw new UncheckedIOException(e);
        }

    }

    public JsonFmaResource(Map<String, Object> json) {
        compiler = new JsonToSentinelledNestedObjects(json);
        resourceTerm = compiler.getResourceTerm();
        locationMap = compiler.getLocationMap();
        freshId = compiler.getFreshId();
    }

}
