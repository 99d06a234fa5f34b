/*
 * Callback handed each visited JSON node along with its node type.
 */
package fma.jsonud.visitor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeType;

public interface Visitor {
    public void visit(JsonNode n, JsonNodeType t);
}
