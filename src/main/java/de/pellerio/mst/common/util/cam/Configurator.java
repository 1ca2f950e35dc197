/*
 * Saves and loads the CAM configuration as XML through Recco streams under the COMMON context.
 * Saving writes the XML prolog and a cam root element, then lets the main form write the body with
 * indentation. Loading parses the file and falls back to renaming the .bak copy over it if parsing
 * fails. After a successful parse it copies the file to .bak and passes the root element to the
 * main form. The last file name used is kept for the no-argument save and load.
 */
package de.pellerio.mst.common.util.cam;

import de.pellerio.mst.common.util.cam.recco.Recco;
import de.pellerio.mst.common.util.cam.recco.ReccoInputStream;
import de.pellerio.mst.common.util.cam.recco.ReccoOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * CAM Configuration store, loader, and updater.
 *
 */

public class Configurator {
	private CAMMainForm parent;
	private String configFileName;
	public static final String CONTEXT = "COMMON";
	
	Configurator(CAMMainForm parent){
		this.parent = parent;
	}
	

	public boolean save() {
		// Relies on an earlier save(String) or load(String) having set configFileName.
		if( configFileName.isEmpty() ) return false; 
		this.save(configFileName);
		return true;
	}

	void save( String fileName ) {
		// The name is stored even when empty, so later calls to save() return false.
		this.configFileName = fileName;
		if( fileName.isEmpty() ) return;
		
		try {
			Recco recco = new Recco( CONTEXT );
			IndentFileWriter fw = new IndentFileWriter( recco, fileName );
			try {
			// Writes the prolog, opens the root, indents, lets the parent write, unindents and
			// closes the root. The finally block closes the writer even if parent.save throws.
			fw.write( new String("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n") );   
			fw.write( new String("<cam>\r\n") );  
			fw.indentInc();
			parent.save( fw );
			fw.indentDec();
			fw.write( new String("</cam>\r\n") );  
			} finally {
				fw.close();
			}
		} catch ( IOException ioe ) {
			// Write failures are only logged, so save() still returns true after a failed write.
			System.out.println("--ERROR: save " + fileName + " failed. " + ioe.toString());
		}
	}


	public boolean load() {
		if( configFileName.isEmpty() ) return false; 
		this.load(configFileName);
		return true;
	}
	
	
	public void load( String fileName ) {
		this.configFileName = fileName;
        Document doc = getDocument( fileName );
        // The fallback replaces the main file with its .bak copy and then parses again.
        if ( doc == null) doc = getDocumentFromBackup(fileName); 
        if (doc == null) return;
        
        // The backup is made only after a successful parse, from the file now on disk, which may
        // be the copy just restored from .bak.
        createBackupFile(this.configFileName);
        Element root = doc.getDocumentElement();
        if ( root == null ) return;
        parent.load( root );
	}

	
	private Document getDocumentFromBackup( String fileName ) {
		Recco recco = new Recco( CONTEXT );
		recco.rename( fileName + ".bak", fileName );
		return getDocument( fileName );
	}

	private void copyFile( String sourceFileName, String destFileName ) {
		Recco src = new Recco( CONTEXT, 10000 );
		Recco dest = new Recco( CONTEXT, 10000 );
		try (	ReccoInputStream from = new ReccoInputStream( src, sourceFileName );
				ReccoOutputStream to = new ReccoOutputStream( dest, destFileName ) ){

			// Copies in chunks of up to 4096 bytes until read returns -1. Both streams are closed
			// by try-with-resources.
			byte[] buffer = new byte[4096];
			int bytesRead;

			while ( ( bytesRead = from.read(buffer) ) != -1 )
			      to.write(buffer, 0, bytesRead); // write
		  }
		catch ( IOException e ) {
			// Copy failures are only logged, and load goes on to use the parsed document.
			System.out.println( "createBackupFile failed, exeception: " + e );
		}
	}
	
	private void createBackupFile( String fileName ) {
		copyFile( fileName, fileName + ".bak" );
	}
	
	private Document getDocument( String fileName ) {
		Recco recco = new Recco( CONTEXT );
        Document document;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // keep the parser from resolving external entities and DTDs
        try {
            factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
            factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
            factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
        }
        catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        // Reads through a Recco stream first. The plain-file branch below runs only after an
        // IOException.
        try (	ReccoInputStream ris = new ReccoInputStream( recco, fileName ); ) {
            DocumentBuilder builder = factory.newDocumentBuilder();
            document = builder.parse( ris );
            return document;
        }
        catch ( IOException ioe )
        {
            // fall back to reading the file directly if it exists locally
            if ( ! ( new File( fileName ).exists() ) ) {
                ioe.printStackTrace();
                return null;
            }
            try ( FileInputStream fis = new FileInputStream( fileName ) ) {
                DocumentBuilder builder = factory.newDocumentBuilder();
                document = builder.parse( fis );
                return document;
            } 
            catch (FileNotFoundException e) {
			}
            catch (Exception e) {
				e.printStackTrace();
			}
        }
        catch (Exception e) {
			e.printStackTrace();
		}
        // Parse errors and other exceptions end here as null, which makes load fall back to the
        // .bak file.
        return null;
	}

}
