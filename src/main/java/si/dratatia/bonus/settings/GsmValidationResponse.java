/*
 * Validation payload: sent as the PIN request body, and received nested in SettingsSaveResponse
 * when a number still needs confirming.
 */
package si.dratatia.bonus.settings;

public class GsmValidationResponse {
	public String GsmValidationNumber;
	public boolean EnableGsm;
	public boolean EnableMMSCard;
	public String Pin;
}
