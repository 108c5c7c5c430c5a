package com.zoho.authentication.oauth;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Any feature that would like to authenticate using oauth needs to redirect the user to this servlet with proper input parameters and authorization code in the url
 */

@WebServlet("/OAuthResponseServlet")
public class OAuthResponseServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(OAuthResponseServlet.class.getName());

    /**
     * @throws ServletException if an exception related to servlet occurs. 
     * @throws IOException if an error occurs
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try{
        // Only GET requests reach the handler.
        processResponse(request,response);
        }catch(OAuthException e){
        // Only OAuthException is converted. The container receives a ServletException carrying its
        // code and message.
        throw new ServletException("Error in authentication using oauth. \n Error Code : "+e.getErrorCode()+ "\n Error message :"+e.getMessage()); 
        }
    }

    /**
     * Protected method to process the incoming HttpServletRequest using the HttpServletResponse to carry out any processing required.
     * @throws OAuthException if an error occurs
     */
    protected void processResponse(HttpServletRequest request,HttpServletResponse response)throws OAuthException{
        //method can be overriden if required.
         try {
            String oauthHandlerClassName = OAuthUtil.getOAuthHandler();
	    // The context class loader is used so the handler class can come from the web application
	    // rather than from this library's loader.
	    ClassLoader loader = Thread.currentThread().getContextClassLoader();
            // The handler needs an accessible no-argument constructor and must implement
            // OAuthResponse. A new instance is created for every request.
            OAuthResponse oauthHandler = (OAuthResponse)loader.loadClass(oauthHandlerClassName).newInstance();
            oauthHandler.handleResponse(request, response);
         }catch(ClassNotFoundException|IllegalAccessException|InstantiationException|IOException ex){
            LOGGER.log(Level.WARNING,ex.toString());
            // An IOException thrown by handleResponse is also reported with this code.
            throw new OAuthException("Problem in getting class instance for OAuthHandler class",OAuthException.OAUTHHANDLER_CLASS_INSTANCE_CREATION_FAILED);
        }
    }

}
