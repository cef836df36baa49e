/*
 * Produces the user list shown when sharing one circuit: every user holding a role that implies a
 * PTA process role, with name, login, role, department, location, email and a localized access
 * label. The controller entry reads the circuit id, the caller's language and the selected filter
 * from the request and passes them to the static query builder. The builder assembles the joins, a
 * case column and the criteria. The filter name picks the join order and adds one extra condition:
 * NOACCESS drops users already listed in the circuit's share table, and SHAREDUSERS adds a match
 * on the access type. getFilterCriteria separately resolves a filter model's criteria from the
 * view context.
 */
package com.calvodex.pam360.client.controller;

import com.adventnet.client.components.filter.web.FilterAPI;
import com.adventnet.client.components.filter.web.FilterModel;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.client.controller.pmpcontroller.PMPEmberTableController;
import com.adventnet.passtrix.utils.I18NUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ZohoCircuitsShareController extends PMPEmberTableController
{
	private static final Logger LOGGER = Logger.getLogger(ZohoCircuitsShareController.class.getName());
	private static Hashtable<String,String> mspCriteriaDetails = new Hashtable<String,String>();
    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
	HttpServletRequest request = viewCtx.getRequest();
    SelectQuery query = null;
	String pamCircuitId = request.getParameter("PAMCIRCUITID");
	String userName = viewCtx.getRequest().getUserPrincipal().getName();
	// The language id is looked up for the signed-in user and later limits the role translation
	// join to that language, so each role gets one translated name.
	String langId = I18NUtil.getLanguageId(userName);
	String filterName = request.getParameter("SELFILTER");
        query = getCircuitToUserSharedFilterTableViewSQLQuery(filterName,Long.parseLong(pamCircuitId),langId);
         return query;
    }
	/**
	 * Resolves the criteria of the view's filter model, or returns null when no model is found.
	 */
	public static  Criteria getFilterCriteria(ViewContext viewCtx) throws Exception{
		Criteria filterCriteria= null;
		FilterModel fModel=(FilterModel) viewCtx.getTransientState("FILTERMODEL");
		// Optional.orElse evaluates its argument eagerly, so FilterAPI.getFilterModel is called
		// even when a model was already stored in the transient state; the stored model still wins
		// when it is non-null.
		fModel = Optional.ofNullable(fModel).orElse(FilterAPI.getFilterModel(viewCtx));
		if(fModel != null){
			filterCriteria=FilterAPI.getFilterCriteria(fModel);
		}

		return filterCriteria;
	}
	/**
	 * Builds the share-view query for one circuit; a null filter name is treated as ALLUSERS. If
	 * any step throws, it logs the exception and returns null.
	 */
	public static  SelectQuery getCircuitToUserSharedFilterTableViewSQLQuery(String filterName,Long pamCircuitId,String languageId) {
		if(filterName == null){
			filterName = "ALLUSERS";
		}
        try {
		    // Every join is declared from AaaUser, but each join criteria names the tables
		    // actually being linked, for example AaaAccount to AaaLogin by LOGIN_ID and AaaRole to
		    // AaaImpliedRole by ROLE_ID.
		    SelectQuery query0 = new SelectQueryImpl(new Table("AaaUser","AaaUser"));
            Column userId = Column.getColumn("AaaUser", "USER_ID");Column userId1 = Column.getColumn("AaaLogin", "USER_ID");Criteria crit0 = new Criteria(userId, userId1,0);Join join0 = new Join(new Table("AaaUser","AaaUser"), new Table("AaaLogin","AaaLogin"),crit0,2);query0.addJoin(join0);
            Column userId2 = Column.getColumn("AaaUser", "USER_ID");Column userid  = Column.getColumn("Ptrx_UserDetails", "USERID");Criteria crit1 = new Criteria(userId2, userid,0);Join join1 = new Join(new Table("AaaUser","AaaUser"), new Table("Ptrx_UserDetails","Ptrx_UserDetails"),crit1,2);query0.addJoin(join1);
            Column loginId = Column.getColumn("AaaAccount", "LOGIN_ID");Column loginId1 = Column.getColumn("AaaLogin", "LOGIN_ID");Criteria crit2 = new Criteria(loginId, loginId1,0);Join join2 = new Join(new Table("AaaUser","AaaUser"), new Table("AaaAccount","AaaAccount"),crit2,2);query0.addJoin(join2);
            Column accountId = Column.getColumn("AaaAccount", "ACCOUNT_ID");Column accountId1 = Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID");Criteria crit3 = new Criteria(accountId, accountId1,0);Join join3 = new Join(new Table("AaaUser","AaaUser"), new Table("AaaAuthorizedRole","AaaAuthorizedRole"),crit3,2);query0.addJoin(join3);
            Column roleId = Column.getColumn("AaaAuthorizedRole", "ROLE_ID");Column roleId1 = Column.getColumn("AaaRole", "ROLE_ID");Criteria crit4 = new Criteria(roleId, roleId1,0);Join join4 = new Join(new Table("AaaUser","AaaUser"), new Table("AaaRole","AaaRole"),crit4,2);query0.addJoin(join4);
            Column roleId2 = Column.getColumn("AaaImpliedRole", "ROLE_ID");Criteria impliedRoleJoinCriteria = new Criteria(roleId, roleId2,0);Join impliedRoleJoin = new Join(new Table("AaaUser","AaaUser"), new Table("AaaImpliedRole","AaaImpliedRole"),impliedRoleJoinCriteria,2);query0.addJoin(impliedRoleJoin);
            // Role names are matched to BASELANGUAGE and later narrowed by LANGUAGEID, which turns
            // the raw role name into ROLEDISPLAYNAME in the caller's language.
            Column name = Column.getColumn("AaaRole", "NAME");Column baselanguage = Column.getColumn("Ptrx_LanguageMapping", "BASELANGUAGE");Criteria crit5 = new Criteria(name, baselanguage,0);Join join5 = new Join(new Table("AaaUser","AaaUser"), new Table("Ptrx_LanguageMapping","Ptrx_LanguageMapping"),crit5,2);query0.addJoin(join5);
            Column userId3 = Column.getColumn("AaaUser", "USER_ID");Column userId4 = Column.getColumn("AaaUserContactInfo", "USER_ID");Criteria crit6 = new Criteria(userId3, userId4,0);Join join6 = new Join(new Table("AaaUser","AaaUser"), new Table("AaaUserContactInfo","AaaUserContactInfo"),crit6,2);query0.addJoin(join6);
            Column contactinfoId = Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID");Column contactinfoId1 = Column.getColumn("AaaContactInfo", "CONTACTINFO_ID");Criteria crit7 = new Criteria(contactinfoId, contactinfoId1,0);Join join7 = new Join(new Table("AaaUser","AaaUser"), new Table("AaaContactInfo","AaaContactInfo"),crit7,2);query0.addJoin(join7);
            // The owner join links users to circuits by OWNERID alone. The share join below
            // matches both SHAREDTO and the given circuit id, so share rows are limited to this
            // circuit.
            Column userId5 = Column.getColumn("AaaUser", "USER_ID");Column ownerId = Column.getColumn("PAM_ZohoCircuits", "OWNERID");Criteria crit8 = new Criteria(userId5, ownerId,0);Join join8 = new Join(new Table("AaaUser","AaaUser"), new Table("PAM_ZohoCircuits","PAM_ZohoCircuits"),crit8,1);
            Column shareduserid  =Column.getColumn("PAM_CircuitUserShare", "SHAREDTO");Column userId6 = Column.getColumn("AaaUser", "USER_ID");Criteria crit9 = new Criteria(shareduserid, userId6,0);
            Column pamCircuitUserShareColumn = Column.getColumn("PAM_CircuitUserShare", "PAMCIRCUITID");Criteria crit10 = new Criteria(pamCircuitUserShareColumn, pamCircuitId,0);Join join9 = new Join(new Table("AaaUser","AaaUser"), new Table("PAM_CircuitUserShare","PAM_CircuitUserShare"),crit9.and(crit10),1);

            // Both branches add the same two joins and differ only in order. NOACCESS and ALLUSERS
            // add the owner join first, and every other filter name adds the share join first.
            if("NOACCESS".equals(filterName) || "ALLUSERS".equals(filterName)) {
                query0.addJoin(join8);
                query0.addJoin(join9);
            } else {
                query0.addJoin(join9);
                query0.addJoin(join8);
            }
  	        // Distinct is needed because the implied-role join gives one row per implied role, and
  	        // those columns are not selected. Rows that still differ, such as a user with two
  	        // authorized roles, remain separate.
  	        query0.setDistinct(true);
            Column firstName = Column.getColumn("AaaUser", "FIRST_NAME","FIRST_NAME");query0.addSelectColumn(firstName);
            Column middleName = Column.getColumn("AaaUser", "MIDDLE_NAME","MIDDLE_NAME");query0.addSelectColumn(middleName);
            Column lastName = Column.getColumn("AaaUser", "LAST_NAME","LAST_NAME");query0.addSelectColumn(lastName);
            Column description = Column.getColumn("AaaUser", "DESCRIPTION","DESCRIPTION");query0.addSelectColumn(description);
            Column userId8 = Column.getColumn("AaaLogin", "USER_ID","USER_ID");query0.addSelectColumn(userId8);
            Column name1 = Column.getColumn("AaaLogin", "NAME","LOGINNAME");query0.addSelectColumn(name1);
            Column name2 = Column.getColumn("AaaRole", "NAME","ROLENAME");query0.addSelectColumn(name2);
            Column col0 = Column.getColumn("Ptrx_LanguageMapping", "TRANSLATEDLANGUAGE","ROLEDISPLAYNAME");query0.addSelectColumn(col0);
            Column domainname = Column.getColumn("AaaLogin", "DOMAINNAME","DOMAINNAME");query0.addSelectColumn(domainname);
            Column accessTypeColumn = Column.getColumn("PAM_CircuitUserShare", "ACCESSTYPE");
            Criteria sharedCriteria = new Criteria(accessTypeColumn, "shared", 0);
            // The ACCESSTYPE column shows the localized shared label when the share row matches
            // sharedCriteria, and the no-access label otherwise, including when the user has no
            // share row for this circuit.
            CaseExpression accessTypeExpression = new CaseExpression("ACCESSTYPE");
            accessTypeExpression.addWhen(sharedCriteria, I18NUserUtil.getMsg("java.admin.users.Shared_To_User.column.value", new Object[0]));
            accessTypeExpression.elseVal(I18NUserUtil.getMsg("jsp.admin.users.ResourceUsersShareView.No_Access", new Object[0]));
            query0.addSelectColumn(accessTypeExpression);
            Column dept = Column.getColumn("Ptrx_UserDetails", "DEPT","DEPT");query0.addSelectColumn(dept);
            Column location = Column.getColumn("Ptrx_UserDetails", "LOCATION","LOCATION");query0.addSelectColumn(location);
            Column emailid = Column.getColumn("AaaContactInfo", "EMAILID","EMAILID");query0.addSelectColumn(emailid);
		    // Exclude the circuit owner
		    Column userId9 = Column.getColumn("AaaUser", "USER_ID");
	        SelectQuery query1 = new SelectQueryImpl(new Table("PAM_ZohoCircuits","PAM_ZohoCircuits"));
	        Column userid2  = Column.getColumn("PAM_ZohoCircuits", "OWNERID");
	        query1.addSelectColumn(userid2);
	        Column resourceid2 = Column.getColumn("PAM_ZohoCircuits", "PAMCIRCUITID");Criteria crit14 = new Criteria(resourceid2, pamCircuitId,0);
	        query1.setCriteria(crit14);
		    // The subquery returns the OWNERID of this circuit, and the criteria against it drops
		    // that user from the list, so the owner never appears as a share candidate.
		    DerivedColumn column = new DerivedColumn("DerivedColAlias",query1);
					 Criteria resultCriteria = new Criteria(userId9, column,9);
		     Column languageid = Column.getColumn("Ptrx_LanguageMapping", "LANGUAGEID");Criteria crit15 = new Criteria(languageid, languageId,0);
					 resultCriteria =resultCriteria.and(crit15);
		            // Only users whose roles imply a PTA process role
		            SelectQuery impliedRoleSubQuery =  new SelectQueryImpl(Table.getTable("AaaRole"));
					 impliedRoleSubQuery.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));
					 Criteria ptaRoleCriteria =new Criteria(Column.getColumn("AaaRole", "NAME"),"ManagePTAProcess", 0);
					 ptaRoleCriteria = ptaRoleCriteria.or(new Criteria(Column.getColumn("AaaRole", "NAME"),"ExecutePTAProcess", 0));
					 impliedRoleSubQuery.setCriteria(ptaRoleCriteria);
					 DerivedColumn column1 = new DerivedColumn("ptaRoleDerivedColumn",impliedRoleSubQuery);
					 Criteria impliedRoleCriteria = new Criteria(Column.getColumn("AaaImpliedRole", "IMPLIEDROLE_ID"),column1,8);
					 resultCriteria =resultCriteria.and(impliedRoleCriteria);
					 // For NOACCESS, a second subquery lists every SHAREDTO for this circuit, and
					 // users found there are excluded, leaving only users with no share row.
					 if("NOACCESS".equals(filterName)){
					   Column userId10 = Column.getColumn("AaaUser", "USER_ID");
                                           SelectQuery query2 = new SelectQueryImpl(new Table("PAM_CircuitUserShare","PAM_CircuitUserShare"));
                                           Column shareduserid2  = Column.getColumn("PAM_CircuitUserShare", "SHAREDTO");
                                           query2.addSelectColumn(shareduserid2);
                                           Column resourceid3 = Column.getColumn("PAM_CircuitUserShare", "PAMCIRCUITID");Criteria crit17 = new Criteria(resourceid3, pamCircuitId,0);
                                           query2.setCriteria(crit17);
                                           DerivedColumn column2 = new DerivedColumn("DerivedColAlias",query2);
					   Criteria crit16 = new Criteria(userId10, column2,9);
					   resultCriteria =resultCriteria.and(crit16);
					 }
					 else if("SHAREDUSERS".equals(filterName)){
					 	// SHAREDUSERS compares ACCESSTYPE with "shared". Users without a share row
					 	// have a null access type, which never matches in SQL, so they drop out.
					 	Column accesstype1 = Column.getColumn("PAM_CircuitUserShare", "ACCESSTYPE");Criteria crit18 = new Criteria(accesstype1, "shared",2);
					 	resultCriteria =resultCriteria.and(crit18);
					 }
		     // Any other filter name, ALLUSERS included, gets only the owner, language and
		     // implied-role conditions.
		     query0.setCriteria(resultCriteria);
		// Rows are ordered by the LOGINNAME column alone.
		List<SortColumn> orderbyList0 = new ArrayList<SortColumn>();SortColumn sc0 = new SortColumn(name1, true, false, null);orderbyList0.add(sc0);query0.addSortColumns(orderbyList0);
            RelationalAPI.getInstance().getSelectSQL(query0);
        return query0;
        } catch(Exception exception) {
            LOGGER.log(Level.SEVERE, "Exception occurred at getCircuitToUserSharedFilterTableViewSQLQuery(): ",exception);
            return null;
        }
 	}
}
