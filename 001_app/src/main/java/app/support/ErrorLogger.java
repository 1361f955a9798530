/*
 * Writes decoded error text to a log file named from a prefix and the current time, and stops once
 * the file reaches a size cap. The constructor opens the file and the writer. log decodes a hex
 * string and appends it, toString reads the file back into a fixed buffer, and close releases the
 * writer. Every later call depends on the constructor having set logFile, and log also needs the
 * writer.
 */
package app.support;

import fr.cytafen.common.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ErrorLogger {
    public final static int MAX_FILE_SIZE = 1024;
    public final static String FILE_PREFIX = "error-log-";

    /**
     * Static, so each new instance repoints the size checks and reads of every instance at its own
     * file, while writer stays per instance.
     */
    static File logFile;

    PrintWriter writer;

    public ErrorLogger(){
        try {
            StringBuffer fileMgwName = new StringBuffer(FILE_PREFIX);
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
            String dateExtension = dateFormat.format(Calendar.getInstance().getTime());
            fileMgwName.append(dateExtension);
            fileMgwName.append(".log");
            logFile = new File(fileMgwName.toString());

            // If opening fails, the exception is only printed and writer stays null.
            writer = new PrintWriter(logFile, "UTF-8");
        }catch (FileNotFoundException e){
            e.printStackTrace();
        }catch (UnsupportedEncodingException e){
            e.printStackTrace();
        }
    }

    public void log(String data){
        // The size is checked before writing, so one line can push the file past MAX_FILE_SIZE.
        // After that, nothing more is written.
        if(logFile.exists() && logFile.length() < MAX_FILE_SIZE){
            // data is hex text, and its decoded bytes become a String in the platform default
            // charset.
            writer.println(new String(Utils.hexStringToByteArray(data)));
            System.out.println("ErrorLogger println " + Utils.hexStringToByteArray(data).length + " characters");
            System.out.println("ErrorLogger println " + new String(Utils.hexStringToByteArray(data)));
            writer.flush();
        }
    }

    public int getSize(){
        return (int)logFile.length();
    }

    public void close(){
        if(writer != null)
            writer.close();
    }

    @Override
    public String toString(){
        // Room for 1034 chars. A single read may fill fewer, and unfilled slots stay '\0' in the
        // returned String.
        char[] buffer = new char[MAX_FILE_SIZE + 7 + 3];
        if(logFile != null){
            try {
                FileReader reader = new FileReader(logFile);
                reader.read(buffer);
                reader.close();
            } catch (FileNotFoundException e){
                e.printStackTrace();
            } catch (IOException ioe){
                ioe.printStackTrace();
            }
            return new String(buffer);
        }else{
            return null;
        }
    }
}
