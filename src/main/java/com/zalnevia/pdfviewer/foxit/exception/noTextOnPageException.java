/*
 * Checked exception for a page with no text, created with or without a detail message.
 */
package com.zalnevia.pdfviewer.foxit.exception;

public class noTextOnPageException extends Exception {

	private static final long serialVersionUID = 8907582728504500920L;

	public noTextOnPageException() {
	}

	public noTextOnPageException(String message) {
		super(message);
	}
}
