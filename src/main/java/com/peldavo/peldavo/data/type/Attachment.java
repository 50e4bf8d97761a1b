/*
 * Base type for a named upload payload that can either be streamed to an OutputStream or returned
 * whole as a byte array. The "attachment" default is replaced by whatever name the constructor
 * receives.
 */
package com.peldavo.peldavo.data.type;

import java.io.OutputStream;

public abstract class Attachment {
    protected String filename = "attachment";
    
    public Attachment(String filename) {
        this.filename = filename;
    }
    
    public String getFilename() {
        return filename;
    }
    
    public abstract void write(OutputStream outputStream);
    public abstract byte[] getBytes();
}
