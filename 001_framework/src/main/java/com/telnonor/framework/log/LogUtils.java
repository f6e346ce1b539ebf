/*
 * Deep-copies values by writing them with Java serialization and reading them back, returning null
 * instead of throwing when any step fails.
 */
package com.telnonor.framework.log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class LogUtils {

    public static boolean isNull(Object[] args){
        return args==null || args.length==0;
    }

    /**
     * Null or empty arrays return as given; an array holding any non-serializable element fails
     * the write, so the whole copy becomes null.
     */
    public static Object[] objectClone(Object[] args){
        if(isNull(args))
            return args;
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(byteOut);
            out.writeObject(args);
            // Closing flushes the buffered stream, so toByteArray below sees the complete
            // serialized form.
            out.close();

            ByteArrayInputStream byteIn = new ByteArrayInputStream(byteOut.toByteArray());
            ObjectInputStream in =new ObjectInputStream(byteIn);
            Object[] result = (Object[]) in.readObject();
            in.close();
            return result;
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Single-object form with the same rules: null in gives null out, and a failed round trip also
     * gives null.
     */
    public static Object objectClone(Object args){
        if(args==null) return args;
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(byteOut);
            out.writeObject(args);
            out.close();

            ByteArrayInputStream byteIn = new ByteArrayInputStream(byteOut.toByteArray());
            ObjectInputStream in =new ObjectInputStream(byteIn);
            Object result = in.readObject();
            in.close();
            return result;
        } catch (Exception e) {
            return null;
        }
    }
}
