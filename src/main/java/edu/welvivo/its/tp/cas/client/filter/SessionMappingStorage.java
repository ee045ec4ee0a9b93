/*
 * Contract for keeping HTTP sessions under a mapping id, with removal by that id or by session id.
 */
package edu.welvivo.its.tp.cas.client.filter;

import javax.servlet.http.HttpSession;

public interface SessionMappingStorage {

    public HttpSession removeSessionByMappingId(String mappingId);

    public void removeBySessionById(String sessionId);

    public void addSessionById(String mappingId, HttpSession session);
}
