/*
 * Compiles a JSON document of nested objects into one textual statement for the untyped FMA
 * interpreter, then evaluates it and stores the output JSON back into the model. The document is
 * walked depth-first, and each visited object that carries an identity key (_id, ++_id or --_id)
 * becomes a variable. That object's ++ and -- prefixed properties become set and unset actions.
 * Nested objects without an $oid are visited as children, while $oid maps and var(...) strings
 * become references to variables. The shared varMap and snapshotDeps collect variables and
 * per-object action strings during the walk, and compile resets them before concatenating varMap's
 * statement with the snapshot sequence.
 */
package fma.jsonud

import com.fasterxml.jackson.databind.ObjectMapper

import fma.interpreter.FmaInterpreterUntyped
import fma.interpreter.JsonudModel

class JsonUDCompiler {

	/**
	 * Maps object ids and ad hoc var(...) names to statement variables; it is replaced on every
	 * compile call, so its state spans a single compilation.
	 */
	private VarMap varMap = new VarMap()
	/**
	 * Collects one action string per object variable plus the variables each action declares or
	 * references; only its map is replaced on each compile, while the object itself is kept.
	 */
	private SnapshotDependency snapshotDeps = new SnapshotDependency()
	
	JsonUDCompiler(){}
	
	JsonudModel eval(JsonudModel model, String jsonudString, FmaInterpreterUntyped fma) throws Exception{
		ObjectMapper mapper = new ObjectMapper()
		// Jackson's untyped parsing yields LinkedHashMap, ArrayList, Integer and String values,
		// which the simple-name switches below depend on.
		Map doc = mapper.readValue(jsonudString, Map.class)
		
		return eval(model, doc, fma)
	}
	
	JsonudModel eval(JsonudModel model, Map<String, Object> jsonud, FmaInterpreterUntyped fma) throws Exception{
		
		
		String fmaStmt = compile(jsonud)
		
		fma.eval(model, fmaStmt)
		// The output JSON goes to the wrapper when the model has one, otherwise to the model
		// itself; fma.eval must run first so the output reflects this statement.
		if (model.isHasWrapper()) {
			model.setModelWrapper( fma.getOutputModelJson()  )
		} else {
			model.setModel( fma.getOutputModelJson() )
		}
		
		return model
		
	}

	String compile(Map<String, Object> doc) throws Exception{
		
		varMap = new VarMap()
		snapshotDeps.setSnapshotMap(new HashMap<String, String>())
		
		compileDoc(doc)
		
		// This runs only after the walk has finished, because it reads the variables that
		// compileDoc collected.
		String snapshotSeq = snapshotDeps.getSnapshotSeq(varMap)
		
		return (varMap.getStmt() + snapshotSeq)
		
	}
	
	private void compileDoc(Map<String, Object> doc) throws Exception{
		
		
		
		def oid = fetchOid(doc)
		
		if (oid != null) {
			String varOid = processOid(oid)
			
			// The snapshot is opened before the actions are built, since building them reports
			// declared and referenced variables to snapshotDeps; the finished actions are then
			// stored under the same variable.
			snapshotDeps.initSnapshot(varOid)
			String actionStmt = getActionSeq(doc)
			snapshotDeps.putSnapshot(varOid,actionStmt)
			
		} 
		
		// Children are compiled even when this object has no identity key, so ids nested under
		// plain containers are still found.
		List<Map<String, Object>> children = fetchChildren(doc)
		for (Map<String, Object> child : children) {
			compileDoc(child)
		}
		
	}
	
	
	private def fetchOid(Map<String, Object> doc) throws Exception{
		
		// _id takes precedence over ++_id, which takes precedence over --_id; the result is null
		// when none of them is present.
		def oid = doc.get("_id")
		if (oid == null) {
			oid = doc.get("++_id")
			if (oid == null) {
				oid = doc.get("--_id")
			}
		}
		
		return oid
		
	}
	
	private String getActionSeq(Map<String, Object> doc) throws Exception{
		
		
		String result = ""
		
		boolean  visitedSomeProperty = false
		for (String currentProperty : doc.keySet()) {
			
			
			def value = doc.get(currentProperty)
			String property = currentProperty
			
			
			String generatedActionStmt = ""
			// A ++key yields set actions and a --key yields unset actions on the key without its
			// prefix; unprefixed keys produce nothing. Values of unhandled types such as Boolean
			// or Double give an empty statement, which is dropped below.
			if (currentProperty.startsWith("++")) {
				visitedSomeProperty =true
				property = escapeString(property.substring(2))
				generatedActionStmt = generateActionStmt(property, value, "set")
			} else if (currentProperty.startsWith("--")) {
				visitedSomeProperty =true
				property = escapeString(property.substring(2))
				generatedActionStmt = generateActionStmt(property, value, "unset")
			}
			
			if (!generatedActionStmt.equals("")) {
				result += generatedActionStmt + " ; "
			}
		}
		
		
		// Remove last ;
		if (visitedSomeProperty && !result.equals("")) {
			// The cut removes the trailing " ; " including its leading space, e.g. "set(a) ;
			// set(b) ; " becomes "set(a) ; set(b)".
			result = result.substring(0, result.lastIndexOf(";")-1)
			
		}
		// A trailing let binding ends in "in", so " *" is appended after it.
		if (result.endsWith("in")) {
			result += " *"
		}
		return result
		
	}
	private String generateActionStmt(String propName, Object value, String mode) throws Exception{
		String stmt = ""
		switch (value.getClass().getSimpleName()) {
			case "ArrayList":
				
				ArrayList list = (ArrayList)value
				
				int size = 1
				// Only map members produce statements, and a separator follows each of them but the
				// last.
				List maps = list.findAll { it.getClass().getSimpleName() in "LinkedHashMap" }
				for (def member : maps) {
					def generatedActionStmt = generateActionStmt(propName, member, mode)
					
					stmt += generatedActionStmt
					if (size < maps.size()) {
						stmt += "; "
					}
					size ++
				}
			
			break
		
		  case "LinkedHashMap":
		  
			  Map doc = (Map) value
			  
			  String ref = doc.get("\$oid")
			  String var = ""
			  // Without $oid the nested map is an object in its own right: a var(...) id declares
			  // a freshly created object bound with let, and any other id is an existing object,
			  // linked through setCmt in set mode or through the plain mode name otherwise.
			  if (ref == null) {
				  def oid = fetchOid(doc)
				  if (isNewOid(oid)) {
					  var = varMap.getAdhocVar((String) oid)
					  stmt += "let " + var + " = create(prop(\"" + propName + "\"), noCid) in"
					  snapshotDeps.addDeclaredVariable(var)
				  } else {
					  var = processOid(oid)
					  if (mode.equals("set")) {
					  	stmt += mode + "Cmt(prop(\"" + propName + "\"), " + var + ")"
					  } else {
					  	stmt += mode + "(prop(\"" + propName + "\"), " + var + ")"
					  }
					  varMap.flag(var)
					  snapshotDeps.addReferencedVariable(var)
				  }
				  
			  } else {
					// $oid maps refer to existing objects, and here the plain mode name is used
					// even in set mode, unlike the setCmt used for nested objects.
					var = varMap.put(ref)
					stmt += mode + "(prop(\"" + propName + "\"), " + var + ")"
					varMap.flag(var)
					snapshotDeps.addReferencedVariable(var)
			  }
		  break
		  
		  case "Integer":
		  if (mode.equals("set")){
			  // Unset drops the value and names only the property, e.g. --age: 3 gives
			  // unset(prop("age")).
			  stmt += mode + "(prop(\"" + propName + "\"), val(" + ((Integer) value).toString() + "))"
			  	
		  } else {
			stmt += mode + "(prop(\"" + propName + "\"))"
		  }
		  break
		  	
		  case "String":
		  if (((String) value).startsWith("var(")) {
			  // The identity key itself produces no action.
			  if (!propName.equals("_id")) {
				  String adhocVar = varMap.getAdhocVar((String) value)
			  	stmt += mode + "(prop(\"" + propName + "\"), " + adhocVar + ")"
				  snapshotDeps.addReferencedVariable(adhocVar)
			  } 
		  } else {
			  if (mode.equals("set")) {
			  	stmt += mode + "(prop(\"" + propName + "\"), val(\"" + escapeString((String) value) + "\"))"
			  } else {
				  stmt += mode + "(prop(\"" + propName + "\"))"
			  }
			  
			  
		  }
		  break
		  
		}
		
		return stmt
		
	}
	
	private static String escapeString(String s) {
		// Backslashes are doubled first so that the backslashes added for quotes and line breaks
		// are not doubled again; e.g. the text a"b becomes a\"b.
		return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r")
	}
	
	private Boolean isNewOid(Object object) throws Exception{
		Boolean result = false
		String var = null
		switch (object.getClass().getSimpleName()) {
			
		  case "String": 
		  	
		  	var = (String) object
		  	// The whole string must match, so var(x) counts as new, while a plain id string or a
		  	// map does not.
		  	if (var.matches("var\\(.*\\)")) {
		  		result = true
		  	}
		  break
		}
		
		return result
	}
	
	private String processOid(Object object) throws Exception{
		String result = ""
		String var = null
		
		// $oid maps go through varMap.put and strings through getAdhocVar; any other type yields
		// an empty name.
		switch (object.getClass().getSimpleName()) {
			
		  case "LinkedHashMap":
		  
		  	String oid = ((Map)object).get("\$oid")
		  	result = varMap.put(oid)
		  	
		  	break
			
		  case "String":
		  	var = (String) object
		  	result = varMap.getAdhocVar(var)
		  	
		  	break
		
		}
		
		return result

	}
	
	
	private List<Map<String, Object>> fetchChildren(Map<String, Object> doc) {
		ArrayList<Map<String, Object>> children = new ArrayList<Map<String, Object>>()
		
		for (String currentProperty : doc.keySet()) {
			
			def value = doc.get(currentProperty)
				// A nested map counts as a child only when it has no $oid, and arrays are scanned
				// for such maps only when their first element is a map.
				switch (value.getClass().getSimpleName()) {
					case "LinkedHashMap":
					
						String ref = ((Map<String, Object>) value).get("\$oid")
						if (ref == null ) {
								children.add((Map<String, Object>) value)
						} 
					break
				  	
					case "ArrayList":
										
				  	ArrayList array = (ArrayList) value
				  	if (array.size() > 0) {
						  if (array.get(0).getClass().getSimpleName().equals("LinkedHashMap")) {
							  	
						  	for (def m : array.findAll { it.getClass().getSimpleName().equals("LinkedHashMap") }) {
										String ref2 = ((Map<String, Object>) m).get("\$oid")
										if (ref2 == null ) {
							  			children.add((Map<String, Object>) m)
										}
									
						  	}
						  	
						  }
				  	}
				  break
				  
			}
			
		}
		
		
		
		return children
		
	}

	
}
