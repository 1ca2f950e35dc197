package de.pellerio.mst.libs.framework.mstapp.ini;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * This factory creates the DeveloperFileConnection.
 * -> IDeveloperFileConnection
 * The Work is done by 
 * -> ABaseData which is the base class for this implementation.
 * 
 */
public class DeveloperFileConnectionFactory {

  /**
   * Creates a FileConnection.
   * 
   * @param appName the name of the Application
   * @param rawFileName the file name, used without an added suffix
   */
  public static IDeveloperFileConnection createIniFileConnection(final String appName, final String rawFileName) {
    
    // A new data object is created per call. A null appName or rawFileName makes its constructor
    // throw.
    final ABaseData<? extends IIniFileRoot> bD = new BaseDataForTheDeveloper<IIniFileRoot>(appName, rawFileName);
    
    IDeveloperFileConnection dFileConnection = new IDeveloperFileConnection() {

      @Override
      public String getFileTyp() {    
        return bD.getFileTyp();
      }

      @Override
      public String getFullFileName() {
        // The file name is recomputed on each call. The web address was fixed when bD was created.
        return bD.getFileName();
      }
      
      @Override
      public String getFullWebAddress() {
        return bD.getWebAddress();
      }

      @Override
      public boolean isOkForWriting() {
        return bD.isOkForWriting();
      }

      @Override
      public String read() throws FileNotFoundException, MalformedURLException, IOException {
        // Tries the web address first and falls back to the local cache. A successful web read
        // also refreshes the cache.
        return bD.readAsStringWithoutIOManager();
      }
      @Override
      public void write(String string) 
        throws FileNotFoundException, IOException, IllegalStateException {
        // Writes the local file only, and throws IllegalStateException when writing is not
        // allowed.
        bD.writeFileAsString(string);
      }
    };
    
    return dFileConnection;
  }
}
