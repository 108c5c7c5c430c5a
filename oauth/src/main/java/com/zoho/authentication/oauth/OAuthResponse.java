package com.zoho.authentication.oauth;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Interface that handles the oauth response. 
 * In the response method of the class implementing this interface are different ways of handling response.
 * For eg) store the response in a database etc. 
 *
 */
public interface OAuthResponse {

    /**
     * Handles the requests being sent to the servlet implementing doGet or doPost methods.
     *
     * @param request  - HttpServletRequest
     * @param response - httpServletResponse
     * @throws IOException if an I/O error occurs
     * @throws OAuthException if an error occurs
     */
    void handleResponse(HttpServletRequest request, HttpServletResponse response) throws IOException, OAuthException;
}
