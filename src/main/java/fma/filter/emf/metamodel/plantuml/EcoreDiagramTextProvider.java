/*
 * Writes a PlantUML class diagram of one Ecore package in a single pass over its classifiers, in
 * package order. Each EEnum becomes an enum block of its literals. Each EClass becomes a class
 * block with its own attributes, followed by one inheritance edge per direct supertype and one
 * edge per own reference. Other classifiers are left out.
 */
package fma.filter.emf.metamodel.plantuml;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

/**
 * Renders the classes of a metamodel package as a PlantUML class diagram.
 *
 */
public class EcoreDiagramTextProvider {

    public String getDiagramText(EPackage pk) {
        StringBuilder uml = new StringBuilder("@startuml\n");
        for (EClassifier c : pk.getEClassifiers()) {
            if (c instanceof EEnum) {
                uml.append("enum ").append(c.getName()).append(" {\n");
                for (EEnumLiteral l : ((EEnum)c).getELiterals()) {
                    uml.append("  ").append(l.getName()).append('\n');
                }
                uml.append("}\n");
            } else if (c instanceof EClass) {
                EClass ec = (EClass)c;
                uml.append(ec.isAbstract() ? "abstract class " : "class ").append(ec.getName()).append(" {\n");
                for (EAttribute a : ec.getEAttributes()) {
                    uml.append("  ").append(a.getName()).append(" : ").append(a.getEAttributeType().getName()).append('\n');
                }
                uml.append("}\n");
                for (EClass sup : ec.getESuperTypes()) {
                    uml.append(sup.getName()).append(" <|-- ").append(ec.getName()).append('\n');
                }
                for (EReference r : ec.getEReferences()) {
                    // Containments use the composition arrow and other references a plain arrow.
                    // The label takes the lower bound and only * or 1 as upper bound, so a
                    // many-valued reference with lower bound 0 shows "0..*" and a required single
                    // one "1..1".
                    uml.append(ec.getName()).append(r.isContainment() ? " *-- " : " --> ").append('"')
                        .append(r.getLowerBound()).append("..").append(r.isMany() ? "*" : "1").append("\" ")
                        .append(r.getEReferenceType().getName()).append(" : ").append(r.getName()).append('\n');
                }
            }
        }
        return uml.append("@enduml\n").toString();
    }
}
