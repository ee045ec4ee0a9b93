/*
 * Forwards a browser request to a back-end application on the user's behalf, using a CAS proxy
 * ticket. doGet checks appId and action against the servlet init-params, builds a form-encoded
 * parameter string and passes it to proxyRequest, then writes the returned text back as HTML.
 * proxyRequest gets a ticket, sends it through HttpClient and keeps the back-end cookie in the
 * session under "Proxy-"+appId. The appId attribute, handled through ProxyUtil.getAppState, is
 * "doing" while a login is under way, so concurrent requests wait instead of logging in twice. A
 * null result means a redirect has already been sent.
 */
package com.peldelia.sso.proxy;

import com.peldelia.sso.http.HttpClient;

import edu.welvivo.its.tp.cas.client.CASReceipt;
import edu.welvivo.its.tp.cas.proxy.ProxyTicketReceptor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Enumeration;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProxyRequest extends HttpServlet {
	private static final long serialVersionUID = 4830792983533541610L;

	private final Log log = LogFactory.getLog(ProxyRequest.class);
	
	public void doPost(HttpServletRequest request, HttpServletResponse response) {
		doGet(request, response);
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		try {
			// This has to run before getReader and getParameter so the body and parameters decode
			// as UTF-8; a failure is only printed.
			request.setCharacterEncoding("utf8");
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
		}
		String sessionId = "[sessionId:"+request.getSession().getId()+"]";
		
		if(log.isTraceEnabled()){
			log.trace("[SSO-Client][Proxy request][entering doGet()]"+sessionId);
		}
		
		String param = null;
		// The raw body becomes the start of the parameter string. Lines are joined with no
		// separator, and a read failure leaves the string empty.
		StringBuffer buffer = new StringBuffer();
		try {
			BufferedReader in = request.getReader();
			String line;
			while ((line = in.readLine()) != null) {
				buffer.append(line);
			}
			param = buffer.toString();
		} catch (Exception e) {
			log.error("[SSO-Client][Proxy request][Exception occurred when read the request body.]"+sessionId, e);
			param = "";
		}
		
		String action = request.getParameter("action");
		// Without appId there is no init-param to check action against, so the request ends here
		// with a text explanation.
		if (request.getParameter("appId") == null) {
			log.error("[SSO-Client][Proxy request][Error occurred when request url:"+request.getRequestURL()+
					".\"appId\"parameter shouldn't be null.]"+sessionId);
			try {
				response
						.getWriter()
						.println(
								"Please contact your system administrator. Error occurred when you try to get "
										+ request.getRequestURL()+
										"--appId parameter shouldn't be null.");
			} catch (IOException e) {
				log.error("[SSO-Client][Proxy request][IOException occurred when HttpServletResponse try to print something.]"+sessionId);
				e.printStackTrace();
			}

			return;
		}
		// action只能是web.xml中以appId为名的init-param所配置地址下的资源
		String appUrl = getInitParameter(request.getParameter("appId"));
		// This is only a prefix match: if appId names an init-param with value B, any action
		// starting with B passes. A missing action or an unknown appId is rejected.
		if (action == null || appUrl == null || !action.startsWith(appUrl)) {
			log.error("[SSO-Client][Proxy request][\"action\" parameter "+action+" isn't an address of the application "
					+request.getParameter("appId")+" in web.xml.]"+sessionId);
			try {
				response.getWriter().println("Please contact your system administrator. The action parameter isn't an address of the application "
						+ request.getParameter("appId") + ".");
			} catch (IOException e) {
				log.error("[SSO-Client][Proxy request][IOException occurred when HttpServletResponse try to print something.]"+sessionId);
				e.printStackTrace();
			}
			return;
		}
		// Every other parameter is appended as &name=value, with only the value URL-encoded and
		// only its first value kept. For example foo="a b" adds "&foo=a+b", and with an empty body
		// the string starts with '&'.
		Enumeration enu = request.getParameterNames();
		while (enu.hasMoreElements()) {
			String paramName = (String) enu.nextElement();
			if (!paramName.equals("appId") && !paramName.equals("action")) {
				String aParamValue = request.getParameter(paramName);
				try {
					param = param + "&" + paramName + "="+ URLEncoder.encode(aParamValue, "utf8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Used only when neither the body nor the loop produced anything; the whole string is then
		// replaced by the encoded __ajaxParam value.
		if(param.equals("")&&request.getParameter("__ajaxParam")!=null){
			String p = request.getParameter("__ajaxParam");
			try {
				param = "__ajaxParam="+URLEncoder.encode(p,"utf8");
			} catch (UnsupportedEncodingException e) {
				log.error("[SSO-Client][Proxy request][UnsupportedEncodingException occurred when "
						+"encode the parameter '__ajaxParam'!]"+sessionId);
				e.printStackTrace();
			}
		}
		
		if(log.isDebugEnabled()){
			log.debug("[SSO-Client][Proxy request][Request header '__ajax_proxy' isn't null.][param:"+param+"][proxyRequest url:"+action+"]"+sessionId);
		}
		// Spaces in the target URL are escaped by hand; no other characters of action are changed
		// before it is used as the request URL.
		action = action.replaceAll(" ", "%20");

		String r = null;
		try {
			// An IOException leaves r null, so nothing is written to the response in that case
			// either.
			r = proxyRequest(request, action, param, response);
		} catch (IOException e1) {
			log.error("[SSO-Client][Proxy request][IOException occurred when  try to get proxyRequest result.]"+sessionId);
			e1.printStackTrace();
		}
		// 如果为空,则说明该应用上次已经获得proxy cookie,进行了重定向.所以返回null,停止进行proxy request.
		if (r == null) {
			return;
		}

		try {
			//设置返回数据的Content-Type
			response.setContentType("text/html");
			response.getWriter().println(r);
		} catch (IOException e) {
			log.error("[SSO-Client][Proxy request][IOException occurred when HttpServletResponse try to print proxyRequest result.]"+sessionId);
			e.printStackTrace();
		}

	}

	/**
	 * Returns the text to show the user, or null once a redirect has been sent on response. It may
	 * call itself once more per incoming request when the back end returns an empty body.
	 */
	private String proxyRequest(HttpServletRequest request, String url,String param,HttpServletResponse response) throws IOException {
		
		if(log.isTraceEnabled()){
			log.trace("[SSO-Client][Proxy request][entering proxyRequest()]");
		}
		
		HttpSession session = request.getSession();
		String sessionId = "[sessionId:"+session.getId()+"]";
		// 获取appId
		String appId = request.getParameter("appId");

		String ticket =ProxyTicketReceptor.getProxyTicket(request, url, appId);
		
		// A missing ticket is reported to the user as the return value rather than thrown.
		if (null==ticket||ticket.equals("")){
			String info = "Cannot get proxyTicket. Please check the parameter such as proxyCallbackUrl is set correctly in configuration.";
			log.error("[SSO-Client][Proxy request]["+info+"]"+sessionId);
			return info;
		}
		else {
			log.info("[SSO-Client][Proxy request][Get proxy ticket for the request url:"+url+".]"+sessionId);
		}
		
		//设置编码,默认为UTF-8
		String charSet = "UTF-8";
		// The parameter is spelled chartset. Its value sets the response encoding, the charset
		// used to send the parameters and the charset used to decode the back-end body.
		if(request.getParameter("chartset") != null){
			charSet=request.getParameter("chartset");
		}
		response.setCharacterEncoding(charSet);
		
		HttpClient client = new HttpClient();
		client.setMethod("GET");
		client.setRequestURL(url);
		
		// This attribute holds the back-end cookie from an earlier login, "doing" while a login
		// runs, or "initFailure" followed by a redirect target after a failed initialisation.
		String proxyCookie = (String) session.getAttribute("Proxy-" + appId);
		
		// There is no usable cookie yet, so this request either performs the login or waits for
		// one already under way.
		if (proxyCookie == null||proxyCookie.equals("doing")) {
			String sCookie = null;
				//判断是否有另一个请求正在登陆该应用
			String state = ProxyUtil.getAppState(session, appId);

			// getAppState returns null only after it has set the appId attribute to doing, which
			// makes this request the one that logs in.
			if (state != null) {
				
				if(state.equals("doing")){
					if(log.isDebugEnabled()){
						log.debug("[SSO-Client][Proxy request][There's a login request of this application at this time. Please wait a secend until the login action is finished.]");
					}
					// Polls every 30 ms, ignoring interrupts. Each poll goes through getAppState,
					// which itself writes doing when it finds the attribute empty or holding a
					// Proxy: value, so the poll that ends the wait can also claim the state.
					do {
						try {
							Thread.sleep(30);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} while ("doing".equals(ProxyUtil.getAppState(session, appId)));

					if(log.isDebugEnabled()){
						log.debug("[SSO-Client][Proxy request][Another login request is finished and continue to process this request.]");
					}
				}
				// A Proxy: state carries the cookie after its prefix; for example "Proxy:SID=1"
				// gives "SID=1". Otherwise the cookie is whatever the appId attribute holds.
				client.setCookie(state.startsWith("Proxy:") ? state.substring("Proxy:".length()) : (String) session.getAttribute(appId));
			} else {
					// The request doing the login sends the browser's own cookies, joined as
					// name=value pairs.
					client.setCookie(ProxyUtil.getCookieString(request));
			}
			
			if(log.isDebugEnabled()){
				log.debug("[SSO-Client][Proxy request][This is the first time using a proxy ticket to get resource of this application.][url:"+url+"]"+sessionId);
			}
			
			try {
				client.proxySend(ticket,param,charSet);
			} catch (IOException | RuntimeException e) {
				// 登陆失败,释放登陆状态,其他请求不再等待
				session.removeAttribute(appId);
				throw e;
			}
			
			// A new cookie is stored twice: raw under Proxy-appId for later requests, and with the
			// Proxy: prefix under appId so getAppState hands it to waiting requests.
			sCookie = client.fetchCookie();
			if (sCookie != null) {
				session.setAttribute("Proxy-" + appId, sCookie);
				session.setAttribute(appId, "Proxy:" + sCookie);
			}
			else {
				
				// With no cookie returned, the appId attribute decides. If it is still doing, this
				// login produced nothing, and both keys are cleared so the next request starts
				// over; any other value is copied into both.
				sCookie = (String)session.getAttribute(appId);
				if(sCookie.equals("doing")) {
					//说明请求的是一个无权的页面,http返回码不是302
					log.error("[SSO-Client][Proxy request][This is a proxy request for a unprotected HTTP resource and it's the first time to get resource of the application. Please don't do that.][request url: ]"+url);
					session.removeAttribute("Proxy-" + appId);
					session.removeAttribute(appId);	
				}
				else {
					session.setAttribute("Proxy-" + appId, sCookie);
					session.setAttribute(appId, sCookie);
				}
			}
		} else {
			// A stored initFailure marker skips the back end entirely, and the text after the
			// marker is used as the redirect target.
			if (proxyCookie.contains("initFailure")) {
				response.sendRedirect(proxyCookie.substring("initFailure".length()));
				return null;
			}
			if(log.isDebugEnabled()){
				log.debug("[SSO-Client][Proxy request][This application has been used a proxy ticket to login before.Get the HttpClient to request the url:"+url+"]"+sessionId);
			}
			client.setCookie(proxyCookie);
			client.proxySend(ticket,param,charSet);
		}
		
		if(log.isTraceEnabled()){
			log.trace("[SSO-Client][Proxy request][return from proxyRequest()]"+sessionId);
		}
		
		/**
		 * 如果在初始化应用中没有找到绑定信息,则引导用户到CAS登陆页面重试.
		 */
		if(client.getLocation()!= null&&client.getLocation().contains("action=initFailure")){
			response.sendRedirect(client.getLocation());
			// Recording the failure makes later requests in this session redirect at once instead
			// of sending another ticket.
			session.setAttribute("Proxy-" + appId, "initFailure"+client.getLocation());
			return null;
		}
		// A non-empty back-end body, decoded with charSet, is the result. An empty body leads to
		// one retry with a new login.
		if (client.getOutputStream()!= null && !client.getOutputStream().toString(charSet).equals("")) {
			return client.getOutputStream().toString(charSet);
		} else {
			
			CASReceipt receipt = (CASReceipt) session
			.getAttribute("edu.welvivo.its.tp.cas.client.filter.receipt");
			String pgtIou = receipt.getPgtIou();

			// Side effect: getAppState writes doing under Proxy-appId when that key is empty or
			// holds a Proxy:-prefixed value.
			proxyCookie = ProxyUtil.getAppState(session,"Proxy-" + appId);
			
			// 只重试一次,以新的proxy ticket重新登陆该应用
			if (pgtIou != null && request.getAttribute("Proxy-retried-" + appId) == null) {
				// The request attribute allows only one retry per incoming request, so the
				// recursion goes at most one level deep.
				request.setAttribute("Proxy-retried-" + appId, Boolean.TRUE);
				if(!"doing".equals(proxyCookie)){
					// Clearing the cached cookie sends the retry down the login path. This step is
					// skipped while the key reads doing.
					session.removeAttribute("Proxy-" + appId);
					session.removeAttribute( pgtIou+"-"+appId);	
				}
				return proxyRequest(request, url, param, response);
			} else {
				return "Proxy request unknown error!";
			}
		}
	}
}
