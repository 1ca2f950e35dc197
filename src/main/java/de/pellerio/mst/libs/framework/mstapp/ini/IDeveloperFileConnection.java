/*
 * Contract for a developer file connection: read fetches the whole content as text, write stores
 * text back, and isOkForWriting reports whether writing is permitted.
 */
package de.pellerio.mst.libs.framework.mstapp.ini;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public interface IDeveloperFileConnection {

    public String read() throws FileNotFoundException, MalformedURLException, IOException;

    public void write(String fileContentAlsText) throws FileNotFoundException, IOException, IllegalStateException;

    public String getFileTyp();

    public String getFullWebAddress();

    public String getFullFileName();

    public boolean isOkForWriting();
}
