/*
 * Unchecked exception for a failed command that can carry a numeric error code. Code 0 stands for
 * no code; the cause-taking constructors leave it at that default.
 */
package gaia.cu9.object.server.commands;

public class CommandException extends RuntimeException {

    private static final long serialVersionUID = -8819064939986071630L;
    private int errorCode;

    public CommandException() {
        this(0, null);
    }

    public CommandException(String message) {
        this(0, message);
    }

    public CommandException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public CommandException setErrorCode(int code) {
        this.errorCode = code;
    	return this;
    }

    public int getErrorCode() {
    	return this.errorCode;
    }

    public CommandException(Throwable cause) {
        super(cause);
    }

    public CommandException(String message, Throwable cause) {
        super(message, cause);
    }


    @Override
    public String toString() {
        // A nonzero code is put before the message: code 404 with message "not found" gives "404
        // not found", and code 0 gives just the message.
        return (this.errorCode != 0 ? this.errorCode + " " : "") + getMessage();
    }
    
}
