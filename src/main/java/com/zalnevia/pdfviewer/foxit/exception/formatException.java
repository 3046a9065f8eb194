/*
 * Checked exception for a document format error, created with or without a detail message.
 */
package com.zalnevia.pdfviewer.foxit.exception;

public class formatException extends Exception{


	private static final long serialVersionUID = -8233216374385182599L;

	//The document format is incorrect.
	public formatException(){};
	public formatException(String message){
		super(message);
	};
}
