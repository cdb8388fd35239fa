/*
 * Guesses the character set of a file or byte array with ICU's CharsetDetector. The file variant
 * reads the whole file into memory and passes the bytes to the byte variant. Any exception on
 * either path gives "UTF-8" instead of an error.
 */
package com.pelmera.util;

import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

public class EncodingDetector {


    public static String detectFileEncoding(File srcFile){
        String encoding = "";
        try {
            // The buffer is sized from the file length cast to int, so the whole file is held in
            // one array before detection.
            byte[] fileBytes = new byte[(int)srcFile.length()];
            try (DataInputStream dataIs = new DataInputStream(new FileInputStream(srcFile))) {
                dataIs.readFully(fileBytes);
            }
            encoding = detectBytesEncoding(fileBytes);
        } catch (Exception e) {
            e.printStackTrace();
            encoding = "UTF-8";
        }

        return encoding;
    }



    // Falls back to UTF-8 when nothing is detected
    public static String detectBytesEncoding(byte[] content){
        String encoding= "UTF-8";
        try{
            CharsetDetector detector = new CharsetDetector();
            CharsetMatch cm = detector.setText(content).detect();
            if(cm != null) encoding = cm.getName();
        } catch (Exception e) {
            e.printStackTrace();
            encoding = "UTF-8";
        }
        return encoding;
    }


}
