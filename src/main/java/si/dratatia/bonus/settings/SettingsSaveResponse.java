/*
 * Settings reply with an optional pending phone validation, which makes SettingsFragment open
 * GsmValidationActivity.
 */
package si.dratatia.bonus.settings;

public class SettingsSaveResponse extends SettingsResponse {
	public boolean GsmValidationRequired;
	public GsmValidationResponse GsmValidation;
}
