package zero.acf;

/**
 * Exception thrown by the Active Content Framework wrappers. The original
 * exception is kept as the cause.
 */
public class ACFException extends Exception {

	private static final long serialVersionUID = 1L;
		
	protected String messageId = null;
	protected String[] parameters = null;
	
	/**
    * Initializes a new instance of the <tt>ACFException</tt> class.
    */
	public ACFException() {
        super();
    }
	
   /**
    * Initializes a new instance of the <tt>ACFException</tt> class with
    * a specified error message.
    * 
    * @param message The error message that explains the reason for the exception.
    */
    public ACFException(String message) {
        super(message);
    }

    /**
     * Initializes a new instance of the <tt>ACFException</tt> class with
     * a reference to the inner exception that is the cause of this exception.
     * 
     * @param   cause the cause, which is saved for later retrieval by the Throwable.getCause() method. 
     */
     public ACFException(Throwable cause) {
         super(cause);
     }    
    
     
     /**
      * Initializes a new instance of <tt>ACFException</tt> class with
      * a specified error message and a reference to the inner exception that is the cause of this exception.
      * 
      * @param message The error message that explains the reason for the exception.
      * @param   cause the cause, which is saved for later retrieval by the Throwable.getCause() method. 
      */		
    public ACFException(String message, Throwable cause) {
        super(message, cause);
    }
		
}
