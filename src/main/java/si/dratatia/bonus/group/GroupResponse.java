/*
 * Gson target for the groups reply: membership and ownership flags plus the member list drawn in
 * the table.
 */
package si.dratatia.bonus.group;

import si.dratatia.bonus.account.CheckCredentialsResponse;

public class GroupResponse extends CheckCredentialsResponse {
	public boolean IsGroupMember;
	public boolean IsGroupOwner;
	public MobileGroupMemberModel[] Members;
}
