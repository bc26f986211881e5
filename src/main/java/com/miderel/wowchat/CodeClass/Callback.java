/*
 * Single-method callback through which network and fingerprint results arrive as plain strings.
 */
package com.miderel.wowchat.CodeClass;

public interface Callback {
	void Responce(String resp);
}
