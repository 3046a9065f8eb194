/*
 * Checked exception for a page that has not been parsed, created with or without a detail message.
 */
package com.zalnevia.pdfviewer.foxit.exception;

public class unparsedPageException extends Exception {

	private static final long serialVersionUID = -8888918295071067995L;

	//The page is unparsed.
	public unparsedPageException(){}
	public unparsedPageException(String message){
		super(message);
	}
}
