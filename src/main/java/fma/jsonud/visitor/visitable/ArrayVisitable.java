/*
 * Walks a JSON array top-down: the visitor sees the array, then each element in order, recursing
 * into nested containers.
 */
package fma.jsonud.visitor.visitable;

import com.fasterxml.jackson.databind.JsonNode;

import fma.jsonud.visitor.Visitable;
import fma.jsonud.visitor.Visitor;

public class ArrayVisitable extends Visitable {

    public ArrayVisitable(JsonNode node) {
        super(node);
    }

    @Override
    public void accept(Visitor v) {
        v.visit(node, node.getNodeType());
        // Lambda adapts the element iterator for for-each.
        for(JsonNode value : (Iterable<JsonNode>) () -> node.elements()) {
            Visitable nextElem = TopDownVisitableFactory.build(value);
            nextElem.accept(v);
        }
    }

}
