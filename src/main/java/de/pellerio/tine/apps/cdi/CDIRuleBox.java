package de.pellerio.tine.apps.cdi;

import de.pellerio.tine.apps.cdi.rules.BitfieldReferenceRule;
import de.pellerio.tine.apps.cdi.rules.DefinitionNameRule;
import de.pellerio.tine.apps.cdi.rules.MaskRule;
import de.pellerio.tine.apps.cdi.rules.RequiredParametersRule;

import java.util.ArrayList;
import java.util.List;

/**
 * CDIRuleBox is a singleton used to run parsers and verifiers.
 * Future development can load local verification rules but default rules are
 * always loaded by the system.
 * 
 * CDIEntry calls box for parsing. VerifyObserver is called on errors that do
 * not stop parsing.
 * TODO Should be reworked after CDIBus and rules get added to entry definitions!
 *  
 *
 */
public class CDIRuleBox {

	/**
	 * Created eagerly. The constructor is public, so other instances can exist, and each loads its
	 * own default rules.
	 */
	private static CDIRuleBox instance = new CDIRuleBox();

	public static CDIRuleBox getInstance() {
		return instance;
	}
	
	private List<CDIRule> rules = new ArrayList<CDIRule>(LineParameter.values().length*2);

	public CDIRuleBox() {
		loadDefaultRules();
	}
	
    /**
     * Uses parser associated with p to parse parameter s and returns parsed
     * value as Object. If parameter does not conform to expected format 
     * VerifyObserver vo receives an error notification and continues parsing.
     * 
     * @param s string parameter to be parsed
     * @param p parameter type defining parsing rules 
     * @param e CDIEntry to which s belongs to
     * @param vo VerifyObserver to collect errors in 
     * @return Object with parsed value or null
     */
	public Object parse(String s, LineParameter p, CDIEntry e, VerifyObserver vo){
		// A length violation is reported but parsing continues. vo must not be null when s is too
		// long.
		if (!p.verifyStringLength(s)){
			vo.notifyError(p, e, "Character length " + s.length() + " of element "+ p + " exceeds " + p.getMaxCharacters() + ". ");
		}
		// Parsing always uses the rule attached to the parameter. Rules added through addRule only
		// take part in verify.
		Object o = p.getParsingRule().parse(s, p, e, vo);
		return o;
	}
	
	/**
	 * Verifies e using rule set p.
	 * 
     * @param p parameter type defining parsing rules 
     * @param e CDIEntry to be verified
     * @param vo VerifyObserver to collect and count errors in 
     * @return true if did not encounter any errors
	 */
	public boolean verify(LineParameter p, CDIEntry e, VerifyObserver vo){
        boolean pass = true;
	    for (CDIRule rule : rules){
	    	if (rule.getLineParameter() == p){
	    		// Every rule for p runs, even after an earlier rule has failed.
	    		// Rules whose parameter is null run only when p is null.
	    		pass = rule.verify(p, e, vo) && pass;
	    	}
	    }
		return pass;
	}
	
	/**
	 * There is no duplicate check. Calling loadDefaultRules again makes each default rule run
	 * twice.
	 */
	public void addRule(CDIRule r){
	    rules.add(r);
	}
	
	public void loadDefaultRules(){
	    addRule(BitfieldReferenceRule.getInstance());
	    addRule(DefinitionNameRule.getInstance());
	    addRule(MaskRule.getInstance());
	    addRule(RequiredParametersRule.getInstance());
	}
}
