/*
 * Reply model that lists members with id and full name, on top of the credential-check fields it
 * inherits.
 */
package si.dratatia.bonus.group;

import si.dratatia.bonus.account.CheckCredentialsResponse;

public class GroupMembersResponse extends CheckCredentialsResponse {
	public MobileGroupExtendedMemberModel[] Members;
}
