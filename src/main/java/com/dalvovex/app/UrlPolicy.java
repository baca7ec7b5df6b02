/*
 * Accepts only HTTPS URLs to contractorapp.example or its www host, with no user info and port 443
 * or none; null, unparsable input and :8443 are rejected.
 */
package com.dalvovex.app;

import java.net.URI;

public final class UrlPolicy{
private UrlPolicy(){}
public static boolean isTrusted(String value){if(value==null)return false;try{URI uri=new URI(value);String host=uri.getHost();return "https".equalsIgnoreCase(uri.getScheme()) && uri.getUserInfo()==null && ("contractorapp.example".equalsIgnoreCase(host)||"www.contractorapp.example".equalsIgnoreCase(host)) && (uri.getPort()==-1||uri.getPort()==443);
}catch(Exception invalidUrl){return false;}}
}
