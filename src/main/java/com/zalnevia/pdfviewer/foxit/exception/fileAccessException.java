package com.zalnevia.pdfviewer.foxit.exception;

/**
 * Checked exception, so callers must catch or declare file access failures.
 */
public class fileAccessException extends Exception {

	private static final long serialVersionUID = -5277884499218555829L;

	//An error has occurred while accessing the file.
	public fileAccessException(){}
	public fileAccessException(String message){
		super(message);
	}
}
