/*
 * Exception that wraps a cause and a message. On construction it writes the cause's stack trace,
 * the controller's version code and both messages to controller.writeJunoLog, then reports MD34
 * through controller.setObjectOfResultData. When TRACE.isTesting is set the text is logged as is;
 * otherwise it first passes through DES3ede.ED with a constant first argument.
 */
package com.rennetix.lib;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ReaderException extends Exception {

	private final long serialVersionUID = -47858399540475800L;

	public ReaderException(Exception ex,String msg,Controller controller) {
		super(msg, ex);
	
		StringWriter errors = new StringWriter();
		ex.printStackTrace(new PrintWriter(errors));
		// Any failure while building or writing the log is caught and printed, so the MD34 report
		// below still runs.
		try {
			if(TRACE.isTesting)
			{
		controller.writeJunoLog("Exception is: "+errors.toString()+"\n"+controller.getVersionCode()+"\n"+ex.getMessage()+" "+msg);
			}else{
				
			controller.writeJunoLog("Exception is: "+DES3ede.ED("303030303030303030303030303030303030303030303030", errors.toString()+"\n"+controller.getVersionCode()+"\n"+ex.getMessage()+" "+msg));	
			}
	     	TRACE.i("stackTrace:::::::"+errors);	
		} catch (Exception e) {
			e.printStackTrace();
		}	
		
		controller.setObjectOfResultData("ReaderException", false, "MD34",controller.getHashmap("MD34"), "", "", null);
		}
}
