/*
 * Holds shared string constants: request parameter names, configuration key names, and literal
 * text fragments of license server status output, such as "license server UP" and "Users of ".
 * Fields of an interface are implicitly public, static and final, so the modifiers written here
 * change nothing.
 */
package com.ibm.icl.utilities;

public interface Constants {
	
		/* Common Constants */
	static final String username ="Username";
	static final String password ="Password";
	/**
	 * Both getVerifiedDataType and getVerifiedPayload read this same request parameter.
	 */
	static final String payload ="Payload";
	static final String LOG_FILE_TYPE = "LOG_FILE_TYPE";
	static final String LICENSE_FILES_LOCATION = "LICENSE_FILES_LOCATION";
	static final String LOG_FILE_PATH = "LOG_FILE_PATH";
	static final String HTTPS_PORT = "HTTPS_PORT";
	static final String FILE_WRITE_LOAD = "FILE_WRITE_LOAD";

	static final String LKS = "LKS";
	static final String ELM_FLOATING = "ELM_FLOATING";
	static final String ELM_AUTHORIZED = "ELM_AUTHORIZED";
	static final String USERS_OF_TLSTOK = "Users of TLSTOK:";
	static final String USERS_OF = "Users of ";
	static final String TLSTOK = "TLSTOK";
	static final String TOTALOF = "Total of ";
	static final String LICENSE_SERVER_UP = "license server UP";
	static final String LICENSE_SERVER_UP_MASTER = "license server UP (MASTER)";
	static final String IBMRATL_UP = "ibmratl: UP";
	static final String LMDOWN = "FlexNet License Server shut down";
	static final String LICENSE_SERVER_STATUS = "License server status: ";
	static final String SUCCESSFULLY = "successfully";
	static final String ERROR = "(Error: ";
    static final String UNSUPPORTED = "unsupported by licensed server";
    static final String NODELOCKED = "(Uncounted, node-locked)";
    static final String LICENSE_DENIED_SHORTFALL = "<License denied. -4 error code.>";
}
