/*
 * Member entry with an id and a full name, used as the element type of GroupMembersResponse.
 */
package si.dratatia.bonus.group;

public class MobileGroupExtendedMemberModel {
	public String MemberId;
	public String MemberFullName;
}
