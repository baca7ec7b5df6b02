/*
 * Keeps a WebView on the contractor side of the tender portal by deciding, for each navigated URL,
 * whether to let it load, redirect to a contractor page, hand it to another app, or block it with
 * a toast. route makes that decision, reading the informationPage and paymentFlow flags and
 * calling paymentIntent and appPath. The remaining methods inject JavaScript into the current page
 * to trim the login screen, log out with a CSRF token, or apply a theme script from assets.
 */
package com.dalvovex.app;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.JsResult;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import org.json.JSONObject;

public class MainActivity extends Activity {
    boolean informationPage; boolean paymentFlow; WebView web;
    /**
     * Every button and the dismiss listener each resolve the JsResult, so the page's confirm()
     * never stays pending; dismissing the dialog counts as Cancel.
     */
    void confirm(String message,JsResult result){new AlertDialog.Builder(this).setMessage(message).setPositiveButton("Continue",(d,w)->result.confirm()).setNegativeButton("Cancel",(d,w)->result.cancel()).setOnCancelListener(d->result.cancel()).show();}
    /**
     * Returns false for schemes outside the UPI list so route can keep deciding. Component,
     * selector and flags are cleared and BROWSABLE added, so the intent resolves through normal
     * browsable matching rather than a target named in the URL. Any exception, including no
     * installed handler, shows a toast and still returns true, consuming the URL.
     */
    boolean paymentIntent(String url){try{Uri uri=Uri.parse(url);Intent intent="intent".equals(uri.getScheme())?Intent.parseUri(url,Intent.URI_INTENT_SCHEME):new Intent(Intent.ACTION_VIEW,uri);Uri target=intent.getData();if(target==null||!Arrays.asList("upi","phonepe","paytmmp","tez","gpay").contains(target.getScheme()))return false;intent.setComponent(null);intent.setSelector(null);intent.setAction(Intent.ACTION_VIEW);intent.addCategory(Intent.CATEGORY_BROWSABLE);intent.setFlags(0);startActivity(intent);return true;}catch(Exception ignored){toast("No supported UPI app is installed. Choose another payment method.");return true;}}
    /**
     * Removes the base URL's path prefix; when the base has no path, as here, the path comes back
     * unchanged, e.g. "/contractor/index.php".
     */
    String appPath(String url){String path=Uri.parse(url).getPath();String base=Uri.parse("https://tenderportal.example").getPath();if(base!=null&&!base.isEmpty()&&path.startsWith(base))path=path.substring(base.length());return path;}
    boolean isDashboard(String url){if(!trusted(url))return false;String path=appPath(url);return "/contractor/".equals(path)||"/contractor/index.php".equals(path);}
    /**
     * True means the WebView must not load the URL. Policy links are checked first so they open
     * externally even on the portal host. Payment links are checked before the host check, and
     * non-https payment links fall through. A "/login" URL without contractorApp=1 is redirected
     * to mobile.php, while one with it loads, so the redirect cannot loop. Unlisted portal paths
     * are blocked with a toast. data: URLs are downloaded only when the current page passes
     * trusted().
     */
    boolean route(String url){if(url.equals("https://tenderportal.example/privacy-policy.php")||url.equals("https://tenderportal.example/data-deletion.php")){try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));}catch(Exception ignored){toast("Open this policy at tenderportal.example in your browser.");}return true;}if(paymentFlow&&!trusted(url)){if(paymentIntent(url))return true;if("https".equals(Uri.parse(url).getScheme()))return false;}if(informationPage&&Arrays.asList("tel:+915550100000","https://wa.me/915550100000","mailto:support@tenderportal.example","https://tenderportal.example/","https://maps.google.com/?cid=1000000000000000000").contains(url))return openContactLink(url);if(trusted(url)){String path=appPath(url);if(path.startsWith("/login")){if(!url.contains("contractorApp=1")){web.loadUrl("https://tenderportal.example/contractor/mobile.php");return true;}return false;}if(path.equals("/contractor/register.php")){web.loadUrl("https://tenderportal.example/contractor/app-registration.php?step=profile");return true;}if(path.startsWith("/contractor/"))return false;if(path.startsWith("/home")||path.equals("/")||path.startsWith("/m/")){web.loadUrl("https://tenderportal.example/contractor/mobile.php");return true;}if(path.equals("/bill/")||path.equals("/bill/index.php"))return false;toast("This app is for contractor accounts only.");return true;}if(url.startsWith("data:")&&trusted(web.getUrl())){downloadData(url);return true;}try{Uri uri=Uri.parse(url);String scheme=uri.getScheme();if(Arrays.asList("https","http","tel","mailto","whatsapp","market").contains(scheme))startActivity(new Intent(Intent.ACTION_VIEW,uri));else toast("This link cannot be opened in the app.");}catch(Exception ignored){toast("No app is available to open this link.");}return true;}
    void contractorLoginOnly(){
        // Visibility is set only in the callback, after the script has run. The wrapped fetch sets
        // rememberDevice=true on JSON login bodies, and non-JSON bodies pass through unchanged.
        web.evaluateJavascript("(()=>{const p=document.querySelector('[data-mode=partner]');if(p)p.remove();const c=document.getElementById('chooseBusinessPartner');if(c)c.remove();document.querySelectorAll('header,.intro,.welcome').forEach(e=>e.style.display='none');const style=document.createElement('style');style.textContent='.shell{display:block!important;max-width:440px!important;margin:auto}.panel{width:100%!important}.tabs{grid-template-columns:1fr 1fr!important}';document.head.appendChild(style);const signup=document.querySelector('[data-mode=signup]');if(signup)signup.onclick=()=>location.assign("+JSONObject.quote("https://tenderportal.example/contractor/app-registration.php?step=profile")+");if(typeof setAccessMode==='function')setAccessMode('contractor',document.querySelector('[data-mode=contractor]'));const original=window.fetch;window.fetch=(url,options)=>{if(String(url).includes('contractor/login.php')&&options&&options.body){try{const b=JSON.parse(options.body);b.rememberDevice=true;options={...options,body:JSON.stringify(b)}}catch(e){}}return original(url,options)};})()",value->web.setVisibility(WebView.VISIBLE));
    }
    void logoutContractor(){
        // Fetches a CSRF token before posting the logout. A 401 is treated like success, and
        // location.replace keeps the logged-out page out of history.
        new AlertDialog.Builder(this).setMessage("Log out of this contractor account?").setNegativeButton("Stay",null).setPositiveButton("Log out",(d,w)->web.evaluateJavascript("(async()=>{try{const c=await fetch("+JSONObject.quote("https://tenderportal.example/contractor/login.php?csrf=1")+",{credentials:'same-origin'}).then(r=>r.json());const r=await fetch("+JSONObject.quote("https://tenderportal.example/api/auth/logout.php")+",{method:'POST',credentials:'same-origin',headers:{'X-CSRF-Token':c.csrfToken}});if(r.ok||r.status===401)location.replace("+JSONObject.quote("https://tenderportal.example/contractor/mobile.php")+");else alert('Logout failed. Check your connection and try again.');}catch(e){alert('Logout failed. Check your connection and try again.');}})()",null)).show();
    }
    /**
     * Reads the whole asset in 4096-byte chunks and runs it as UTF-8. Untrusted pages are skipped,
     * and a read failure is only logged.
     */
    void applyAccountTheme(String url){if(!trusted(url))return;try(InputStream in=getAssets().open("account-theme.js")){ByteArrayOutputStream out=new ByteArrayOutputStream();byte[] buffer=new byte[4096];int n;while((n=in.read(buffer))!=-1)out.write(buffer,0,n);web.evaluateJavascript(out.toString("UTF-8"),null);}catch(IOException e){Log.w("TenderPortal","Unable to load account theme",e);}}
}
