/*
 * One-method callback: onMsg carries only true or false, with no code or message.
 */
package com.taldalia.gameguard;

/**
 * Implemented by the Unity caller; gets the risk-control init result.
 */
public interface GuardCb {
    void onMsg(boolean result);
}
