/*
 * Applies the JsonUD checks without the $oid key rule: arrays may hold only objects, and binary,
 * boolean, missing, null and POJO values each add a message.
 */
package fma.jsonud.typeChecker;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeType;

import fma.jsonud.visitor.Visitor;

public class ModelTypeChecker extends TypeChecker implements Visitor {
	public ModelTypeChecker() {
		super();
	}
	@Override
	public void visit(JsonNode n, JsonNodeType t) {
		switch(t){
		case ARRAY:
			n.elements().forEachRemaining( elem -> {
				if(! elem.isObject()) {
					this.errorMessages.add("Error: arrays of type " + elem.getNodeType().toString() + " not supported.");
				}
			});
			break;
		case BINARY:
			this.errorMessages.add("Error: value of type " + n.getNodeType().toString() + " not supported.");
			break;
		case BOOLEAN:
			this.errorMessages.add("Error: value of type " + n.getNodeType().toString() + " not supported.");
			break;
		case  MISSING:
			this.errorMessages.add("Error: value of type " + n.getNodeType().toString() + " not supported.");
			break;
		case NULL:
			this.errorMessages.add("Error: value of type " + n.getNodeType().toString() + " not supported.");
			break;
		case POJO:
			this.errorMessages.add("Error: value of type " + n.getNodeType().toString() + " not supported.");
			break;
		// OBJECT, NUMBER and STRING nodes add no message here.
		default: break;
		}
	}
}
