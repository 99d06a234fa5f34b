/*
 * Rejects JSON shapes the JsonUD format does not support by adding a message to the inherited
 * error list for each offending node it is handed, including the reserved $oid key in upserts and
 * deletes.
 */
package fma.jsonud.typeChecker;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeType;

import fma.jsonud.visitor.Visitor;

public class JsonudTypeChecker extends TypeChecker implements Visitor {
	
	public JsonudTypeChecker() {
		super();
	}
	
	@Override
	public void visit(JsonNode n, JsonNodeType t) {
		switch(t){
		// Only direct elements are checked, one message per non-object element, so [1, 2] adds two
		// messages.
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
		case OBJECT:
			n.fieldNames().forEachRemaining( s -> {
				// Prefix matching means a key such as "++$oidX" is rejected too, not only the
				// exact "++$oid" or "--$oid".
				if (s.startsWith("++$oid") || s.startsWith("--$oid")) {
					this.errorMessages.add("Error: property $oid is reserved and it cannot be modified with JSONUD upserts/deletes.");
				}
			});
			break;
		// NUMBER and STRING nodes land here and add no message.
		default: break;
		}
	}
}
