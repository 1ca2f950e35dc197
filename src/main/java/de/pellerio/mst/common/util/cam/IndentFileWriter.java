/*
 * Each constructor only picks the byte stream that IndentOutputStreamWriter writes to: a
 * FileOutputStream on a name, file or descriptor, or a ReccoOutputStream for a Recco and a file
 * name.
 */
package de.pellerio.mst.common.util.cam;

import de.pellerio.mst.common.util.cam.recco.Recco;
import de.pellerio.mst.common.util.cam.recco.ReccoOutputStream;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * FileWriter that provides a simple text indentation support.
 * Does not allow to change the output encoding!
 */
public class IndentFileWriter extends IndentOutputStreamWriter {

    public IndentFileWriter(String fileName) throws IOException {
        super(  new FileOutputStream(fileName) );
    }

    /**
     * With append true, output goes to the end of an existing file instead of truncating it.
     */
    public IndentFileWriter(String fileName, boolean append) throws IOException {
        super( new FileOutputStream(fileName, append) );
    }

    public IndentFileWriter(File file) throws IOException {
        super( new FileOutputStream(file) );
    }

    public IndentFileWriter(FileDescriptor fd) {
        super( new FileOutputStream(fd) );
    }
    
    /**
     * Unlike the name and File constructors, this one declares no IOException.
     */
    public IndentFileWriter( Recco recco, String fileName ){
        super ( new ReccoOutputStream( recco, fileName ) );
    }

}
