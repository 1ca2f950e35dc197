/*
 * Edits the operation history of context TEST from main. It lists the existing states and
 * procedures and the states of the first procedure. It then adds two states and one procedure, and
 * assigns both new states to that procedure by their device names, so this step has to come after
 * both are created. Finally it stores two property entries and two profiles under the
 * configuration name "Sine Overview", sleeps one second and exits.
 */
package de.pellerio.tine.tests;

import de.pellerio.tine.client.TLink;
import de.pellerio.tine.client.TLinkCallback;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.histUtils.DclProc;
import de.pellerio.tine.histUtils.DclState;
import de.pellerio.tine.histUtils.McaCfg;
import de.pellerio.tine.histUtils.PrfCfg;
import de.pellerio.tine.histUtils.StateCor;
import de.pellerio.tine.histUtils.THistory;
import de.pellerio.tine.types.NAME64;

public class GetOpHistoryInfo implements TLinkCallback 
{
	/**
	 * Buffer of 32 entries read by callback through the wrapping slfdt.
	 */
	static NAME64[] slf = new NAME64[32]; 
	static TDataType slfdt = new TDataType(slf);
	static GetOpHistoryInfo instance = new GetOpHistoryInfo();
	static final double oneday = 86400;

	/**
	 * Builds a correction from state1 to state2 for the interval start to stop, with a fixed
	 * comment and user, and returns the status that setStateCorrection reports for TEST.
	 */
	static int doCorrection(double start, double stop, String state1, String state2)
	{
		StateCor sc = new StateCor();
		sc.setStartTime(start);
		sc.setStopTime(stop);
		sc.setComment("trying to find the infinite correction problem");
		sc.setUser("testuser");
		sc.setFromState(state1);
        sc.setToState(state2);

        return THistory.setStateCorrection("TEST", sc);
	}
    
	public static void main(String[] args) 
	{
		int i;

		System.out.println("States in TEST :");
		DclState[] list_states;
		list_states = THistory.getOperationHistoryStates("TEST");
		for (DclState dclState:list_states)
			System.out.println(dclState.toString());
    
    	System.out.println("Procedures in TEST :");
        DclProc[] list_procs = THistory.getOperationHistoryProcedures("TEST");
        for (DclProc dclProc:list_procs)
            System.out.println(dclProc.toString());
        
        // The first listed procedure's device name selects which procedure's states are printed
        // next.
        String proc = list_procs[0].getDeviceName();
    	System.out.println("States in Procedure " + proc + " :");
        String[] proc_states = THistory.getOperationHistoryStatesInProcedure("TEST", proc);
        for (String s:proc_states)
            System.out.println(s);
	
		// let's develop a small test : add 2 states to the DCL server
		// and 1 procedure and add the states to the procedure
        DclState[] new_list_states = new DclState[2];
        new_list_states[0] = new DclState();
        new_list_states[0].setDeviceName("OnVacation");
        new_list_states[0].setStateTag("On Vacation");
        new_list_states[0].setMachine(1);
        // Copies the first state, including machine 1. The name and tag are then overwritten, so
        // both states end up on the same machine.
        new_list_states[1] = new DclState(new_list_states[0]);
        new_list_states[1].setDeviceName("OnStrike");
        new_list_states[1].setStateTag("On Strike");
        int stat = THistory.setOperationHistoryStates("TEST", new_list_states);
        // TErrorList.toString turns the returned status code into text.
        System.out.println("Add 2 new States to TEST : " + TErrorList.toString(stat));
		
		// Add a procedure to the DCL server
        DclProc[] new_list_procs = new DclProc[1];
        new_list_procs[0] = new DclProc();
        new_list_procs[0].setDeviceName("P_NotAround");
        new_list_procs[0].setFile("NotAround");
        new_list_procs[0].setMachine(1);
        new_list_procs[0].setNumberStates(2);
        stat = THistory.setOperationHistoryProcedures("TEST", new_list_procs);
        System.out.println("Add 1 new Procedure to TEST : " + TErrorList.toString(stat));

		// Add them states to the procedure
        String[] sites = new String[2];
        // The names are taken from the new state objects, so they match what was just registered.
        sites[0] = new String(new_list_states[0].getDeviceName());
        sites[1] = new String(new_list_states[1].getDeviceName());
        stat = THistory.setOperationHistoryStatesInProcedure("TEST", new_list_procs[0].getDeviceName(), sites);
        System.out.println("Add 2 states to " + new_list_procs[0].getDeviceName() + " in TEST : " + TErrorList.toString(stat));

        //
        // Add some configuration choices to the operation history of context TEST 
        //
        McaCfg[] mcaPs = new McaCfg[2];
        // New array elements start as null and must be constructed before their setters are
        // called.
        for (i = 0; i < 2; i++)
        	mcaPs[i] = new McaCfg();

        mcaPs[0].setContext("TEST");
        mcaPs[0].setServer("SineServer");
        mcaPs[0].setDescription("The Jersy Boys");
        mcaPs[0].setDevice("SineGen0");
        mcaPs[0].setTag("Amplitudes");
        mcaPs[0].setProperty("Amplitude");

        mcaPs[1].setContext("TEST");
        mcaPs[1].setServer("SineServer");
        mcaPs[1].setDescription("The Grateful Dead");
        mcaPs[1].setDevice("SineGen0");
        mcaPs[1].setTag("Frequencies");
        mcaPs[1].setProperty("Frequency");

        // Both entries are stored under "Sine Overview". The profiles below use the same name to
        // attach to this configuration.
        THistory.setOperationHistoryConfiguration("TEST", "Sine Overview", mcaPs);

        // 
        // add a profile
        //

        PrfCfg[] prfPs = new PrfCfg[2];

        for (i = 0; i < 2; i++)
        	prfPs[i] = new PrfCfg();
        
        // The profile state lists differ in length: one state for "Amps Up" and two for "Amps
        // Down".
        String[] ampUp = new String[1];
        ampUp[0] = new String("Prunning");
        String[] ampDown = new String[2];
        ampDown[0] = new String("Pnotrunning");
        ampDown[1] = new String("Pproblems");
        
        prfPs[0].setProfileName("Amps Up");
        prfPs[0].setStates(ampUp);
        prfPs[0].setType("Slice");
        prfPs[0].setColor("Green");

        prfPs[1].setProfileName("Amps Down");
        prfPs[1].setStates(ampDown);
        prfPs[1].setType("Slice");
        prfPs[1].setColor("Red");

        THistory.setOperationHistoryProfile("TEST", "Sine Overview", prfPs);

        try 
        {
            Thread.sleep(1000);
        } 
        catch (InterruptedException e) 
        {
            e.printStackTrace();
        }
        // for safety reasons
        System.exit(0);
    }
        
    /**
     * Prints min(32, getLastDataSize()) entries of slf, so it never indexes past the 32-element
     * array.
     */
    public void callback(TLink linkptr)
    {
        for(int i = 0; i < 32 && i < slfdt.getLastDataSize(); i++)
            System.out.println(slf[i].toString());
    }
}
