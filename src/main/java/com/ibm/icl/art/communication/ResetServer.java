package com.ibm.icl.art.communication;

import com.ibm.icl.base.configuration.ApplicationContextLoaderListener;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * This class represents the communication class for GUI to reset the server
 */
@Controller
@RequestMapping(value = "/art/communication/ResetServer")
public class ResetServer extends HttpServlet {

    private static final long serialVersionUID = -2225372715501893681L;

    /**
     * It handles the POST request and sends the following as the response<br/>
     * "Initiated" if the reset was started, "Failed" otherwise<br/>
     */
    @RequestMapping(method = RequestMethod.POST)
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String expectedResponse = "Initiated";

        try {
            //Stop all running tasks so the server can be reset
			ApplicationContextLoaderListener.getExecutorService().shutdownNow();

            isResetRequested = true;
        } catch (Exception e) {
            st_logger.error(e.getMessage(), e);
            expectedResponse = "Failed";
        } finally {
            response.setContentType("text/plain");
            response.setCharacterEncoding("UTF-8");

            OutputStream objServletResponseStream = response.getOutputStream();

            objServletResponseStream.write(expectedResponse.getBytes(), 0, expectedResponse.getBytes().length);
            objServletResponseStream.close();
        }
    }

    /**
     * Get whether a reset has been requested
     */
    public static boolean getResetStatus() {
        return isResetRequested;
    }

    /**
     * Set whether a reset has been requested
     */
    public static void setResetStatus(boolean resetRequested) {
        isResetRequested = resetRequested;
    }

    private static boolean isResetRequested = false;
    private static final Logger st_logger = LogManager.getLogger(ResetServer.class);
}
