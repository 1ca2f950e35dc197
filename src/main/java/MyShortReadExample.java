import ttf.doocs.clnt.EqAdr;
import ttf.doocs.clnt.EqCall;
import ttf.doocs.clnt.EqData;
import ttf.doocs.clnt.dXYZS;

/**
 * a simple short example reading from the DOOCS control system.
 */
public class MyShortReadExample {

  /**
   * The fields are shared by all three read methods, so each read replaces addr and re-inits data
   * before calling.
   */
  EqAdr    addr=null;  // the address object containing all info needed to access a property        
  EqCall   call =new EqCall();   // this is the object used to interact with the control system
  EqData   data  =new EqData();  // the data container to be sent to the control system
  EqData   result  =null;       // the data container as returned from the control system, not initialised
  
  /**
   * read orbits from the orbit server
   */
  public void readServerOrbits() {
  	System.out.println("Read FLASH orbit (all BPMs) @bunch=1 from ORBITSERVER\n");
  
    addr= new EqAdr("TTF2.DIAG/ORBIT/*/POS");
    System.out.println("  address: "+addr.show_adr());  // show the complete address composed 

    // The send container is cleared so nothing left over from an earlier call is sent along with
    // this read.
    data.init();

    // Each read gets a fresh result container so an error or data from an earlier read cannot show
    // through.
    result = new EqData();
    // -------------------------- read the data ----------------------------------    
    int mystatus= call.get(addr, data, result);
    // -------------------------------------------------------------------------------------        
    System.out.println("  returned value of call.get = "+mystatus);

    if (result.error()!=0) { // read was not successful
      System.err.println("read data error: "+result.get_string());
    } 
    else { // read was successful
      System.out.println("  type = "+result.type()+" "+result.type_string()); // a short string representation of type

      int len= result.length(); // how ever many entries we received
      System.out.println("  length of the array = "+len);

      // lets show only the first 10 entries as struct of {z, x, y, name, status}
      for (int i=0; i<(10<len?10:len); i++) {
        dXYZS xyzs= result.get_xyzs(i);  // unpack entry i from the array
        // Entries that cannot be unpacked are skipped, so printed indices may have gaps.
        if (xyzs!=null) {
          // trim() drops the blank or NUL padding around the fixed-size location name.
          System.out.println("  "+i+"  BPM '"+new String(xyzs.loc).trim()+"'"+
                             "  z="+xyzs.z+"  x="+xyzs.x+"  y="+xyzs.y+"  status="+xyzs.status); 
        }
      } // for
    }
  } // method readServerOrbits


  /**
   * read X orbits from the BPM devices from the device server
   */
  public void readAllOrbits() {
  	System.out.println("Read FLASH x-orbit  (all BPMs) @bunch=1 from DEVICE\n");  
    // Both arrays start empty so the final print loop runs zero times when the reads fail.
    String [] name=new String[0];
    float [] orbX= new float[0];    
 
    addr= new EqAdr("TTF2.DIAG/BPM/*/NAME");
    System.out.println("NAME: address: "+addr.show_adr());  // show the complete address composed 

    data.init();  // re-init this data element since it will be (re-) used as send data

    result = new EqData();
    // -------------------------- read the data ----------------------------------         
    int mystatus= call.get(addr, data, result);
    // -------------------------------------------------------------------------------------    
    System.out.println("NAME: returned value of call.get = "+mystatus);  

    if (result.error()!=0) { // read was NOT successful
      System.err.println("NAME: read data error: "+result.get_string());
    } 
    else { // read was successful

      System.out.println("NAME: type = "+result.type()+" "+result.type_string()); 
      name= new String[result.length()]; // make space for the names of the bpms
      System.err.println("NAME: received "+result.length()+" entries.");

      // unpack all entries
      for (int i=0; i<name.length; i++) {
        name[i]= result.get_string_arg(i);      // the name of bpm # i as string argument
        System.out.println("BPM name= "+name[i]);
      } 
    }
    
    // lets read the quad names too
    addr= new EqAdr("TTF2.MAGNETS/QUAD.DB/*/NAME");
    System.out.println("other NAME: address: "+addr.show_adr());  // show the complete address composed 

    data.init();  // re-init this data element since it will be (re-) used as send data

    result = new EqData();
    // -------------------------- read the data ----------------------------------         
    mystatus= call.get(addr, data, result);
    // -------------------------------------------------------------------------------------    
    System.out.println("other NAME: returned value of call.get = "+mystatus);  

    if (result.error()!=0) { // read was NOT successful
      System.err.println("other NAME: read data error: "+result.get_string());
    } 
    else { // read was successful

      System.out.println("other NAME: type = "+result.type()+" "+result.type_string()); 
      System.err.println("other NAME: received "+result.length()+" entries.");
    }
        
    
    
    
    
    addr= new EqAdr("TTF2.DIAG/BPM/*/X");
    System.out.println("X: address: "+addr.show_adr());  

    data.init();  // re-init this data element 
    // Unlike the other reads, the quad-name result object is reused here after init instead of
    // being replaced.
    result.init(); // re-init this data element as we re-use  it here

    // -------------------------- read the data ----------------------------------         
    mystatus= call.get(addr, data, result);
    // -------------------------------------------------------------------------------------    
    System.out.println("X: returned value of call.get = "+mystatus);  

    if (result.error()!=0) { // read was NOT successful
      System.err.println("X: read data error: "+result.get_string());
    } 
    else { // read was successful
      System.out.println("X: type = "+result.type()+" "+result.type_string());  
      orbX= new float [result.length()]; // make space for x_orbit values
      // This replaces the names from the NAME read; names now come from the string arguments of
      // the X result, keeping both arrays the same length.
      name= new String[result.length()]; // make additional space for the names of the bpms
      System.err.println("X: received "+result.length()+" entries.");

      // unpack all entries
      for (int i=0; i<orbX.length; i++) {
        orbX[i]= result.get_float(i);             // the orbit of bpm # i
        name[i]= result.get_string_arg(i);        // the name of bpm # i as string argument
      } // for
    } // else
    
    
    // If the X read failed, orbX stays empty while name may still hold the NAME results, e.g. 30
    // names and 0 values give N=0, so indexing never runs past either array.
    int N= name.length; N= (N<=orbX.length?N:orbX.length); // select the smaller size
    for (int i=0; i<N; i++) {
      System.out.println("  "+i+"  BPM '"+name[i]+"'"+"  x="+orbX[i]);
    } // for    
    
  } // method readAllOrbits



  public void readOneOrbit() {
  	System.out.println("Read FLASH x-orbit  (one BPM) @bunch=1 from DEVICE\n");  
    // If a read fails, its default, an empty name or x=0, is what gets printed at the end.
    String  name= new String();
    float  orbX=0;    

    addr= new EqAdr("TTF2.DIAG/BPM/7DBC2/NAME");
    System.out.println("NAME: address: "+addr.show_adr());  // show the complete address composed 

    data.init();  // re-init this data element since it will be (re-) used as send data

    result = new EqData();
    // -------------------------- read the data ----------------------------------         
    int mystatus= call.get(addr, data, result);
    // -------------------------------------------------------------------------------------    
    System.out.println("NAME: returned value of call.get = "+mystatus);  

    if (result.error()!=0) { // read was NOT successful
      System.err.println("NAME: read data error: "+result.get_string());
    } 
    else { // read was successful

      System.out.println("NAME: type = "+result.type()+" "+result.type_string()); 
      // A single-device read returns one string, so get_string() is used here instead of
      // get_string_arg(i).
      name= result.get_string(); // the string containing the name of the single bpm
      System.err.println("NAME: received "+result.length()+" entries.");
    }
    
    
    
    addr= new EqAdr("TTF2.DIAG/BPM/7DBC2/X");
    System.out.println("X: address: "+addr.show_adr());  

    data.init();  // re-init this data element since it will be (re-) used as send data

    result = new EqData();
    // -------------------------- read the data ----------------------------------         
    mystatus= call.get(addr, data, result);
    // -------------------------------------------------------------------------------------    
    System.out.println("X: returned value of call.get = "+mystatus);  

    if (result.error()!=0) { // read was NOT successful
      System.err.println("X: read data error: "+result.get_string());
    } 
    else { // read was successful
      System.out.println("X: type = "+result.type()+" "+result.type_string());  
      orbX= result.get_float(); // the number representing the x_orbit values of the single bpm
      System.err.println("X: received "+result.length()+" entries.");
    } // else
    
    // Index 0 is printed because only one BPM was addressed.
    System.out.println("  "+0+"  BPM '"+name+"'"+"  x="+orbX);
    
  } // method readOneOrbit



  public static void main(String[] args) {
    // The three reads run in this order on one instance, sharing its address, call and data
    // fields.
    MyShortReadExample mrd= new MyShortReadExample();
    mrd.readServerOrbits();
    System.out.println("\n==============================================================\n");
    mrd.readAllOrbits();
    System.out.println("\n==============================================================\n");
    mrd.readOneOrbit();
  } // method main

} // class MyShortReadExample
