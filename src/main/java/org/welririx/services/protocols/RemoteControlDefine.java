/*
 * Pairs status message strings with numeric result codes: success maps to 200, failure to 500, and
 * invalid parameters to 300.
 */
package org.welririx.services.protocols;

public class RemoteControlDefine
{
    public final static String MESSAGE_PARAM_INVALID = "PARAM_INVALID";
    
    public final static String MESSAGE_SUCCESS = "SUCCESS";
    
    public final static String MESSAGE_FAILED = "FAILED";
    
    public final static int RESULT_PARAM_INVALID = 300;
    
    public final static int RESULT_SUCCESS = 200;
    
    public final static int RESULT_FAILED = 500;
}
