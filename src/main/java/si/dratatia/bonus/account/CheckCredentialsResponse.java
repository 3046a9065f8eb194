/*
 * Holds the fields Gson fills from a credential-check JSON reply.
 */
package si.dratatia.bonus.account;

public class CheckCredentialsResponse {
	public boolean Success;
	public boolean IsValid;
	public String ErrorMessage;
}
