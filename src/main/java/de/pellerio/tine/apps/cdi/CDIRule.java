package de.pellerio.tine.apps.cdi;

/**
 * CDIRule is an expert verification rule that is used either for parsing LineParameters
 * or for verifying consistency between various CDIEntries. 
 * 
 * Rules can be associated with BusTypes and LineParameters. 
 * Rules that are of Parser type are used by CDIEntry constructor to create LineParameter objects.
 * Verification rules return true/false or report details to VerifyObserver as to why parsing/verification failed. 
 * 
 * Parser rules can override existing rules thanks to polymorphism. This enables 
 * CDI files with various syntax conventions -> rules dealing with that can be overriden by 
 * newly defined classes, call CDIRuleBox.addRule(CDIRule r)...
 * Verification rules cannot override one another but they can disable themselves but returning 'true' all the time.   
 * 
 * @see CDIRuleBox, CDIVerify, addRule
 */
public interface CDIRule
{
	/**
	 * 
	 * @param s element string to be parsed
	 * @param p LineParameter defining the column that s comes from (given radix)
	 * @param e CDIEntry this parse is applied to
	 * @param vo VerifyObserver that errors should be reported or null if only Exceptions are required
	 * @return Object of type matching LineParameter format or null
	 */
	public Object parse(String s, LineParameter p, CDIEntry e, VerifyObserver vo);
    
	/**
	 * 
	 * @return true if rule is a Parser rule, false if verification rule
	 */
	public boolean isParser();
	
    /**
     * Verifies CDIEntry minding the requested LineParameter. 
     * If any errors are found notifies the VerifyObserver and continues verification.
     * 
     * @param p LineParameter under test
     * @param e CDIEntry 
     * @param vo VerifyObserver
     * @return true if passes this test
     */
    public boolean verify(LineParameter p, CDIEntry e, VerifyObserver vo);
    
    /**
     * 
     * @return BusTypes that define the rule
     */
    public CDIBus.BusType getBusType();
    /**
     * 
     * @return BusName that defines the rule or null of rule applies to all busses
     */
    public String getBusName();
    
    /**
     * 
     * @return LineParameter or null if rule applies to CDIEntry as a whole
     */
    public LineParameter getLineParameter();
}
