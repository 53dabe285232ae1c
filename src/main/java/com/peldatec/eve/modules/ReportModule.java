/*
 * Serves report requests from clients as event handlers. Each handler builds a response from the
 * request, reads typed values from it by key, hands the work to reportLogic and puts the result
 * back under a key. Lookups that return a single report first fetch the current user's default
 * parameters so the loaded report is filled with them. Handlers that change stored data are marked
 * Transactional. Every handler relies on reportLogic, which is assigned only by the one-argument
 * constructor.
 */
package com.peldatec.eve.modules;

import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.event.MesgConst;
import com.peldatec.eve.modules.logic.extra.LogicReport;
import com.peldatec.util.KeyConst;
import com.dortevia.fbdata.misc.Module;
import com.dortevia.fbdata.reports.Report;
import com.dortevia.fbdata.reports.ReportTree;
import com.dortevia.sdk.constants.ActiveConst;
import com.dortevia.util.annotation.ClientCalled;
import com.dortevia.util.annotation.Transactional;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportModule extends EVEModule {
	/**
	 * Returned by getModuleName; each METHOD_ constant below holds the exact name of one of the
	 * handler methods in this class.
	 */
	public static final String MODULE_NAME = "Reports";
	public static final String ACCESS_COMPANY_EDIT = "Reports-CompanyEdit";
	public static final String METHOD_SAVE_REPORT = "saveReport";
	public static final String METHOD_FIND_DUPLICATE_REPORT = "findDuplicateReport";
	public static final String METHOD_SAVE_REPORT_TREE = "saveReportTree";
	public static final String METHOD_GET_SEARCH_LIST = "getReportSearchList";
	public static final String METHOD_GET_REPORT = "getReport";
	public static final String METHOD_GET_REPORT_BY_MODULE = "getReportByModule";
	public static final String METHOD_GET_JASPER_PRINT = "getJasperPrint";
	public static final String METHOD_GET_MODULE_LIST = "getModuleList";
	public static final String METHOD_SAVE_REPORT_PARAMETERS = "saveReportParameters";
	public static final String METHOD_DELETE_REPORT_PARAMETERS = "deleteReportParameters";
	public static final String METHOD_GET_MODULE_REPORTS = "getModuleReports";
	public static final String METHOD_SET_USER_DEFAULT_PARAMETERS = "setUserDefaultParameters";
	public static final String METHOD_GET_USER_DEFAULT_PARAMETERS = "getUserDefaultParameters";
	public static final String METHOD_SAVE_MODULE_DEFAULT_REPORTS = "saveModuleDefaultReports";
	public static final String METHOD_COPY_REPORT_TREE = "copyReportTree";
	public static final String METHOD_DELETE = "deleteReportObject";
	/**
	 * getAccessList returns this array itself, so callers all share this one instance.
	 */
	public static String[] ACCESS_KEY_LIST = {ACCESS_COMPANY_EDIT};

	/**
	 * Does all report work; the handlers only unpack requests and pack responses around calls to
	 * it.
	 */
	private LogicReport reportLogic;

	static{
		sysPropertyNames.put("AlwaysShowParamDialog", "AlwaysShowParamDialog");
	}

	public ReportModule(){ }

	public ReportModule(LogicReport reportLogic){
		this.reportLogic = reportLogic;
	}

	public String getModuleName(){
		return MODULE_NAME;
	}

	public String[] getAccessList(){
		return ACCESS_KEY_LIST;
	}

	/**
	 * No report-specific setup; only the parent's initialisation runs.
	 */
	public void onInit(){
		super.onInit();
	}



	/**
	 * Replaces the inherited eveTransactionManager.
	 */
	protected void setEVETransactionManager(EVETransactionManager eveTm){
		this.eveTransactionManager = eveTm;
	}

	/********** Methods for EVE Handlers **********/

	@ClientCalled
	public EVEvent getReport(EVEvent request){
		EVEvent response = EVEventUtil.createResponse(request, MesgConst.MESG_RESPONSE);

		// The report ID arrives under the generic RecordID key, not a report-specific one.
		int reportID = request.getInt(KeyConst.RecordID);
		// Fetched before the lookup so the returned report has the user's saved parameter values
		// applied.
		Map<String,String> userDefaultParameters = reportLogic.getUserDefaultParameters();
		Report report = reportLogic.getReport(reportID, userDefaultParameters);

		response.addObject(KeyConst.REPORT, report);

		return response;
	}

	@ClientCalled
	public EVEvent getReportByModule(EVEvent request){
		EVEvent response = EVEventUtil.createResponse(request, MesgConst.MESG_RESPONSE);

		// Looks a report up by module name rather than by ID, with the same user defaults applied.
		String module = request.getString(KeyConst.MODULE_NAME);
		Map<String,String> userDefaultParameters = reportLogic.getUserDefaultParameters();
		Report report = reportLogic.getReportByModule(module, userDefaultParameters);

		response.addObject(KeyConst.REPORT, report);

		return response;
	}

	@ClientCalled
	@Transactional
	public EVEvent saveReport(EVEvent request){
		EVEvent response = EVEventUtil.createResponse(request, MesgConst.MESG_RESPONSE);

		Report report = (Report) request.getObject(KeyConst.REPORT);
		// The file name and the list of file byte arrays are passed to saveReport unchanged, next
		// to the report itself.
		String fileName = request.getString(KeyConst.REPORT_NAME);
		List<byte[]> fileBytes = request.getList(KeyConst.REPORT_FILE, byte[].class);
		// The request's report is replaced by what saveReport returns, and that returned object is
		// what the client gets back.
		report = reportLogic.saveReport(report, fileName, fileBytes);

		response.addObject(KeyConst.REPORT, report);

		return response;
	}

	@ClientCalled
	public EVEvent findDuplicateReport(EVEvent request){
		EVEvent response = EVEventUtil.createResponse(request, MesgConst.MESG_RESPONSE);

		Report report = (Report) request.getObject(KeyConst.REPORT);
		report = reportLogic.findDuplicateReport(report);

		response.addObject(KeyConst.REPORT, report);

		return response;
	}

	@ClientCalled
	@Transactional
	public EVEvent saveReportTree(EVEvent request){
		EVEvent response = EVEventUtil.createResponse(request, MesgConst.MESG_RESPONSE);

		// The tree goes back to the client as saveReportTree returns it, under the key it arrived
		// with.
		ReportTree reportTree = (ReportTree) request.getObject(KeyConst.REPORT_TREE);
		reportTree = reportLogic.saveReportTree(reportTree);

		response.addObject(KeyConst.REPORT_TREE, reportTree);

		return response;
	}

	@ClientCalled
	public EVEvent getReportSearchList(EVEvent request){
		EVEvent response = EVEventUtil.createResponse(request, MesgConst.MESG_RESPONSE);

		String description = request.getString(KeyConst.DESCRIPTION);
		String name = request.getString(KeyConst.NAME);
		ActiveConst active = (ActiveConst) request.getObject(KeyConst.ACTIVE_FLAG);
		// A flag read from the request and passed to the search, which decides what to do with
		// required parameters.
		boolean removeRequired = request.getBoolean(KeyConst.REMOVE_REQUIRED_PARAMETERS);
		// One reply carries two lists: the reports that match the name, description and active
		// filter, and the full report tree list.
		response.addList(KeyConst.REPORT_LIST, reportLogic.getReportSearchList(name, description, active, removeRequired));
		// The tree list is built for the calling user through getUserID, whatever filters were
		// sent.
		response.addList(KeyConst.REPORT_TREE_LIST, reportLogic.getReportTreeListFull(getUserID()));

		return response;
	}

	@ClientCalled
	public EVEvent getJasperPrint(EVEvent request){
		EVEvent response = EVEventUtil.createResponse(request, MesgConst.MESG_RESPONSE);

		Report report = (Report) request.getObject(KeyConst.REPORT);
		// The cast is to HashMap, so a parameter map of any other Map type fails here with a
		// ClassCastException.
		@SuppressWarnings("unchecked")
		Map<String,Object> reportParameters = (HashMap<String,Object>)request.getObject(KeyConst.REPORT_PARAMETERS);

		// The filled report goes back under the REPORT key, and this module is passed along to
		// getJasperPrint.
		response.addObject(KeyConst.REPORT, reportLogic.getJasperPrint(report, reportParameters, this));

		return response;
	}

	@ClientCalled
	public EVEvent getModuleList(EVEvent request){
		EVEvent response = EVEventUtil.createResponse(request, MesgConst.MESG_RESPONSE);

		Boolean onlyModules = request.getBoolean(KeyConst.MODULE_ONLY);
		// The Boolean is passed straight through to choose which modules are listed.
		response.addList(KeyConst.MODULE_LIST, reportLogic.getModuleList(onlyModules));

		return response;
	}

	@ClientCalled
	@Transactional
	public EVEvent saveReportParameters(EVEvent request){
		EVEvent response = EVEventUtil.createResponse(request, MesgConst.MESG_RESPONSE);

		Report report = (Report) request.getObject(KeyConst.REPORT);
		// Only the report's parameter list is saved; the report's own fields in the request are
		// not.
		reportLogic.saveParameters(report.getParameters());

		//We refresh the report in the view so the entire report updates
		response.addObject(KeyConst.REPORT, reportLogic.getReport(report.getId()));

		return response;
	}

	@ClientCalled
	public EVEvent getModuleReports(EVEvent request){
		EVEvent response = EVEventUtil.createResponse(request, MesgConst.MESG_RESPONSE);

		String moduleName = request.getString(KeyConst.NAME);
		response.addList(KeyConst.REPORT_LIST, reportLogic.getModuleReports(moduleName));

		return response;
	}

	@ClientCalled
	@Transactional
	public EVEvent deleteReportParameters(EVEvent request){
		EVEvent response = EVEventUtil.createResponse(request, MesgConst.MESG_RESPONSE);
		Report report = (Report) request.getObject(KeyConst.REPORT);

		// Gets the whole report, not only its parameters; the reply below reloads it by ID in the
		// same way as saveReportParameters.
		reportLogic.deleteParameters(report);

		//We refresh the report in the view so the entire report updates
		response.addObject(KeyConst.REPORT, reportLogic.getReport(report.getId()));

		return response;
	}

	@ClientCalled
	@Transactional
	public EVEvent setUserDefaultParameters(EVEvent request){
		EVEvent response = EVEventUtil.createResponse(request, MesgConst.MESG_RESPONSE);

		// The response is empty; the client learns of success only by getting a reply.
		Map<String,String> params = request.getMap(KeyConst.REPORT_USER_DEFAULT_PARAMS, String.class, String.class);
		reportLogic.setUserDefaultParameters(params);

		return response;
	}

	@ClientCalled
	public EVEvent getUserDefaultParameters(EVEvent request){
		EVEvent response = EVEventUtil.createResponse(request, MesgConst.MESG_RESPONSE);

		Map<String,String> userDefaultParameters = reportLogic.getUserDefaultParameters();
		// Returns the same map the lookup handlers apply when they load reports.
		response.addMap(KeyConst.REPORT_USER_DEFAULT_PARAMS, userDefaultParameters);

		return response;
	}

	@ClientCalled
	@Transactional
	public EVEvent saveModuleDefaultReports(EVEvent request){
		EVEvent response = EVEventUtil.createResponse(request, MesgConst.MESG_RESPONSE);

		List<Module> moduleList = request.getList(KeyConst.MODULE_LIST, Module.class);
		// Each Module in the list is passed in as sent; the response carries nothing back.
		reportLogic.saveModuleDefaultReports(moduleList);

		return response;
	}

	@ClientCalled
	@Transactional
	public EVEvent copyReportTree(EVEvent request){
		EVEvent response = EVEventUtil.createResponse(request, MesgConst.MESG_RESPONSE);

		ReportTree reportTree = (ReportTree)request.getObject(KeyConst.REPORT_TREE);
		// RecordID names the source tree to copy, while reportTree is the target handed to
		// copyTree.
		Integer oldTreeID = request.getInt(KeyConst.RecordID);
		reportLogic.copyTree(oldTreeID, reportTree);

		// The response returns the reportTree object that was passed to copyTree, not a copy
		// loaded again afterwards.
		response.addObject(KeyConst.REPORT_TREE, reportTree);
		return response;
	}

	@ClientCalled
	@Transactional
	public EVEvent deleteReportObject(EVEvent request){
		EVEvent response = EVEventUtil.createResponse(request, MesgConst.MESG_RESPONSE);
		ReportTree reportTree = (ReportTree)request.getObject(KeyConst.REPORT_TREE);
		Report report = (Report)request.getObject(KeyConst.REPORT);

		// A tree in the request takes precedence, and any report sent with it is ignored;
		// deleteReport is called only when no tree is present, even if report is null.
		if(reportTree != null){
			reportLogic.deleteReportTree(reportTree, false);
		}else{
			reportLogic.deleteReport(report);
		}

		return response;
	}
}
