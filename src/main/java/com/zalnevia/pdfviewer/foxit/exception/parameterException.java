package com.zalnevia.pdfviewer.foxit.exception;

/**
 * Checked exception, so callers must catch or declare invalid arguments.
 */
public class parameterException extends Exception{


	private static final long serialVersionUID = -5078779351560862303L;

	//One or more parameters passed to the function are not valid
	public parameterException(){};
	public parameterException(String message){
		super(message);
	};
}
