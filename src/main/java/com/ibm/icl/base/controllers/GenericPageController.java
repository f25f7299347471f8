package com.ibm.icl.base.controllers;

import com.ibm.icl.base.configuration.CustomAuthenticator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.LocaleResolver;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;
import org.springframework.web.servlet.support.RequestContextUtils;

@Controller
public class GenericPageController
{
	private static final Logger st_logger = LogManager.getLogger(GenericPageController.class);
	/**
	 * Returns the login page
	 * @param request The HTTP servlet request
	 * @param session The HTTP session
	 * @return The login page
	 */
	@RequestMapping(value = "/login", method = RequestMethod.GET)
	public String getLoginPage(HttpServletRequest request, HttpSession session)
	{
		LocaleResolver lr = RequestContextUtils.getLocaleResolver(request);
		CustomAuthenticator.st_LoginPageLocale = lr.resolveLocale(request);
		st_logger.trace("Login page returned");
		return "Login";
	}

	/**
	 * Redirects to the login page
	 * @param request The HTTP servlet request
	 * @param session The HTTP session
	 * @param strLogoutMode The Logout mode
	 * @return The redirect to the login page
	 */
	@RequestMapping(value = "/logout/{strLogoutMode}")
	public String goBackToLoginPage(HttpServletRequest request, HttpSession session,@PathVariable String strLogoutMode)
	{
		st_logger.trace("Logging out");
		// Every mode ends in a redirect to /login. Only the two known modes leave a session
		// attribute for the login page to show, and any other value redirects with no message.
		if(strLogoutMode.equals("invalidCredentials"))
		{
			// This is kept in the session, not the request, because the redirect starts a new
			// request and request attributes would be lost.
			session.setAttribute("loginFailed", "Invalid Credentials");
			return "redirect:/login";
		}
		else if(strLogoutMode.equals("unauthorizedUser"))
		{
			session.setAttribute("unauthorizedUser", "Unauthorized Access");
			return "redirect:/login";
		}
		return "redirect:/login";
	}

	/**
	 * Redirects to the main page
	 * @param redirectAttributes The redirect attributes
	 * @param session The HTTP session
	 * @return The redirect to the main page
	 */
	@RequestMapping(value = "/invalidURL")
	public String handleInvalidURLHits(RedirectAttributes redirectAttributes, HttpSession session)
	{
		// Every hit mapped here is sent back to the main page. The redirect attributes and session
		// are not used.
		return "redirect:/Main";
	}

	/**
	 * Returns the main page
	 * @return The main page
	 */
	@RequestMapping(value = "/Main")
	public String getMainPage()
	{
		return "Main";
	}
}
