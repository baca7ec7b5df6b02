/*
 * Decides whether navigating from a referrer page to a URL is blocked, true meaning block: other
 * schemes are blocked except mailto and tel, payment hosts always, other hosts are allowed, and
 * the referrer's own host allows only a fixed path list.
 */
package com.dalvovex.app;

import java.net.URI;
import java.util.Locale;

public final class PlayPolicy{
private PlayPolicy(){}
/**
 * Relative URLs with no scheme, URLs with no host or with user info, and plain http are all
 * blocked.
 */
public static boolean blocked(String url,String referrer){try{URI target=new URI(url);String scheme=target.getScheme();if(scheme==null)return true;if(!scheme.equalsIgnoreCase("https"))return !scheme.equals("mailto")&&!scheme.equals("tel");String host=target.getHost();if(host==null||target.getUserInfo()!=null)return true;String cleanHost=host.toLowerCase(Locale.ROOT);
// Matching is by substring, so a host such as mypayments.example counts as a payment host.
boolean paymentHost=cleanHost.contains("razorpay")||cleanHost.contains("payment")||cleanHost.endsWith(".payu.in")||cleanHost.equals("payu.in");
// Payment pages are always blocked; other external hosts are allowed
if(paymentHost)return true;
// A null or malformed referrer throws and the catch blocks the URL.
String refHost=new URI(referrer).getHost();
if(!cleanHost.equalsIgnoreCase(refHost)&&!cleanHost.equalsIgnoreCase("www."+refHost)&&!("www."+cleanHost).equalsIgnoreCase(refHost))return false;String path=target.normalize().getPath();return path==null||(!path.equals("/login/")&&!path.equals("/login/index.php")&&!path.equals("/contractor/")&&!path.equals("/contractor/index.php")&&!path.equals("/contractor/app-profile.php")&&!path.equals("/contractor/interests.php")&&!path.equals("/contractor/tender-value-limits.php")&&!path.equals("/contractor/app-activity.php")&&!path.startsWith("/contractor/app-info-")&&!path.equals("/privacy-policy.php")&&!path.equals("/data-deletion.php"));
}catch(Exception invalidUrl){return true;}}
}
