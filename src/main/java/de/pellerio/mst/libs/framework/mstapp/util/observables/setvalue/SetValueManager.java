package de.pellerio.mst.libs.framework.mstapp.util.observables.setvalue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Es geht hier um folgendes: es soll eine Liste [object_1, ..., object_N]
 * 
 * behandelt werden, mit dem Assoziat class = [class(object_1), ...,
 * class(object_N)]
 * 
 * und einem wert oldValue. Beim Wertwechsel soll an alle Objekte aus der Liste
 * die Ansprache gehen object = "newValue".
 * 
 * SetValueManager uebergibt die Botschaft obj.setX(newValue) Dazu muss der
 * Klasse object_i die Methode setX(anyType) beigebracht werden.
 */
public class SetValueManager {

    /**
     * Name of the one-argument method called by reflection on every client.
     */
    public final String methodName;

    final int initialCapacity = 5; 
	
	private List<Object> 
		clients = new ArrayList<Object>(initialCapacity);

	/**
	 * Used for an exact getMethod lookup. There is no widening or unboxing, so these types must
	 * match the declared parameter types.
	 */
	private Class[] methodParameterTypes;

	/**
	 * One-element array holding the current value; it is passed directly as the argument array to
	 * invoke.
	 */
	private Object[] methodParameters = new Object[] { null };

	
	/**
	 * @param startValue - to be shown, must not be null
	 * @param methodName - setter of the e.g. toggle, menu item upper bound selector
	 */
	public SetValueManager(final Object startValue , final String methodName) {
		if(startValue == null) throw new AssertionError("SetValueManager: startValue can not be null"); 
		if(methodName == null) throw new AssertionError("SetValueManager: methodName can not be null");
		if(methodName == "") throw new AssertionError("SetValueManager: methodName can not be the empty string");
		this.methodName = methodName;
		// The type comes from the runtime class of the start value, e.g. "" gives String.class.
		this.methodParameterTypes = new Class[] { startValue.getClass() };
		this.methodParameters = new Object[] { startValue };
	}

	/**
	* 	<B>Do not</B> use it if you can use the super class. It is protected to
	 * 	prevent an unauthorized one to get a non-compliant collection
	 *  of objects. SetSelectedManager and SetTextManager are the consequent compliant classes inherated.
	 * 	@param client - the <code>Object</code>, on which the method <code>methodName</code> 
	 * 			is invoked with the current value
	 * 
	 * 	@see SetValueManager
	 */
	protected void addObject(Object client) {
		// A new client receives the current value right away, though the call itself runs later on
		// the event thread.
		clients.add(client);
		invokeMethodOnObject(client);
	}


	/**   
	 * Removes the <code>Object</code> from the clients. If there is no
	 * such object nothing happens.
	 * @param client - the <code>Object</code> to remove
	 */
	public void remove(Object client) {
		clients.remove(client);
	}	  
	
	
	/**
	 * Empties the whole collection of the clients is sets it to 0 elements.
	 */
	public void removeAll() {
		clients.clear();
	}
	
	
	/**
	 * The size of the listener collecting list right now.
	 * @return number of the <code>Object</code>s that are 
	 * 		invoke-aimed to change their appearance on a direct call.  
	 */
	public int size() {
		return clients.size();
	}
	
	
	/**
	 * It checks the internal <code>list = {client1, ..., clientN}</code> via <code>equals()</code>. 
	 * If the system is corrupted by weak <code>equals()</code> 
	 * implementation you are possibly encountering misbehaviour especially when 
	 * the equality breaks the comparison between the 
	 * compared objects.
	 * @param object to be tested
	 * @return true if the object has been found, otherwise it is not. 
	 */
	public boolean contains(Object object){		
		return clients.contains(object);
	}

	
	/**
	 * Sets the new value and passes it to all clients, unless it is the
	 * same object as the current value.
	 * @param newValue - the new value
	 */
	public void setValue(Object newValue){

		// Compares references, not equals: only the identical object is skipped.
		if (methodParameters[0] == newValue) return;
		methodParameters[0] = newValue;
		// The list is walked on the calling thread; each call is only scheduled here.
		Iterator iter = clients.iterator();
		while (iter.hasNext()) {
			Object nextClient = iter.next();
			this.invokeMethodOnObject(nextClient);
		}
	}

	
	private void invokeMethodOnObject(Object client){
		
		// The call runs later on the Swing event dispatch thread. It reads the value when it runs,
		// not when it is scheduled. After rapid setValue calls, clients may receive the latest
		// value several times.
		SwingUtilities.invokeLater(new Runnable(){
			
			public void run() {
				try {
	    			Method method = client.getClass().getMethod(methodName, methodParameterTypes);
	    			try {
						// Failures go to standard error and are not thrown, so one failing client
						// does not stop the others.
						method.invoke(client, methodParameters);
					}
					catch (IllegalArgumentException e1) {
						System.err.println("SetValueManager: '" 
									+ SetValueManager.this.methodParameters[0].toString()  
									+ "' is an illegal argument for the method '" 
									+ SetValueManager.this.methodName + "'");
					}
					catch (IllegalAccessException e1) {
						System.err.println("SetValueManager: access the method '" 
									+ SetValueManager.this.methodName + "'(" 
									+ SetValueManager.this.methodParameters[0].toString() + ")' forbidden.");
					}
					catch (InvocationTargetException e1) {
						System.err.println("SetValueManager: the method '" 
									+ SetValueManager.this.methodName + "' "
									+ "threw an exception on the target: '"
									+ client.toString() + "', the value was not applied");
						e1.getCause().printStackTrace();
					}
				}
	    		catch (SecurityException e) {
					System.err.println("SetValueManager: access to the method '" 
									+ methodName + "'(" + methodParameters[0].toString() + ")' forbidden "
									+ "on '" + client.toString() + "'");
				}
				catch (NoSuchMethodException e) {
					System.err.println("SetValueManager: no such method '" 
									+ methodName + "' in '" + client.toString() + "'");
				}
			}
		});
	};

	
	/**
	 * Forces the expected parameter type and an <B>unchecked</B> warning is a result of it.
	 * @param parameterClasses - that should be accepted
	 * 
	 */
	public void forceParameterTypes(final Class[] parameterClasses) {
		// Replaces the type taken from the start value. Nothing checks it against the values
		// passed later.
		this.methodParameterTypes = parameterClasses;
	}

	
	
}
