package com.zalnevia.pdfviewer.foxit.exception;

/**
 * Checked exception, so callers must catch or declare failed searches.
 */
public class searchNotFoundException extends Exception{

	private static final long serialVersionUID = 4946885427679704403L;

	//The search string is not found.
	public searchNotFoundException(){};
	public searchNotFoundException(String message){
		super(message);
	};
}
