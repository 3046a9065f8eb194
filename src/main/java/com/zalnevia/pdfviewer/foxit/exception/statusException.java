package com.zalnevia.pdfviewer.foxit.exception;

/**
 * Checked exception, so callers must catch or declare wrong-state calls.
 */
public class statusException extends Exception{


	private static final long serialVersionUID = 4604677950781984397L;

	//The error is occurred within the current status of this instance.
	public statusException(){};
	public statusException(String message){
		super(message);
	};
}
