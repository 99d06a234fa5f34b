// Checks that a JSON model is supported, then prints it as the library reads it.
import fma.interpreter.JsonudModel
import fma.jsonud.typeChecker.ModelTypeChecker

String json = new File(new File(getClass().protectionDomain.codeSource.location.path).parent, 'model.json').text
ModelTypeChecker checker = new ModelTypeChecker()
println "supported: ${checker.isTypeSupported(json)} ${checker.errorMessages}"
println new JsonudModel(json, false).toJson(false, true)
