/*
 * Checked exception that carries an optional message and adds no fields or behaviour.
 */
package app.support;

public class LogException extends Exception {

	private static final long serialVersionUID = -8498575904333186733L;

    public LogException(){
 
    }
 
    public LogException(String message){
        super(message);
           
    }

}
