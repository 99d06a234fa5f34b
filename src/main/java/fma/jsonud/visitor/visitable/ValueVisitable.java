/*
 * Leaf of the top-down walk: a node that is neither object nor array gets one visit call and no
 * recursion.
 */
package fma.jsonud.visitor.visitable;

import com.fasterxml.jackson.databind.JsonNode;

import fma.jsonud.visitor.Visitable;
import fma.jsonud.visitor.Visitor;

public class ValueVisitable extends Visitable {

    public ValueVisitable(JsonNode node) {
        super(node);
    }

    @Override
    public void accept(Visitor v) {
        v.visit(node, node.getNodeType());
    }

}
