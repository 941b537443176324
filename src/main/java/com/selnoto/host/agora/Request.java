/*
 * Declares one method that returns an object's JSON request body; FolioPosting implements it.
 */
package com.selnoto.host.agora;

public interface Request {
    public String json();
}
