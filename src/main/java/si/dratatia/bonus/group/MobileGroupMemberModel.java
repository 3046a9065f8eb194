/*
 * One member in the groups reply; the owner flag selects the owner row layout and its label.
 */
package si.dratatia.bonus.group;

public class MobileGroupMemberModel {
	public boolean IsGroupOwner;
	public String MemberFullName;
}
