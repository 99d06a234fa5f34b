/*
 * Parses a JSON string, walks it through a top-down visitable that calls the subclass's visit, and
 * treats an empty error list as support.
 */
package fma.jsonud.typeChecker;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeType;

import fma.jsonud.visitor.Visitable;
import fma.jsonud.visitor.Visitor;
import fma.jsonud.visitor.visitable.TopDownVisitableFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class TypeChecker implements Visitor {
	protected List<String> errorMessages;
	public TypeChecker() {
		errorMessages = new ArrayList<String>();
	}
	public boolean isTypeSupported(String json) {
		boolean result= false;
		// The list is replaced on every call, so messages from an earlier check are dropped.
		errorMessages = new ArrayList<String>();
		ObjectMapper mapper = new ObjectMapper();
		try {
			JsonNode rootNode = mapper.readValue(json, JsonNode.class);
			Visitable visitable = TopDownVisitableFactory.build(rootNode);
			visitable.accept(this);
		} catch (IOException e) {
			// Malformed JSON never reaches the visitor and yields a single parse message instead.
			errorMessages.add(e.getMessage());
		}
		if(errorMessages.size() == 0) result = true;
		return result;
	}
	@Override
	public abstract void visit(JsonNode n, JsonNodeType t);
	
	public List<String> getErrorMessages() {
		return errorMessages;
	}
	
}
