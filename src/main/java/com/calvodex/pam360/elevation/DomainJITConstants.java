/*
 * Holds the string constants used to build and read the JSON requests for domain just-in-time
 * group elevation. Each request puts one of the operation names under OPERATION_NAME and a nested
 * DATA object with the connection, account and group fields. The same request can run through the
 * native connector or be dispatched to a gateway. The remaining keys serve paging and search
 * values.
 */
package com.calvodex.pam360.elevation;

public class DomainJITConstants {
	
	/**
	 * Operation names for listing groups, adding or removing an account's group membership, and
	 * reading domain groups inside a machine's local group.
	 */
	public static final String FETCHUSERGROUP="group-listAllUserGroups";
	public static final String ADDUSERTOGROUPS="group-addUserToGroups";
	public static final String REMOVEUSERFROMGROUPS="group-removeUserFromGroups";
	public static final String FETCHDOMAINGROUPINLOCALGROUP="group-listDomainGroupsInWindowsLocalGroup";
	
	
	/**
	 * The escaped search text fills %s, so searching "adm" yields (name=*adm) and matches group
	 * names ending in "adm". A null search becomes "null".
	 */
	public static final String FETCHADGROUPCRITERIA="(&(objectClass=group)(name=*%s)(!(isDeleted=TRUE)))";
	
	/**
	 * Passed as the productName for member-machine group lookup and revoke-failure handling.
	 */
	public static final String PAM="PAM";
	public static final String ADMP ="ADMP";
	/**
	 * Prepended to the resource's DNS name to form the DNSNAME value.
	 */
	public static final String LDAP="LDAP://";
	public static final String OPERATION_NAME="operationName";
	public static final String DATA="data";
	public static final String DNSNAME="dnsName";
	public static final String USERNAME="userName";
	public static final String PASSWORD="password";
	public static final String CRITERIA="criteria";
	public static final String STARTRANGE="startRange";
	public static final String DOMAINNAME="domainName";
	public static final String RESOURCENAME="resourceName";
	public static final String ACCOUNTNAME="accountName";
	public static final String PRODUCTNAME="productName";
	public static final String GROUPCOUNT="groupCount";
	public static final String EXISTINGGROUP="existingGroup";
	public static final String GROUPS="groups";
	public static final String RESULT="result";
	public static final String STATUS="status";
	public static final String GROUPGUID="groupGUID";
	public static final String GROUPSSTATUS="groupsStatus";
	public static final String SUCCESS="SUCCESS";
	public static final String APPROXSIZE="approxSize";
	public static final String NAME="name";
	public static final String DISTINGUISHEDNAME="distinguishedName";
	public static final String GUID="guid";
	public static final String ORGANIZATIONUNIT="ou";
	public static final String DISTINGUISHEDNAME_DN="dn";
	public static final String ISEXIST="isExist";
	public static final String LASTPAGE="lastPage";
	public static final String FIRSTPAGE="firstPage";
	public static final String SEARCHVALUE="searchValue";
	public static final String SEARCHDISPLAY="searchDisplay";
	public static final String SEARCHBUTTON="searchButton";
	public static final String CLEARSEARCH="clearSearch";
	public static final String ADGROUPS="adgroups";
	public static final String PAGENUMBER ="pageNumber";
	public static final String PAGESUMMARY ="pageSummary";
	public static final String DISABLED ="disabled";
	/**
	 * Starting value for success and failure group names; an audit entry is written only when it
	 * is non-empty.
	 */
	public static final String EMPTYSTRING ="";
	public static final String STAR ="*";
	/**
	 * Takes first item, last item and total, for example "Showing 1 - 10 of 42".
	 */
	public static final String PAGECONTENTSUMMARY = "Showing %s - %s of %s";

}
