/*
 * Checked exception for a shortage of memory, created with or without a detail message.
 */
package com.zalnevia.pdfviewer.foxit.exception;

public class memoryException extends Exception{


	private static final long serialVersionUID = 9089324558358476427L;

	//The memory is not enough.
	public memoryException(){};
	public memoryException(String message){
		super(message);
	};
}
