/*
 * Supplies a Bitmap as an upload payload by encoding it as JPEG at quality 90.
 */
package com.peldavo.peldavo.data.type;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

public class BitmapAttachment extends Attachment {
    
    Bitmap bitmap = null;

    public BitmapAttachment(String filename, Bitmap bitmap) {
        super(filename);
        this.bitmap = bitmap;
    }
    
    @Override
    public void write(OutputStream outputStream) {
        // Compresses the bitmap straight into the caller's stream on each call; the stream is
        // neither flushed nor closed here.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
    }

    @Override
    public byte[] getBytes() {
        // Encodes again on each call into an in-memory buffer, with the same format and quality as
        // write.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }
}
