// Checks that a JSON model is supported, then applies a JSONUD document to it through Maude and
// prints the changed model.
import fma.interpreter.FmaInterpreterUntyped
import fma.interpreter.JsonudModel
import fma.interpreter.utils.TestProperties
import fma.jsonud.JsonUDCompiler
import fma.jsonud.typeChecker.ModelTypeChecker
import maude4j.MaudeDaemon

String json = new File(new File(getClass().protectionDomain.codeSource.location.path).parent, 'model.json').text
ModelTypeChecker checker = new ModelTypeChecker()
println "supported: ${checker.isTypeSupported(json)} ${checker.errorMessages}"
MaudeDaemon daemon = new MaudeDaemon()
JsonudModel model = new JsonudModel(json, false)
new JsonUDCompiler().eval(model, '{"_id": {"$oid": "1"}, "++age": 31, "++pets": {"_id": "var(p)", "++name": "Tom"}}',
    new FmaInterpreterUntyped(daemon, TestProperties.fmaCodePath))
println model.toJson(false, true)
daemon.killMaude()
