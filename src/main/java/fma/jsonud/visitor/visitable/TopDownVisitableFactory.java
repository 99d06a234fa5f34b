package fma.jsonud.visitor.visitable;

import com.fasterxml.jackson.databind.JsonNode;

import fma.jsonud.visitor.Visitable;

/**
 * Build subtree whose root is a node and a visitor.
 */
public class TopDownVisitableFactory {

    /**
     * Build a Visitable for a node o the JsonTree.
     * @param n the node of the tree.
     * @return a concrete implementation of Visitable.
     */
    public static Visitable build(JsonNode n) {
        Visitable result;
        if (n.isObject()) {
            result = new ObjectVisitable(n);
        } else if (n.isArray()) {
            result = new ArrayVisitable(n);
        } else {
            result = new ValueVisitable(n);
        }

        return result;
    }

}
