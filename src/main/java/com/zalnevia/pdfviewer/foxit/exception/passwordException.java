/*
 * Checked exception for a wrong password, created with or without a detail message.
 */
package com.zalnevia.pdfviewer.foxit.exception;

public class passwordException extends Exception{


	private static final long serialVersionUID = 7677693059429599922L;

	//The password is incorrect.
	public passwordException(){};
	public passwordException(String message){
		super(message);
	};
}
