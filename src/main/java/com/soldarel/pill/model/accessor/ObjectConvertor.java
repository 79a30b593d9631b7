/*
 * Turns any Java-serializable object into a String and back, using standard Java object
 * serialization with ISO-8859-1 so each byte becomes one char. The two methods work as a pair:
 * only strings produced by convertObjectToString restore cleanly.
 */
package com.soldarel.pill.model.accessor;

import com.soldarel.pill.log.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public abstract class ObjectConvertor
{
    // ISO-8859-1 maps every byte to one char, so the serialized data survives the round trip
    private static final String RAW_CHARSET = "ISO-8859-1";

    public static String convertObjectToString(Object inputObject)
    {
        // Stays empty when serialization fails, so callers get "" rather than an exception.
        String rawString = "";

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
            ObjectOutputStream oos = new ObjectOutputStream(baos);

            oos.writeObject(inputObject);
            byte[] rawData = baos.toByteArray();

            rawString = new String(rawData, RAW_CHARSET);
        } catch (Exception e) {
            Log.e("PillService:convertObjectToString", e.getLocalizedMessage());
        }
        
        return rawString;
    }
    
    public static Object restoreStringToObject(String inputString)
    {
        // Stays null on any failure, including a null input string, whose getBytes call throws
        // inside the try.
        Object outputObject = null;
        
        try{
        	 byte[] byteArrayFromString = inputString.getBytes(RAW_CHARSET);
             ByteArrayInputStream bais = new ByteArrayInputStream(byteArrayFromString);
             ObjectInputStream ois = new ObjectInputStream(bais);
        
             outputObject = ois.readObject();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        return outputObject;
    }
}
