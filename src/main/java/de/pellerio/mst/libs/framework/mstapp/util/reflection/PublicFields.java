package de.pellerio.mst.libs.framework.mstapp.util.reflection;

import de.pellerio.mst.libs.framework.mstapp.logging.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Hilfsklasse: stellt Reflection-Mechanismen bereit, um aus
 * beliebig definierten Wertobjekten via Reflection Strukturen zu holen.
 * Als Struktur dienen Tabellen mit Spaltennamen und beliebigen Objekten
 * in den Spalten.
 *
 * @param <E>  elementare Bausteine der Liste, aus welcher die Tabelle hervorgehen soll
 */
public class PublicFields<E> implements ISpaltenInfo<E>{

	/** die Klasse, welche die Daten beinhaltet */
	public final Class theClass;
	

	/** die oeffentlichen, nicht-statischen Felder der Klasse als unveraenderliche Liste */
	public final List<Field> fieldList;
		
	
	/**
	 * Konstruktor
	 * @param inspection die zu untersuchende Klasse, darf null sein
	 */
	public PublicFields(Class inspection) {
		theClass = inspection;
		// Computed once and wrapped as unmodifiable; a null class yields an empty list.
		fieldList = Collections.unmodifiableList(calcFieldList());
	}
		
	/**
	 * Feldobjekt holen, das den Namen hat
	 * @param fieldName
	 * @return null wenn nicht vorhanden
	 */
	final Field getField(String fieldName){
		
		for (Field field : fieldList){
			// Linear search that returns the first field with this name, or null if there is none.
			if (field != null && field.getName().equals(fieldName))	{
				return field;
			}	
		}
		return null;
	}
	

    /**
     * Liefert die Namen aller Felder in <code>fieldList</code> als Spaltennamen.
     * 
     * @return die Spaltennamen
     */    
	public List<String> getSpaltenNamen() {
	    
	    // A new list on every call, in fieldList order. getFields guarantees no particular order,
	    // so the column order is not fixed by this code.
	    ArrayList<String> namensListe = new ArrayList<String>(this.fieldList.size()); 
	    
		for (Field field : this.fieldList){
			namensListe.add(field.getName());
		}
		return namensListe;
	}
	
	
	/**
	 * Holt die Spalte, wie sie oben definiert ist. Fuer Eintraege, deren
	 * Feld nicht gelesen werden kann, steht null in der Spalte.
	 * 
	 * @return never null
	 */	
	public List<Object> getSpalte(String id, String spaltenName, Iterable<E> entryIterator) {
	    List<Object> spalte = new ArrayList<Object>();
	    // For an unknown name the field is null, and the column then holds one null per entry. Its
	    // size always equals the number of entries.
	    Field field = getField(spaltenName);
	    for (E entry : entryIterator) {
	        Object object = null;
	        try {
	            // Null entries also produce null in the column.
	            if ((entry != null) && (field != null)) {
	                object = field.get(entry);
	            }	            
	        }
	        catch (IllegalArgumentException e) {
	            // An entry of the wrong type or an inaccessible field is logged, and the column
	            // gets null for it.
	            String msg = createErrMsgForFieldRetrieval(id, spaltenName, entry);
	            Logger.SW.error(msg);
	        }
	        catch (IllegalAccessException e) {
                String msg = createErrMsgForFieldRetrieval(id, spaltenName, entry);
                Logger.SW.error(msg);
            }
	        
	        spalte.add(object);
	    }
	    
	    return spalte;
	}

    
	/**
	 * Ohne zu untersuchende Klasse liegt ein trivialer Spaltenhandler vor.
	 */
	public boolean isTrivial() {
		// Without a class there are no fields, so there are no columns.
		return theClass == null;
	}
	
	
	/**
	 * Hilfsmethode: liest alle öffentlichen und nicht-statischen Felder
	 * aus, damit der folgende Iterator z.B. für eine Tabellendarstellung
	 * verwendet werden kann.
	 * 
	 * @return die gefundenen Felder, nie null
	 */
	private List<Field> calcFieldList() {

	    List<Field> fieldList = new ArrayList<Field>();
	    // getFields returns public fields, including inherited ones. Static ones are filtered out
	    // below.
	    Field[] fieldArray = theClass == null ? new Field[0] : theClass.getFields();
	    if (fieldArray != null) {
	    	for (int i = 0; i < fieldArray.length; i++) {
                Field field  = fieldArray[i];
                if (isMyTypeOfField(field)){
                	fieldList.add(field);
                }
            }	         
	    }
	        
	    return fieldList;
	}	
	
	
	/**
	 * Definiert die Kriterien fuer eine dargestellte Spalte.
	 * @param field
	 * @return true, wenn die Spaltendarstellung zum Objekt passt
	 */
	private boolean isMyTypeOfField(Field field) {
		// Any exception while reading the modifiers is logged, and the field is left out.
		try {
			int modifiers = field.getModifiers();
			return (field != null)
			        && Modifier.isPublic(modifiers)
			        && ! Modifier.isStatic(modifiers);
		}
		catch (Exception e) {
			Logger.SWFW.error(
			        "Probleme Felder einer Klasse zu analysieren", e);
		}
		return false;
	}    
    
    private final String createErrMsgForFieldRetrieval(String id, String spaltenName, E entry) {
        return "Kann Spalte '" + spaltenName + "' nicht fuellen fuer entry '"
				+ entry + "' mit Id '" + id + "'.";
    }
    
    
}
