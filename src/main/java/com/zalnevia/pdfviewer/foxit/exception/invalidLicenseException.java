/*
 * Checked exception for a license that is not valid, created with or without a detail message.
 */
package com.zalnevia.pdfviewer.foxit.exception;

public class invalidLicenseException extends Exception{


	private static final long serialVersionUID = -3405776690109175868L;

	//Invalid License.
	public invalidLicenseException(){};
	public invalidLicenseException(String message){
		super(message);
	};
}
