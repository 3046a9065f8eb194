package com.zalnevia.pdfviewer.foxit.exception;

/**
 * Checked exception, so callers must catch or declare interrupted calls.
 */
public class toBeContinuedException extends Exception{


	private static final long serialVersionUID = -8239562433766138401L;

	//The function call has not been finished because of one of the callback functions set some flags.
	public toBeContinuedException(){};
	public toBeContinuedException(String message){
		super(message);
	};
}
