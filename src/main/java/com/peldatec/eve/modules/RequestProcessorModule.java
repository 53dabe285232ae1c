/*
 * Takes an XML request document and an output stream carried in an event, runs each child of the
 * document's FbiMsgsRq element and writes the combined reply to the stream. doRequest unpacks the
 * event, processRequests walks the elements in order and adds each result to one shared Response,
 * and sendMsgCode writes it with a length prefix. GetNextNumberRq and OpenModuleRq are answered in
 * this class; any other element name goes to a handler from SapiFactory together with the shared
 * sapiManager. onInit must run before requests, because it creates sapiManager and ends the
 * process if that fails.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.tables.integratedapp.IntegratedAppManager;
import com.peldatec.common.tables.integratedappstatus.IntegratedAppStatusManager;
import com.peldatec.common.tables.sysuser.SysUserManager;
import com.peldatec.common.tables.sysuser.SysUserRecord;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.modules.logicImpl.setup.LogicSysPropertiesImpl;
import com.peldatec.util.FbiMsgUtil;
import com.dortevia.msg.MessageException;
import com.dortevia.msg.MessageFactory;
import com.dortevia.msg.Response;
import com.dortevia.msg.Ticket;
import com.dortevia.msg.request.GetNextNumberRequest;
import com.dortevia.msg.response.GetNextNumberResponse;
import com.dortevia.msg.response.OpenModuleResponse;
import com.dortevia.sapi.SapiException;
import com.dortevia.sapi.SapiFactory;
import com.dortevia.sapi.SapiManager;
import com.dortevia.sapi.handler.Handler;

import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class RequestProcessorModule extends EVEModule {

    private Log log = LogFactory.getLog(getClass());
    
    /**
     * Created in onInit and shared by every handler call; processRequests rolls it back when any
     * element throws.
     */
    private SapiManager sapiManager = null;
	public static final String MODULE_NAME 		  	   = "RequestProcessor";
    public static final String METHOD_DO_REQUEST        = "doRequest";

    
    public static final String KEY_REQUEST 			  = "Request";
    public static final String KEY_RESPONSE 		  = "Response";
    
    /**
     * Both managers are obtained from the module's database manager in onInit.
     */
    IntegratedAppManager integratedAppManager = null;

    IntegratedAppStatusManager integratedAppStatusManager = null;

	public String getModuleName() {
		return MODULE_NAME;
	}
	
	/**
	 * An empty access list, so this module declares no access keys.
	 */
	public String[] getAccessList() {
		return new String[]{
		};
	}

    public void onInit()
    {
        log.debug("In RequestProcessorModule:onInit()");

    	integratedAppManager = IntegratedAppManager.getInstance( getDBManager() );
		integratedAppStatusManager = IntegratedAppStatusManager.getInstance( getDBManager() );
    	
    	try {
    		// Passes this module to the factory; on failure the error is logged as fatal and
    		// System.exit stops the whole JVM.
    		sapiManager = SapiFactory.createSapiCreator(this);
        } catch (SapiException e) {
        	log.fatal(e.getMessage());
        	System.exit(-1);
        }    	
    }

    protected String[] getHandlerNames()
    {
        // doRequest is the only handler name this module registers.
        return new String[] {METHOD_DO_REQUEST};
    }

    public EVEvent doRequest( EVEvent eveRequest )
    {
        System.out.println("******************************************************************************");
        System.out.println("doRequest Method was Reached!");
        System.out.println("******************************************************************************");
        com.dortevia.msg.Response response = MessageFactory.createResponse();
        // The overall status starts at 1000, and processRequests replaces it only in its catch
        // block.
        response.setStatusCode( 1000 );
        try
        {
        	// The parsed document and the reply stream travel in the event as objects, not as
        	// fields that can be serialized.
        	Document doc =  (Document) eveRequest.getOddObject("Document");
        	DataOutputStream out = (DataOutputStream) eveRequest.getOddObject("DataOutputStream");
        	String ticket = eveRequest.getString("Ticket");
        	
        	
        	SysUserManager sUserMan = SysUserManager.getInstance( getDBManager() );
        	// The user record is looked up by username only so that its ID can go on the returned
        	// ticket.
        	SysUserRecord sRec = sUserMan.findByUsername( eveRequest.getString("username") );
        	
        	response = RequestProcessorModule.this.processRequests(response, doc, eveRequest);
        	
        	Ticket xTicket = MessageFactory.createTicket();
        	// The ticket key is echoed from the request and tied to the user ID from the database
        	// lookup.
        	xTicket.setKey(ticket);
        	xTicket.setUserID( sRec.getID() );
        	
        	response.setConnectionTicket(xTicket);
    		// The reply is written to the stream here; an IOException or SQLException on the way
    		// is logged and nothing is sent.
    		sendMsgCode(out, response);
        } catch ( IOException e ) {
            log.error( e.getMessage(), e );
    		e.printStackTrace();
        } catch ( SQLException e1 ) {
            log.error( e1.getMessage(), e1 );
            e1.printStackTrace();
        }

        // The reply travels over the stream, so every path that completes returns null.
        return null;
    }

    public Response processRequests(Response response, Document doc, EVEvent eveRequest)
    {
        log.debug("Inside RequestProcessorModule.doRequest(EVEvent eveRequest)");
        log.debug("Getting the request");
        Handler handler = null;
    	XMLOutputter out = new XMLOutputter();
        Element current = null;
        assert( doc != null );
        Element rootElement = doc.getRootElement();
        Element msgsRq = rootElement.getChild( "FbiMsgsRq" );
        List list = msgsRq.getChildren();
        try
        {
	        // Elements run in document order and each adds its own part to the same response, so
	        // the order of replies follows the order of requests.
	        for( Iterator iter = list.iterator(); iter.hasNext(); )
	        {	                
	            current = ( Element )iter.next();
	                
	            log.debug("The current element is: " + current.getName());
	            // Each element is turned back into an XML string, because the handlers and
	            // GetNextNumberRequest parse text rather than jdom Elements.
	            String requestSegment = out.outputString( current );
	            if ( current.getName().equals("GetNextNumberRq") )
	            {
	            	getNextNumber(requestSegment, response);
	            }
	            else if ( current.getName().equals("OpenModuleRq"))
	            {
					response = broadcast(response);	                
	            }
	            else
	            {
	                handler = SapiFactory.createHandler( current.getName() );	
	                // The user ID comes from the event's UserID key, not from the record doRequest
	                // looked up.
	                handler.execute(requestSegment, sapiManager, eveRequest.getInt("UserID"), response);
	            }
	        }
        } catch ( Throwable e ) {
			e.printStackTrace();
			response.setStatusCode( 1012 );
			response.setStatusMessage("Unknown error: " + e.getMessage());
            sapiManager.rollback();
        } 
        return response;
    }

	private Response broadcast( Response response ) {
		// An OpenModuleRq gets only an empty OpenModuleResponse with its status set; nothing else
		// is done.
		OpenModuleResponse bRs = response.appendOpenModuleResponse();
		bRs.setStatusCode( 1000 );
		return response;
	}

	/**
	 * Maps the request type to a system property name and puts that property's value from
	 * getIncProperty on the reply; for example type "SO" reads "Auto SO Number". An unknown type
	 * gives a MessageException 4008, which is caught here, so only this sub-response carries the
	 * error and later elements still run. A null type throws NullPointerException, which
	 * processRequests' catch handles instead.
	 */
	private Response getNextNumber(String request, Response response) {
		GetNextNumberResponse getRs = response.appendGetNextNumberResponse();
		try {
			GetNextNumberRequest getRq = MessageFactory.createGetNextNumberRequest(request);
			String number = null;
			String type = getRq.getType();
			
			if( type.equals("PO") ) {
				number = LogicSysPropertiesImpl.getIncProperty(this, "Auto PO Number");
			} else if ( type.equals("SO") ) {
				number = LogicSysPropertiesImpl.getIncProperty(this, "Auto SO Number");
			} else if ( type.equals("MO") ) {
				number = LogicSysPropertiesImpl.getIncProperty(this, "AutoMONumber");
			} else if ( type.equals("TO") ) {
				number = LogicSysPropertiesImpl.getIncProperty(this, "AutoTONumber");
			} else if ( type.equals("RMA") ) {
				number = LogicSysPropertiesImpl.getIncProperty(this, "Auto RMA Number");
			} else {
				throw new MessageException( 4008, 
						FbiMsgUtil.formatMessage(4008, type ) );
			}
			
			getRs.setNumber(number);
			
		} catch ( MessageException e ) {
			log.error(e.getMessage(), e);
			getRs.setStatusCode( e.getStatusCode() );
			getRs.setStatusMessage( e.getMessage() );
		}
		return response;
	}

    private void sendMsgCode(DataOutputStream out, Response response)
			throws IOException {
		// The frame is a four-byte big-endian length followed by the XML in the platform default
		// charset, so the reader must use the same charset to decode it.
		byte[] bytes = response.getXml().getBytes();
        out.writeInt( bytes.length );
        out.write( bytes );
        out.flush();
	}

}
