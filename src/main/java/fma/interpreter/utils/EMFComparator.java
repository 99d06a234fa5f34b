package fma.interpreter.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Class that extends EqualityHelper and check if equals operator is true.
 * For this it also sorts the EObjects
 *
 */
public class EMFComparator extends EcoreUtil.EqualityHelper {

	private static final long serialVersionUID = 1L;

	class EObjectComparator implements Comparator<EObject> {
		public int compare(EObject o1, EObject o2) {
			
			String targetString1 = extractComparisonString(o1);
			String targetString2 = extractComparisonString(o2);
			
			return targetString1.compareTo(targetString2);
		}

		/**
		 * Extracts the part of the string representing an eObject that is "space independent". 
		 * @param o1 eObject
		 * @return target part of string representing the eObject.
		 */
		private String extractComparisonString(EObject o1) {
			// Removes the class name and the hash code from the string of the eObject.
			return o1.toString().replaceAll(o1.getClass().getName(), "").replaceAll(Integer.toHexString(o1.hashCode()),"");
		}

		
	}

	@Override
	public boolean equals(List<EObject> list1,List<EObject> list2) {
		Comparator<EObject> c = new EObjectComparator();
		List<EObject> list1s = new ArrayList<EObject>(list1);
		List<EObject> list2s = new ArrayList<EObject>(list2);
		
		Collections.sort(list1s,c);
		Collections.sort(list2s,c);
		return super.equals(list1s, list2s);
	}
}
