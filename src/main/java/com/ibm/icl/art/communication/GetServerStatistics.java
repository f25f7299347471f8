/*
 * Answers a POST with license server statistics as JSON. The server name is taken from the first
 * ";;;"-separated field of the verified payload. The lmstat output from LMUTILHandler is parsed
 * for that server, and prepareResponse packs the parser's results into an LMSTATStatistics object
 * serialized with the shared ObjectMapper. Any failure is only logged. The finally block always
 * writes a UTF-8 plain-text body, which is empty after a failure, and no error status is set.
 */
package com.ibm.icl.art.communication;

import com.ibm.icl.base.configuration.ApplicationContextLoaderListener;
import com.ibm.icl.lks.statistics.LMSTATParser;
import com.ibm.icl.lks.statistics.LMSTATStatistics;
import com.ibm.icl.lks.statistics.LMUTILHandler;
import com.ibm.icl.lks.statistics.SummaryOfTokens;
import com.ibm.icl.utilities.GenericUtilities;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * This class represents the communication class for GUI to fetch statistics of the server.
 */
@Controller
@RequestMapping(value = "/art/communication/GetServerStatistics")
public class GetServerStatistics extends HttpServlet {

    private static final long serialVersionUID = -2225372715501893681L;

    /**
     * It handles the POST request and sends the statistics of the server as the response.
     */
    @RequestMapping(method = RequestMethod.POST)
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String expectedResponse = null;

        try {
            // Verify the request before serving
            String serverName = GenericUtilities.getVerifiedPayload(request).split(";;;")[0];
            // For "server=host1;;;..." this yields "host1". A field without "=" throws an index
            // error, which leads to an empty reply.
            serverName = serverName.split("=")[1];
            LMSTATParser lmstatParser = new LMSTATParser();
            // The parse must run before prepareResponse, since the parser's getters read what
            // parseOutput stored for this server.
            lmstatParser.parseOutput(serverName, new LMUTILHandler().getLMSTATOutput());
            expectedResponse = prepareResponse(lmstatParser);

            st_logger.trace(expectedResponse);

        } catch (Exception e) {
            st_logger.error(e.getMessage(), e);
        } finally {

            /* Write the response as plain text */
            response.setContentType("text/plain");
            response.setCharacterEncoding("UTF-8");
            // Null means an exception happened before prepareResponse returned, so the client
            // receives an empty body instead of JSON.
            if(null == expectedResponse)
                expectedResponse = "";
            OutputStream objServletResponseStream = response.getOutputStream();

            objServletResponseStream.write(expectedResponse.getBytes("UTF-8"), 0, expectedResponse.getBytes("UTF-8").length);
            objServletResponseStream.close();
        }
    }

    /**
     * Builds the JSON statistics response from the parsed lmstat output.
     */
    private String prepareResponse(LMSTATParser lmstatParser) throws Exception {

        // The token feature details and usage summary are combined into one SummaryOfTokens. It is
        // placed in a one-element list because LMSTATStatistics takes a list of them.
        SummaryOfTokens tokenSummary = new SummaryOfTokens();
        tokenSummary.setTokenFeatureDetails(lmstatParser.getTokenFeature());
        tokenSummary.setTokenUsageSummary(lmstatParser.getTokenUsageSummary());

        List<SummaryOfTokens> listOfTokenSummary = new ArrayList<>();
        listOfTokenSummary.add(tokenSummary);

        LMSTATStatistics statistics = new LMSTATStatistics();
        statistics.setDetails(lmstatParser.getDetails());
        statistics.setSummaryOfTokens(listOfTokenSummary);
        statistics.setSummaryOfFloating(lmstatParser.getSummaryOfFloating());

        // The JSON layout follows how the shared ObjectMapper serializes the LMSTATStatistics
        // properties.
        return ApplicationContextLoaderListener.getObjectMapper().writeValueAsString(statistics);
    }

    private static final Logger st_logger = LogManager.getLogger(GetServerStatistics.class);
}
