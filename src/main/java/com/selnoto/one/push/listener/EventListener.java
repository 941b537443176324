/*
 * Callback contract with one method per event kind, each given an int id; request, link and unlink
 * also receive a token.
 */
package com.selnoto.one.push.listener;

public interface EventListener {
    void onOnline(int id);
    void onOffline(int id);
    void onCreate(int id);
    void onUpdate(int id);
    void onDelete(int id);
    void onEnable(int id);
    void onDisable(int id);
    void onRequest(int id, String token);
    void onLink(int id, String token);
    void onUnlink(int id, String token);
}
