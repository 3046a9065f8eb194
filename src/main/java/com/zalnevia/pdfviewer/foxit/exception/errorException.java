/*
 * Checked exception for an unspecified error, created with or without a detail message.
 */
package com.zalnevia.pdfviewer.foxit.exception;

public class errorException extends Exception{

	private static final long serialVersionUID = 5254980548302558473L;

	//An unknown error has occurred.
	public errorException(){};
	public errorException(String message){
		super(message);
	};
}
