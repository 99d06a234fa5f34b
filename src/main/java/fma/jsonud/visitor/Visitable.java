/*
 * Wraps a JSON node so that a visitor can be applied to it.
 */
package fma.jsonud.visitor;

import com.fasterxml.jackson.databind.JsonNode;

public abstract class Visitable {

    protected JsonNode node;

    public Visitable(JsonNode node) {
        this.node = node;
    }

    public abstract void accept(Visitor visitor);
}
