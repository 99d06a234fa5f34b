/*
 * Loads a text FMA model term into an EMF resource and hands out its contents as an XMI resource.
 * doLoad reads the whole stream as UTF-8 and lets the nested Term reader parse a store of objects.
 * Each object is created from the EClass found by package and class name in the global EPackage
 * registry. Attributes are set at once, while references are queued as Runnables that run only
 * after the whole store is parsed, because a reference may name an object that appears later in
 * the text. The objects map from oid key to EObject is shared by all reader calls.
 */
package fma.filter.emf.model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EStructuralFeature;

import fma.filter.model.emf.compiler.FmaCompilerSentineledEmfObjects;

import moment2.registry.EmfMetamodelRegistry;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.XMIResource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;

/**
 * EMF resource of an FMA model: it compiles its contents to an FMA term and reads an FMA model
 * term (a .fmaModel file) back into EObjects of the registry's metamodels.
 *
 */
public class FmaResourceImpl extends ResourceImpl {

    private EmfMetamodelRegistry registry;
    private FmaCompilerSentineledEmfObjects compiler = new FmaCompilerSentineledEmfObjects();

    public FmaResourceImpl() {
        super();
    }

    public FmaResourceImpl(URI uri, EmfMetamodelRegistry registry) {
        super(uri);
        this.registry = registry;
    }

    public FmaCompilerSentineledEmfObjects getCompiler() {
        return compiler;
    }

    /** An XMI resource, at this resource's URI without the .fmaModel extension, holding a copy of its contents. */
    public XMIResource getXMIResource() {
        // trimFileExtension drops only the last extension, so a.fmaModel becomes a; a resource
        // without a URI gives an XMI resource without one.
        URI xmiUri = uri == null ? null : uri.trimFileExtension();
        XMIResource xmi = new XMIResourceImpl(xmiUri);
        // The contents are copied because an EObject sits in at most one resource's contents, so
        // adding the originals would take them out of this resource; copyAll also points
        // references among the copied objects to the copies.
        xmi.getContents().addAll(EcoreUtil.copyAll(getContents()));
        return xmi;
    }

    /** Reads an FMA model term (a store of objects) into EObjects of the registered metamodels. */
    @Override
    protected void doLoad(InputStream inputStream, Map<?, ?> options) throws IOException {
        String text = new String(readAll(inputStream), StandardCharsets.UTF_8);
        Term term = new Term(text);
        Map<String, EObject> objects = new HashMap<String, EObject>();
        List<Runnable> refs = new ArrayList<Runnable>();
        getContents().addAll(term.store(objects, refs));
        // Deferred reference setters run here, once every oid in the term has an entry in objects.
        for (Runnable ref : refs) {
            ref.run();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    @SuppressWarnings("unchecked")
    private static void set(EObject o, EStructuralFeature f, Object value) {
        // Many-valued features append to the live feature list, so repeated calls keep text order;
        // a single-valued feature keeps only the last value set.
        if (f.isMany()) {
            ((List<Object>)o.eGet(f)).add(value);
        } else {
            o.eSet(f, value);
        }
    }

    private static EClass eClass(String pkg, String name) {
        // Returns the first registered package, in registry key order, whose name equals pkg and
        // which has an EClass called name. Package names are compared, not namespace URIs, and no
        // match throws IllegalArgumentException.
        for (String nsUri : new ArrayList<String>(EPackage.Registry.INSTANCE.keySet())) {
            EPackage p = EPackage.Registry.INSTANCE.getEPackage(nsUri);
            if (p != null && pkg.equals(p.getName()) && p.getEClassifier(name) instanceof EClass) {
                return (EClass)p.getEClassifier(name);
            }
        }
        throw new IllegalArgumentException("no class " + pkg + "." + name + " in the registered metamodels");
    }

    /** A reader of the term syntax written by the compilers and the Maude stand-in. */
    private static class Term {
        private final String s;
        private int i = 0;

        Term(String s) {
            this.s = s;
        }

        /**
         * Commas count as blanks, so separators between properties, store entries and oid or cid
         * arguments never have to be eaten explicitly.
         */
        private void skip() {
            while (i < s.length() && (Character.isWhitespace(s.charAt(i)) || s.charAt(i) == ',')) {
                i++;
            }
        }

        /**
         * Blanks are skipped but the token is not consumed; eat consumes it or throws with the
         * position and up to 40 characters of the text that follows.
         */
        private boolean at(String t) {
            skip();
            return s.startsWith(t, i);
        }

        private void eat(String t) {
            if (!at(t)) {
                throw new IllegalArgumentException("expected " + t + " at " + i + ": " + s.substring(i, Math.min(s.length(), i + 40)));
            }
            i += t.length();
        }

        /**
         * A backslash makes the next character literal, except that n and r become a line feed and
         * a carriage return, so "a\"b" yields a"b; the loop stops at the first unescaped quote,
         * which is then stepped over.
         */
        private String string() {
            eat("\"");
            StringBuilder b = new StringBuilder();
            while (s.charAt(i) != '"') {
                char c = s.charAt(i++);
                if (c == '\\') {
                    c = s.charAt(i++);
                    c = c == 'n' ? '\n' : c == 'r' ? '\r' : c;
                }
                b.append(c);
            }
            i++;
            return b.toString();
        }

        /**
         * Returns the trimmed text up to, not including, the first character that is in stops,
         * leaving i on that character.
         */
        private String until(String stops) {
            skip();
            int start = i;
            while (stops.indexOf(s.charAt(i)) < 0) {
                i++;
            }
            return s.substring(start, i).trim();
        }

        /** An oid as text, e.g. oid(cid("p", "C"), 0). */
        private String oid() {
            if (at("noOid")) {
                eat("noOid");
                return null;
            }
            eat("oid(");
            String cid = cid();
            skip();
            String id = at("\"") ? "\"" + string() : until(")");
            eat(")");
            return cid + "#" + id;
        }

        /**
         * Gives "pkg.name" for cid("pkg", "name"), or the literal noCid.
         */
        private String cid() {
            if (at("noCid")) {
                eat("noCid");
                return "noCid";
            }
            eat("cid(");
            String pkg = string();
            skip();
            String name = string();
            eat(")");
            return pkg + "." + name;
        }

        List<EObject> store(Map<String, EObject> objects, List<Runnable> refs) {
            List<EObject> result = new ArrayList<EObject>();
            // The opening parenthesis is optional: nested stores are wrapped in parentheses, while
            // a top-level store may be bare.
            boolean paren = at("(");
            if (paren) {
                eat("(");
            }
            while (true) {
                // Each entry is "N |-> object"; the index text before the bar is read and dropped,
                // so entries are kept in text order whatever their numbers.
                until("|");
                eat("|->");
                if (at("sentinel")) {
                    eat("sentinel");
                    break;
                }
                result.add(object(objects, refs));
            }
            if (paren) {
                eat(")");
            }
            return result;
        }

        EObject object(Map<String, EObject> objects, List<Runnable> refs) {
            eat("<");
            String oid = oid();
            eat(":");
            String cid = cid();
            eat("|");
            String[] qn = cid.split("\\.", 2);
            EObject o = EcoreUtil.create(eClass(qn[0], qn[1]));
            if (oid != null) {
                objects.put(oid, o);
            }
            if (at("noProps")) {
                eat("noProps");
            }
            while (!at(">")) {
                eat("prop(");
                // The property name is looked up in the object's EClass, inherited features
                // included.
                EStructuralFeature f = o.eClass().getEStructuralFeature(string());
                eat(")");
                eat("=");
                // A value comes in one of four shapes. val(oid(...)) or vals(...) hold references
                // and are deferred. val(literal) is an attribute, converted by
                // EcoreUtil.createFromString with the attribute's data type. < ... > is one
                // contained object, and anything else is read as a nested store of contained
                // objects.
                if (at("val(oid(") || at("vals(")) {
                    List<String> targets = new ArrayList<String>();
                    boolean many = at("vals(");
                    eat(many ? "vals(" : "val(");
                    do {
                        if (many) {
                            eat("val(");
                        }
                        targets.add(oid());
                        if (many) {
                            eat(")");
                        }
                    } while (many && !at(")"));
                    eat(")");
                    // The lambda captures o, f and the target keys so it can run after parsing;
                    // for vals(...) the targets are set in text order.
                    refs.add(() -> {
                        for (String target : targets) {
                            set(o, f, objects.get(target));
                        }
                    });
                } else if (at("val(")) {
                    eat("val(");
                    String v = at("\"") ? string() : until(")");
                    eat(")");
                    set(o, f, EcoreUtil.createFromString(((EAttribute)f).getEAttributeType(), v));
                } else if (at("<")) {
                    set(o, f, object(objects, refs));
                } else {
                    for (EObject child : store(objects, refs)) {
                        set(o, f, child);
                    }
                }
            }
            eat(">");
            return o;
        }
    }
}
