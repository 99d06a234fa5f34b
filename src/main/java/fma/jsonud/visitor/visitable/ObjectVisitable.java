/*
 * Walks a JSON object top-down: the visitor sees the object, then each field value in fieldNames()
 * order, recursing into nested containers; names never reach the visitor.
 */
package fma.jsonud.visitor.visitable;

import com.fasterxml.jackson.databind.JsonNode;

import fma.jsonud.visitor.Visitable;
import fma.jsonud.visitor.Visitor;

public class ObjectVisitable extends Visitable {

    public ObjectVisitable(JsonNode node) {
        super(node);
    }

    @Override
    public void accept(Visitor v) {
        v.visit(node, node.getNodeType());
        for(String s : (Iterable<String>) () -> node.fieldNames()) {
            Visitable nextElem = TopDownVisitableFactory.build(node.path(s));
            nextElem.accept(v);
        }
    }

}
