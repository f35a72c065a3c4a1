package net.brinovan.android.frame;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;

public abstract class BitmapLoader extends Loader {

    public abstract byte[] getBitmapBytes(String filename) throws IOException;

    public Bitmap getBitmap(String filename) throws IOException {
        byte[] bytes = getBitmapBytes(filename);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) {
            throw new IOException("Not an image: " + filename);
        }
        return bitmap;
    }
}
